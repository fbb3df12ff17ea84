package com.pb.tpau.common;

import static org.junit.Assert.assertEquals;

import com.pb.common.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AppendSkims on the example survey records, as its main runs it. The example UEC appends distance,
 * time and cost; time is 30% higher in the peak direction of a peak period (morning outbound,
 * afternoon inbound) and 10% higher in the other direction.
 */
public class AppendSkimsTest {

    /**
     * The Rule gives each test a fresh folder, so out.csv from one test is never read by another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * AppendSkims writes its result to a file, which is read back whole, header line included.
     */
    private List<String> appendSkims(String input, boolean tourFormat) throws IOException {
        File output = new File(temp.getRoot(), "out.csv");
        new AppendSkims(ResourceUtil.getResourceBundleAsHashMap("example/university"), input,
                "example/uec/AppendSkims.uec", output.getPath(), tourFormat).calculateSkims();
        return Files.readAllLines(output.toPath());
    }

    @Test
    public void tourFormatAppendsOutboundSkimsOfTheDeparturePeriodAndInboundOfTheArrival() throws IOException {
        // skims 1-3: 3.79 miles, 11.1 minutes; 2-4: 3.0, 9.2; 5-3: 3.39, 10.1; 6-6: 0.5, 3.2
        assertEquals(Arrays.asList(
                "id,out_dist,out_time,out_cost,inb_dist,inb_time,inb_cost",
                "1,   3.7900,  14.4300,   0.5685,   3.7900,  14.4300,   0.5685",   // 11 am, 29 pm
                "2,   3.0000,  11.9600,   0.4500,   3.0000,   9.2000,   0.4500",   // 12 am, 22 off-peak
                "3,   3.3900,  10.1000,   0.5085,   3.3900,  13.1300,   0.5085",   // 16 off-peak, 30 pm
                "4,   0.5000,   3.2000,   0.0750,   0.5000,   3.2000,   0.0750"),  // 20 and 23 off-peak
                appendSkims("example/survey/appendSkimsTours.csv", true));
    }

    @Test
    public void tripFormatAppendsTheSkimsOfTheTripPeriodAndDirection() throws IOException {
        // skims 1-3 and 3-1: 3.79, 11.1; 2-4: 3.0, 9.2; 4-5: 2.16, 7.2; 5-2: 5.09, 14.2
        assertEquals(Arrays.asList(
                "id,dist,time,cost",
                "1,   3.7900,  14.4300,   0.5685",   // 11 am outbound
                "2,   3.7900,  14.4300,   0.5685",   // 29 pm inbound
                "3,   3.0000,  11.9600,   0.4500",   // 12 am outbound
                "4,   2.1600,   7.2000,   0.3240",   // 20 off-peak
                "5,   5.0900,  14.2000,   0.7635"),  // 22 off-peak
                appendSkims("example/survey/appendSkimsTrips.csv", false));
    }

    @Test
    public void idsAreWrittenAsTheInputHoldsThem() throws IOException {
        File input = temp.newFile("ids.csv");
        // The ids "0042" and "T7-2" are not numbers. They must come out unchanged, with the
        // leading zero kept.
        Files.write(input.toPath(), Arrays.asList("id,otaz,dtaz,period,inbound", "0042,2,4,20,0", "T7-2,2,4,20,0"));
        List<String> lines = appendSkims(input.getPath(), false);
        assertEquals("0042,   3.0000,   9.2000,   0.4500", lines.get(1));
        assertEquals("T7-2,   3.0000,   9.2000,   0.4500", lines.get(2));
    }
}
