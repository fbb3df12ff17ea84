/*
 * Writes a small time matrix and UEC sheet into a temporary folder, points the example properties
 * at them, and builds the tour or trip mode choice model, calling setup before any evaluation. The
 * tour test checks getLogsum against the logsum of hand-worked utilities for two ages. It then
 * replays the model's random draw for each of 40 seeds and checks the chosen mode by cumulative
 * logit shares. The trip test checks that the stop counts of each direction reach the UEC through
 * their own DMU values.
 */
package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;

import com.pb.common.math.MersenneTwister;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UEC evaluation and logit choice through TourModeChoiceModel, on a tiny UEC: a matrix token read
 * both ways, a zone data token of the destination, @DMU values, a line token and a filter. The
 * utilities are worked out here by hand; the logsum and the choices for many draws must follow.
 */
public class UecChoiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void logsumAndChoiceFollowTheUtilitiesOfTheUec() throws IOException {
        File folder = temp.getRoot();
        // Only the two pairs used here: 1 to 3 takes 10 and 3 to 1 takes 4, so t and the reversed
        // tBack give different numbers.
        Files.write(new File(folder, "time.csv").toPath(), Arrays.asList("origin,destination,T", "1,3,10", "3,1,4"));
        Files.write(new File(folder, "mode.uec").toPath(), Arrays.asList(
            "sheet,0",
            "matrix,t,time.csv,T",
            "matrix,tBack,time.csv,T,do",
            "zonedata," + new File("example/zones.csv").getAbsolutePath(),
            "sheet,1",
            "alternatives,Drive,Ride,Walk",
            "hours,,(@getTourArrivePeriod - @getTourDepartPeriod) * 0.5",
            ",,t + 2 * tBack,-0.1,,",
            ",@getAge < 30,hours,,0.2,",
            ",,EMP / 10,,,-0.1",
            ",,1,1.5,-1,0.5"));
        HashMap<String, String> propertyMap = ExampleSetup.properties(folder);
        propertyMap.put("uec.path", folder.getPath() + "/");
        propertyMap.put("UniversityTourModeChoiceModel.UEC.file", "mode.uec");
        propertyMap.put("UniversityParkingLotChoiceModel.RunModel", "false");
        // The model's draw for a tour is rebuilt below from this offset, the tour seed and ten
        // times the tour id.
        long offset = Long.parseLong(propertyMap.get("UniversityTourModeChoiceModel.RNG.offset"));

        TourModeChoiceModel model = new TourModeChoiceModel(propertyMap, new DmuFactory());
        model.setup();

        Household household = new Household(1);
        Person person = new Person((byte) 1);
        Tour tour = new Tour((byte) 1);
        tour.setPurpose((byte) 2);
        tour.setOriginTaz(1);
        tour.setDestinationTaz(3);
        tour.setDepartTime((byte) 10);
        tour.setArriveTime((byte) 20);

        // t(1,3) = 10, t(3,1) = 4; 5 hours; EMP of the destination zone 3 is 40
        double drive = -0.1 * (10 + 2 * 4) + 1.5;
        // Drive is -0.1 * 18 + 1.5 = -0.3 and walk is -0.4 + 0.5 = 0.1; neither depends on age.
        double walk = -0.1 * 40 / 10 + 0.5;
        // The filter row adds 0.2 * 5 hours to ride only under 30, so ride is -1 at age 40 and 0
        // at age 25.
        for (int age : new int[] { 40, 25 }) {
            person.setAge((byte) age);
            double ride = (age < 30 ? 0.2 * 5 : 0) - 1;
            double logsum = Math.log(Math.exp(drive) + Math.exp(ride) + Math.exp(walk));
            assertEquals("age " + age, logsum, model.getLogsum(household, person, tour, Logger.getLogger("test"), "", ""), 1e-6);
        }

        // The person keeps age 25 from the last pass, so ride is 0 here and the shares are about
        // 0.26, 0.35 and 0.39.
        double[] exp = { Math.exp(drive), Math.exp(0.2 * 5 - 1), Math.exp(walk) };
        double sum = exp[0] + exp[1] + exp[2];
        TreeSet<Integer> chosen = new TreeSet<Integer>();
        for (int seed = 1; seed <= 40; seed++) {
            tour.setSeed(seed * 1000);
            model.setChoice(household, person, tour);
            double rn = new MersenneTwister(seed * 1000 + offset + 10 * tour.getId()).nextDouble();
            // Alternatives count from 1; the default 3 catches a draw that rounding leaves at or
            // above the last cumulative share.
            int expected = 3;
            double cumulative = 0;
            for (int a = 0; a < 3; a++) {
                cumulative += exp[a] / sum;
                if (rn < cumulative) {
                    expected = a + 1;
                    break;
                }
            }
            assertEquals("seed " + seed + " rn " + rn, expected, tour.getTourMode());
            chosen.add(expected);
        }
        // With these shares the 40 draws reach all three modes, so each step of the cumulative
        // search is exercised.
        assertEquals(3, chosen.size());
    }

    @Test
    public void tripModeChoiceReadsTheTourStopCountsByDirection() throws IOException {
        File folder = temp.getRoot();
        // A single row gives Drive the stop count expression with coefficient 1 and leaves Walk at
        // utility 0.
        Files.write(new File(folder, "trip.uec").toPath(), Arrays.asList(
            "sheet,0",
            "sheet,1",
            "alternatives,Drive,Walk",
            ",,@getOutboundStops + 10 * @getReturnStops,1,"));
        HashMap<String, String> propertyMap = ExampleSetup.properties(folder);
        propertyMap.put("uec.path", folder.getPath() + "/");
        propertyMap.put("UniversityTripModeChoiceModel.UEC.file", "trip.uec");
        TripModeChoiceModel model = new TripModeChoiceModel(propertyMap, new DmuFactory());
        model.setup();

        Tour tour = new Tour((byte) 1);
        tour.setPurpose((byte) 2);
        tour.setOriginTaz(1);
        tour.setDestinationTaz(3);
        tour.setTourMode((byte) 1);
        Stop[] outbound = { new Stop(tour, 0, false), new Stop(tour, 1, false) };
        Stop[] inbound = { new Stop(tour, 0, true) };
        for (Stop stop : new Stop[] { outbound[0], outbound[1], inbound[0] })
            stop.setTaz(2);
        tour.setOutboundStops(outbound);
        tour.setInboundStops(inbound);

        // two outbound stops and one return stop
        double logsum = model.getModeChoiceLogsum(new Household(1), new Person((byte) 1), tour,
                new Trip(tour, outbound[0], true), Logger.getLogger("test"), "", "");
        // Drive is 2 + 10 * 1 = 12 and Walk has no term, so its exponent is e^0 = 1.
        assertEquals(Math.log(Math.exp(2 + 10 * 1) + 1), logsum, 1e-6);
    }
}
