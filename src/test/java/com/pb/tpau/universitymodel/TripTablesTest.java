package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;

import com.pb.common.matrix.MatrixType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trip table program on the example setup, as its main runs it, from a small trips.csv.
 */
public class TripTablesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private List<String> lines(String file) throws IOException {
        return Files.readAllLines(new File(temp.getRoot(), file).toPath());
    }

    /** The value of matrix name for origin o and destination d in a CSV matrix file. */
    private double value(String file, String name, int o, int d) throws IOException {
        List<String> lines = lines(file);
        // The matrix column is found by its header label, and each row begins with origin and
        // destination.
        int column = Arrays.asList(lines.get(0).split(",")).indexOf(name);
        // The trailing comma stops row "1,3," from matching "1,30,".
        for (String line : lines)
            if (line.startsWith(o + "," + d + ","))
                return Double.parseDouble(line.split(",")[column]);
        throw new AssertionError(file + " has no row " + o + "," + d);
    }

    /** The sum of every matrix in a CSV matrix file. */
    private double total(String file) throws IOException {
        List<String> lines = lines(file);
        double total = 0;
        // The header is skipped.
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(",");
            // The sum starts at column 2 to leave out the origin and destination fields.
            for (int c = 2; c < fields.length; c++)
                total += Double.parseDouble(fields[c]);
        }
        return total;
    }

    @Test
    public void tripsGoToTheirPeriodAndModeMatricesAndThePurposeMatrices() throws IOException {
        HashMap<String, String> propertyMap = ExampleSetup.properties(temp.getRoot());
        // periods 2 (EA), 8 (AM starts), 20 (MD), 26 (PM starts); modes 1 DA, 2 SR (2 persons a car), 3 WALK, 4 WTRAN
        Files.write(new File(temp.getRoot(), "trips.csv").toPath(), Arrays.asList(
                "originTaz,destinationTaz,tripMode,originPurpose,destinationPurpose,period,inbound,expansionFactor",
                "1,3,1,-1,2,8,0,2",
                "3,1,2,2,-1,26,1,3",
                "4,5,4,-1,0,20,0,1",
                "2,2,3,-1,0,2,0,1"));

        TripTables tripTables = new TripTables(propertyMap);
        tripTables.createTripTables(MatrixType.lookUpMatrixType(propertyMap.get("ResidentModel.output.matrixType")));

        assertEquals(2, value("autoTrips_AM.mtx", "DA_AM", 1, 3), 1e-6);
        // vehicle trips: 3 persons in shared ride cars of 2
        assertEquals(1.5, value("autoTrips_PM.mtx", "SR_PM", 3, 1), 1e-6);
        assertEquals(1, value("transitTrips_MD.mtx", "WTRAN_MD", 4, 5), 1e-6);
        assertEquals(1, value("nonMotorizedTrips_EA.mtx", "WALK_EA", 2, 2), 1e-6);
        // and nowhere else
        double modeTotal = 0;
        // Every period and mode group is summed, so a trip written to a wrong file shows up in the
        // total above 5.5.
        for (String period : new String[] { "EA", "AM", "MD", "PM", "EV" })
            for (String group : new String[] { "autoTrips_", "nonMotorizedTrips_", "transitTrips_", "otherTrips_" })
                modeTotal += total(group + period + ".mtx");
        assertEquals(2 + 1.5 + 1 + 1, modeTotal, 1e-6);
        // person trips by purpose
        assertEquals(2 + 3 + 1 + 1, total("tripsByPurpose.mtx"), 1e-6);
    }
}
