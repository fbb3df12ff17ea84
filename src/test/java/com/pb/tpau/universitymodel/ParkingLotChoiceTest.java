/*
 * Exercises ParkingLotChoiceModel on the example lots: lot choice limited to each segment's space
 * types, the capacity simulation with its unmet demand file, the insertion of parking-lot trips
 * into auto tours, and the shadow price update. Each household is built in code with one person
 * and one tour from TAZ 1 to TAZ 3, so a test controls segment, purpose, mode, periods and
 * expansion factor directly. Properties come from ExampleSetup on the rule's temporary root, so
 * the rewritten parking price file is a copy there. Because available spaces are static state, the
 * simulation test resets them before it runs.
 */
package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pb.common.datafile.TableDataSet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parking lot model on the example lots (TAZ,spaceType,spaces: 3,1,60 3,2,100 4,2,80 4,3,150;
 * space types: university workers 1,3, university students 2,3, others 3). The lots are held
 * statically, so every test here uses this one lots file.
 */
public class ParkingLotChoiceTest {

    /**
     * Purpose codes passed to Tour.setPurpose; the tests give WORK to university workers and
     * UNIVERSITY to students and others.
     */
    private static final byte WORK = 1;
    private static final byte UNIVERSITY = 2;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The SimulationModel flag decides whether the model runs the capacity simulation; the
     * simulation test checks it with isSimulationModel.
     */
    private HashMap<String, String> properties(boolean simulation) throws IOException {
        HashMap<String, String> propertyMap = ExampleSetup.properties(temp.getRoot());
        propertyMap.put("UniversityParkingLotChoiceModel.SimulationModel", String.valueOf(simulation));
        return propertyMap;
    }

    /** A one-person household with one tour to TAZ 3 by the given mode. */
    private static Household household(int id, int expansionFactor, boolean student, boolean worker,
            byte purpose, int mode, int depart, int arrive) {
        Tour tour = new Tour((byte) 1);
        tour.setPurpose(purpose);
        tour.setOriginTaz(1);
        tour.setDestinationTaz(3);
        tour.setDepartTime((byte) depart);
        tour.setArriveTime((byte) arrive);
        tour.setTourMode((byte) mode);
        // A seed derived from the id gives each household a different but repeatable draw, which
        // the 100-draw test needs to reach every allowed lot.
        tour.setSeed(7919 * id);
        Person person = new Person((byte) 1);
        person.setMajorUniversityStudent(student);
        person.setMajorUniversityWorker(worker);
        person.setTours(new Tour[] { tour });
        Household household = new Household(id);
        household.setTaz(1);
        // In the simulation the expansion factor is the number of persons the household stands
        // for, so 200 here fills any example lot.
        household.setExpansionFactor(expansionFactor);
        household.setPersons(new Person[] { person });
        return household;
    }

    private static Tour tourOf(Household household) {
        return household.getPersons()[0].getTours()[0];
    }

    /**
     * "0,0" is how a tour with no lot shows up in the assertions below.
     */
    private static String lot(Tour tour) {
        return tour.getParkingTaz() + "," + tour.getParkingSpaceType();
    }

    @Test
    public void lotChoiceKeepsToTheSpaceTypesOfTheSegment() throws IOException {
        ParkingLotChoiceModel model = new ParkingLotChoiceModel(properties(false));
        model.setup();
        // worker, student, other (neither): the lots chosen over many draws are exactly the allowed ones
        boolean[][] segments = { { false, true }, { true, false }, { false, false } };
        List<Set<String>> chosen = new ArrayList<Set<String>>();
        for (boolean[] segment : segments) {
            Set<String> lots = new TreeSet<String>();
            // The assertions need every allowed lot drawn at least once in 100 draws and no other
            // lot ever drawn.
            for (int id = 1; id <= 100; id++) {
                Household household = household(id, 1, segment[0], segment[1], UNIVERSITY, 1, 10, 20);
                model.setLotZone(household, household.getPersons()[0], tourOf(household));
                lots.add(lot(tourOf(household)));
            }
            chosen.add(lots);
        }
        // Workers may use types 1 and 3: lots 3,1 and 4,3. Students types 2 and 3: 3,2, 4,2 and
        // 4,3. Others only type 3: 4,3.
        assertEquals(new TreeSet<String>(Arrays.asList("3,1", "4,3")), chosen.get(0));
        assertEquals(new TreeSet<String>(Arrays.asList("3,2", "4,2", "4,3")), chosen.get(1));
        assertEquals(new TreeSet<String>(Arrays.asList("4,3")), chosen.get(2));
    }

    @Test
    public void simulationSkipsFullLotsAndWritesUnmetDemand() throws IOException {
        HashMap<String, String> propertyMap = properties(true);
        ParkingLotChoiceModel model = new ParkingLotChoiceModel(propertyMap);
        model.setup();
        assertTrue(model.isSimulationModel());
        // Spaces are held statically, so without this reset lots used by an earlier test in the
        // same JVM would already be taken.
        ParkingLotDataManager.resetAvailableSpaces();

        // 200 vehicles fill any lot in periods 10..20. A walk tour and a non-university person take no lot.
        Household[] households = {
            household(1, 1000, true, false, UNIVERSITY, 3, 10, 20),
            household(2, 1000, false, false, UNIVERSITY, 1, 10, 20),
            household(3, 200, true, false, UNIVERSITY, 1, 10, 20),
            household(4, 200, true, false, UNIVERSITY, 1, 10, 20),
            household(5, 200, true, false, UNIVERSITY, 1, 10, 20),
            household(6, 200, true, false, UNIVERSITY, 2, 12, 20),   // shared ride: 100 vehicles, no lot left
            household(7, 200, false, true, WORK, 1, 10, 20),         // only 3,1 is left for workers
            household(8, 200, false, true, WORK, 1, 15, 18),         // none left
            household(9, 200, true, false, UNIVERSITY, 1, 21, 25),   // lots are free again after period 20
        };
        model.simulateParkingChoice(households);
        model.writeUnmetDemand();

        // The walk tour and the non-university person take no lot despite their factor of 1000,
        // and they add nothing to unmet demand either.
        assertEquals("0,0", lot(tourOf(households[0])));
        assertEquals("0,0", lot(tourOf(households[1])));
        Set<String> studentLots = new TreeSet<String>();
        for (int i = 2; i < 5; i++)
            studentLots.add(lot(tourOf(households[i])));
        // The three student households share the three student lots, one each, whatever the order
        // of choice.
        assertEquals(new TreeSet<String>(Arrays.asList("3,2", "4,2", "4,3")), studentLots);
        assertEquals("0,0", lot(tourOf(households[5])));
        assertEquals("3,1", lot(tourOf(households[6])));
        assertEquals("0,0", lot(tourOf(households[7])));
        assertTrue(studentLots.contains(lot(tourOf(households[8]))));

        // Written by writeUnmetDemand to the path the properties give for the unmet demand file.
        TableDataSet unmet = TableDataSet.readFile(propertyMap.get("UniversityParkingLotChoiceModel.UnmetDemand.file"));
        assertEquals(3, unmet.getRowCount());
        // TableDataSet rows start at 1: row 1 is workers, row 2 students, and row 3 must stay at
        // zero in every period.
        assertEquals("universityWorkers", unmet.getStringValueAt(1, "segment"));
        assertEquals("universityStudents", unmet.getStringValueAt(2, "segment"));
        for (int period = 1; period <= 48; period++) {
            String column = "UnmetDemand_" + period;
            // Workers: only household 8's 200 in periods 15..18. Students: household 6's 100 in
            // periods 12..20, from its shared-ride vehicles.
            assertEquals(column, period >= 15 && period <= 18 ? 200 : 0, unmet.getValueAt(1, column), 1e-4);
            assertEquals(column, period >= 12 && period <= 20 ? 100 : 0, unmet.getValueAt(2, column), 1e-4);
            assertEquals(column, 0, unmet.getValueAt(3, column), 1e-4);
        }
    }

    @Test
    public void autoToursParkAtTheLotAndWalkOnToTheirDestination() throws IOException {
        HashMap<String, String> propertyMap = properties(false);
        ParkingLotChoiceModel model = new ParkingLotChoiceModel(propertyMap);
        model.setup();
        // The trip mode choice model is handed to generateParkingTrips so the new trips get a
        // mode, which the assertions require to be positive.
        TripModeChoiceModel tripModeChoiceModel = new TripModeChoiceModel(propertyMap, new DmuFactory());
        tripModeChoiceModel.setup();

        // home 1 -> stop in 2 -> university 3 -> home 1, parking in TAZ 4; the walk tour keeps its trips
        Household[] households = { household(1, 1, true, false, UNIVERSITY, 1, 10, 20),
            household(2, 1, true, false, UNIVERSITY, 3, 10, 20) };
        for (Household household : households) {
            Tour tour = tourOf(household);
            // The lot is set directly instead of chosen, so the expected trips below can name TAZ
            // 4.
            tour.setParkingTaz(4);
            tour.setParkingSpaceType((byte) 2);
            Stop stop = new Stop(tour, 0, false);
            stop.setTaz(2);
            stop.setPurpose((byte) 0);
            stop.setPeriod(11);
            tour.setOutboundStops(new Stop[] { stop });
            // Three trips before parking: home to the stop, the stop to the university, and the
            // return home, each renumbered by id below.
            Trip[] trips = { new Trip(tour, stop, true), new Trip(tour, stop, false), new Trip(tour, false) };
            for (int i = 0; i < trips.length; i++) {
                trips[i].setId(i);
                // The trips carry the tour mode, so the auto tour (mode 1) gets parking trips and
                // the walk tour (mode 3) does not.
                trips[i].setTripMode(tour.getTourMode());
            }
            tour.setTrips(trips);
        }
        // For the auto tour the trip into the destination becomes stop→lot and lot→destination,
        // and the return becomes destination→lot and lot→home, so 3 trips become 5 with ids 0..4.
        model.generateParkingTrips(households, tripModeChoiceModel);

        Trip[] trips = tourOf(households[0]).getTrips();
        // origin, destination, parking lot trip, inbound, origin/destination is tour destination, purposes, period
        String[] expected = { "1,2,false,false,false,false,-1,0,10", "2,4,false,false,false,false,0,2,11",
            "4,3,true,false,false,true,0,2,11", "3,4,true,true,true,false,2,-1,20", "4,1,false,true,false,false,2,-1,20" };
        assertEquals(expected.length, trips.length);
        for (int i = 0; i < trips.length; i++) {
            Trip trip = trips[i];
            assertEquals(i, trip.getId());
            assertEquals("trip " + i, expected[i], trip.getOriginTaz() + "," + trip.getDestinationTaz() + ","
                + trip.isParkingLotTrip() + "," + trip.isInbound() + "," + trip.isOriginIsTourDestination() + ","
                + trip.isDestinationIsTourDestination() + "," + trip.getOriginPurpose() + ","
                + trip.getDestinationPurpose() + "," + trip.getPeriod());
            assertTrue("trip " + i + " has a mode", trip.getTripMode() > 0);
        }

        Trip[] walkTrips = tourOf(households[1]).getTrips();
        assertEquals(3, walkTrips.length);
        for (Trip trip : walkTrips)
            assertFalse(trip.isParkingLotTrip());
    }

    @Test
    public void pricesOfLotsWithDemandMoveByTheLogOfSpacesOverDemand() throws IOException {
        ParkingLotChoiceModel model = new ParkingLotChoiceModel(properties(false));
        // The example lots file, whose rows in order are 3,1, 3,2, 4,2 and 4,3 with 60, 100, 80
        // and 150 spaces.
        String lotFile = "example/parkingLots.csv";

        // old prices: lot 3,1 -0.1, -1, -0.2, -0.5 in periods 10..13; lot 4,3 -0.7 in period 10
        float[][] oldPrices = new float[4][48];
        oldPrices[0][9] = -0.1f;
        oldPrices[0][10] = -1f;
        oldPrices[0][11] = -0.2f;
        oldPrices[0][12] = -0.5f;
        oldPrices[3][9] = -0.7f;
        File priceFile = write("prices.csv", "TAZ,spaceType", "Price_", new String[] { "" },
            new String[] { "3,1", "3,2", "4,2", "4,3" }, oldPrices);

        // demand by segment (workers, students, others) and period; 5,1 is no lot of the lots file
        float[][] demand = new float[3][3 * 48];
        demand[0][9] = 20;            // lot 3,1 period 10: 20 + 100 = 120 on 60 spaces
        demand[0][48 + 9] = 100;
        demand[0][96 + 10] = 30;      // period 11: 30 on 60 spaces
        demand[0][96 + 11] = 30;      // period 12: 30 on 60 spaces, but prices stay at most 0
        demand[1][48 + 9] = 160;      // lot 4,2 period 10: 160 on 80 spaces
        // 500 on lot 5,1, which is not in the lots file, must change no price and add no row.
        demand[2][9] = 500;
        File demandFile = write("demand.csv", "TAZ,spaceType", "Demand_", new String[] { "universityWorkers",
            "universityStudents", "others" }, new String[] { "3,1", "4,2", "5,1" }, demand);

        // Reads demand and lots and rewrites the price file in place, which is why it is read back
        // from the same path.
        model.calculateShadowPrices(demandFile.getPath(), lotFile, priceFile.getPath());

        TableDataSet prices = TableDataSet.readFile(priceFile.getPath());
        // Still the four lots of the lots file; the demand-only lot 5,1 adds no row.
        assertEquals(4, prices.getRowCount());
        float[][] expected = new float[4][];
        for (int lot = 0; lot < 4; lot++)
            expected[lot] = oldPrices[lot].clone();
        // New price = old + ln(spaces / demand): -0.1 + ln(60/120) ≈ -0.793, and for period 11 -1
        // + ln(60/30) ≈ -0.307.
        expected[0][9] = (float) (-0.1 + Math.log(60.0 / 120));
        expected[0][10] = (float) (-1 + Math.log(60.0 / 30));
        // -0.2 + ln(60/30) ≈ 0.493 is above zero, so the price is held at 0.
        expected[0][11] = 0;
        // Lot 4,2 had no price: 0 + ln(80/160) ≈ -0.693. Lot 4,3 has no demand and keeps its -0.7,
        // as do all other periods without demand.
        expected[2][9] = (float) Math.log(80.0 / 160);
        for (int lot = 0; lot < 4; lot++)
            for (int period = 1; period <= 48; period++)
                assertEquals("lot " + lot + " period " + period, expected[lot][period - 1],
                    prices.getValueAt(lot + 1, "Price_" + period), 1e-5);
    }

    /** Writes a lot table: key columns, then for each name the columns name + label + period. */
    private File write(String name, String header, String label, String[] names, String[] keys, float[][] values)
            throws IOException {
        // Each row of values must hold names.length * 48 numbers in the column order of the
        // header, or the columns shift; with names {""} the columns are just label + period, e.g.
        // Price_1 to Price_48.
        File file = new File(temp.getRoot(), name);
        PrintWriter writer = new PrintWriter(file);
        StringBuilder line = new StringBuilder(header);
        for (String segment : names)
            for (int period = 1; period <= 48; period++)
                line.append(',').append(segment).append(label).append(period);
        writer.println(line);
        for (int row = 0; row < keys.length; row++) {
            line = new StringBuilder(keys[row]);
            // Floats are written with Java's float formatting, so -0.1f appears as -0.1.
            for (float value : values[row])
                line.append(',').append(value);
            writer.println(line);
        }
        writer.close();
        return file;
    }
}
