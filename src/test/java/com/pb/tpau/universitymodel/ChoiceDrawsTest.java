/*
 * Checks the table-driven draws against the example tables by sampling each case 4000 times and
 * comparing the share of each outcome with the table's percents. The tests cover tour frequency,
 * tour time of day, stop frequency, stop purpose and stop time of day. Some tests write their own
 * small tables into the temporary folder and repoint uec.path and the file keys at them, then
 * rebuild the model so it reads them. Every person, tour and stop gets a seed from one fixed
 * Random, which is what makes the last test able to show that a draw depends only on its seed.
 */
package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.common.datafile.TableDataSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table-driven draws of tour frequency, tour time of day, stop frequency, stop purpose and stop
 * time of day on the example tables: each draw follows the table of the person's segment, respects
 * the model's limits and repeats from the seeds.
 */
public class ChoiceDrawsTest {

    /**
     * With 4000 draws a share's standard error is at most sqrt(0.25 / 4000), about 0.0079, so the
     * 0.025 tolerance is roughly three standard errors.
     */
    private static final int N = 4000;
    private static final double TOLERANCE = 0.025;
    /**
     * Purpose code given to every tour in the stop tests; the hand-written stop purpose tables
     * below use Purpose 1 for their rows.
     */
    private static final byte WORK = 1;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HashMap<String, String> props;
    /**
     * A fixed seed gives the same person, tour and stop seeds on every run, so the sampled shares
     * do not vary between runs.
     */
    private final Random seeds = new Random(42);

    @Before
    public void setUp() throws IOException {
        // Rebuilt before each test because tests overwrite uec.path and table keys in props.
        props = ExampleSetup.properties(folder.getRoot());
    }

    /**
     * Every household lives in TAZ 4; the tour frequency cases pair building type 4 with the GQ
     * segment and type 0 with Family or NonFamily.
     */
    private static Household household(byte buildingType, boolean family) {
        Household household = new Household(1);
        household.setTaz(4);
        household.setBuildingType(buildingType);
        household.setFamily(family);
        return household;
    }

    /**
     * The student flag is always the opposite of the faculty/staff flag, so each person belongs to
     * exactly one of the two groups.
     */
    private static Person person(boolean facultyStaff, int workStatus) {
        Person person = new Person((byte) 1);
        person.setMajorUniversityWorker(facultyStaff);
        person.setMajorUniversityStudent(!facultyStaff);
        person.setWorkStatus((byte) workStatus);
        return person;
    }

    /**
     * Each tour takes its own seed from the shared Random; the departure, arrival and mode set
     * here are inputs the stop models read.
     */
    private Tour tour(int purpose, int depart, int arrive, int mode) {
        Tour tour = new Tour((byte) 1);
        tour.setSeed(seeds.nextInt(100000000));
        tour.setPurpose((byte) purpose);
        tour.setDepartTime((byte) depart);
        tour.setArriveTime((byte) arrive);
        tour.setTourMode((byte) mode);
        return tour;
    }

    /**
     * Stops are numbered 0 to n-1, each with a fresh seed and purpose reset to 0.
     */
    private Stop[] stops(Tour tour, int n, boolean inbound) {
        Stop[] stops = new Stop[n];
        for (int i = 0; i < n; i++) {
            stops[i] = new Stop(tour, i, inbound);
            stops[i].setSeed(seeds.nextInt(100000000));
            stops[i].setPurpose((byte) 0);
        }
        return stops;
    }

    /**
     * Reads the same table file the model reads, from uec.path followed by the file named under
     * the key.
     */
    private TableDataSet table(String key) {
        return TableDataSet.readFile(props.get("uec.path") + props.get(key));
    }

    /** Asserts that the shares of the drawn keys match the expected probabilities, and nothing else was drawn. */
    private static void assertShares(String what, Map<String, Double> expected, Map<String, Integer> counts) {
        // Two checks: any drawn key whose expected share is 0 or absent fails, and every expected
        // key's share must be within tolerance. For example, 2790 draws of 0,0 out of 4000 give
        // 0.6975 against 0.7, which passes; an expected key never drawn counts as share 0.
        int total = 0;
        for (int count : counts.values())
            total += count;
        for (String key : counts.keySet())
            assertTrue(what + ": drew " + key + ", which the table does not have", expected.getOrDefault(key, 0.0) > 0);
        for (Map.Entry<String, Double> entry : expected.entrySet()) {
            double share = counts.getOrDefault(entry.getKey(), 0) / (double) total;
            assertEquals(what + ": share of " + entry.getKey(), entry.getValue(), share, TOLERANCE);
        }
    }

    private static void count(Map<String, Integer> counts, String key) {
        counts.merge(key, 1, Integer::sum);
    }

    /**
     * Repeated keys are summed: shares("1,1", .1, "1,1", .05, "1,1", .05) gives 0.2 for 1,1, which
     * the mode-capped stop case relies on.
     */
    private static Map<String, Double> shares(Object... keysAndShares) {
        Map<String, Double> map = new HashMap<String, Double>();
        for (int i = 0; i < keysAndShares.length; i += 2)
            map.merge((String) keysAndShares[i], (Double) keysAndShares[i + 1], Double::sum);
        return map;
    }

    @Test
    public void tourFrequencyFollowsTheTableOfThePersonsSegmentAndWorkStatus() throws IOException {
        // One model serves all four segments; the segment comes from the household and person
        // passed on each call.
        TourFrequencyModel model = new TourFrequencyModel(props);
        // faculty and staff win over group quarters, group quarters over family
        Object[][] segments = {
                {"FacultyStaff", household((byte) 4, true), true},
                {"GQ", household((byte) 4, true), false},
                {"Family", household((byte) 0, true), false},
                {"NonFamily", household((byte) 0, false), false}};
        for (Object[] segment : segments) {
            TableDataSet table = table("UniversityTourFrequencyModel." + segment[0] + ".file");
            Household household = (Household) segment[1];
            // part-time workers are workers too
            for (int workStatus : new int[] {0, 2}) {
                Map<String, Double> expected = new HashMap<String, Double>();
                // Expected shares sum Percent over rows whose workStatus equals min(workStatus,
                // 1), so status 2 reads the worker rows, and rows with the same four tour counts
                // are merged into one key.
                for (int row = 1; row <= table.getRowCount(); row++)
                    if ((int) table.getValueAt(row, "workStatus") == Math.min(workStatus, 1))
                        expected.merge((int) table.getValueAt(row, "Discretionary") + "," + (int) table.getValueAt(row, "Work") + ","
                                + (int) table.getValueAt(row, "University") + "," + (int) table.getValueAt(row, "School"),
                                (double) table.getValueAt(row, "Percent"), Double::sum);
                Map<String, Integer> counts = new HashMap<String, Integer>();
                for (int i = 0; i < N; i++) {
                    Person person = person((Boolean) segment[2], workStatus);
                    person.setSeed(seeds.nextInt(100000000));
                    model.calculateTourFrequency(household, person);
                    // Counts tours by purpose 0 to 3, so the key lines up with the Discretionary,
                    // Work, University, School order of the expected key.
                    int[] byPurpose = new int[4];
                    Tour[] tours = person.getTours();
                    for (int k = 0; k < tours.length; k++) {
                        // Besides the counts, each drawn tour list must number tours from 1, start
                        // them at the household's TAZ 4 and keep purposes non-decreasing.
                        assertEquals("tour ids count from 1", k + 1, tours[k].getId());
                        assertEquals("tours start at home", 4, tours[k].getOriginTaz());
                        assertTrue("tours in purpose order", k == 0 || tours[k].getPurpose() >= tours[k - 1].getPurpose());
                        byPurpose[tours[k].getPurpose()]++;
                    }
                    count(counts, byPurpose[0] + "," + byPurpose[1] + "," + byPurpose[2] + "," + byPurpose[3]);
                }
                assertShares(segment[0] + " workStatus " + workStatus, expected, counts);
            }
        }

        // percents rounded so that the workers' group sums to 0.99: a draw above the sum keeps the
        // group's last row with a percent
        for (String segment : new String[] {"GQ", "NonFamily", "Family"})
            Files.copy(new File(props.get("uec.path"), props.get("UniversityTourFrequencyModel." + segment + ".file")).toPath(),
                    new File(folder.getRoot(), props.get("UniversityTourFrequencyModel." + segment + ".file")).toPath());
        // In rounded.csv each worker row yields 1, 2 or 3 tours (0, 1 or 2 discretionary tours
        // plus one work tour), and the 4-tour row has percent 0.
        Files.write(new File(folder.getRoot(), "rounded.csv").toPath(), Arrays.asList("workStatus,Percent,Discretionary,Work,University,School",
                "0,1.0,1,0,0,0", "1,0.33,0,1,0,0", "1,0.33,1,1,0,0", "1,0.33,2,1,0,0", "1,0,3,1,0,0"));
        // Points uec.path at the temporary folder, where the copied GQ, NonFamily and Family
        // tables now sit beside rounded.csv, and rebuilds the model so it reads them.
        props.put("uec.path", folder.getRoot().getPath() + "/");
        props.put("UniversityTourFrequencyModel.FacultyStaff.file", "rounded.csv");
        model = new TourFrequencyModel(props);
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (int i = 0; i < N; i++) {
            // A faculty/staff worker, so the rounded FacultyStaff table is used even though the
            // household is family.
            Person person = person(true, 1);
            person.setSeed(seeds.nextInt(100000000));
            model.calculateTourFrequency(household((byte) 0, true), person);
            count(counts, "" + person.getTours().length);
        }
        // The 0.01 above the 0.99 sum falls to the 3-tour row, giving 0.33 + 0.01 = 0.34; the
        // 4-tour row with percent 0 must never appear.
        assertShares("rounded percents", shares("1", .33, "2", .33, "3", .34), counts);
    }

    @Test
    public void tourTimeOfDayFollowsTheSegmentsTableForThePurpose() {
        TourTimeOfDayChoiceModel model = new TourTimeOfDayChoiceModel(props);
        Household household = household((byte) 0, true);
        for (boolean facultyStaff : new boolean[] {false, true}) {
            TableDataSet table = table(facultyStaff ? "UniversityTourTimeOfDayChoiceModel.facultystaff.file"
                    : "UniversityTourTimeOfDayChoiceModel.student.file");
            Person person = person(facultyStaff, 1);
            // Each purpose is checked against its own rows, keyed as entry period and return
            // period.
            for (int purpose = 0; purpose < 4; purpose++) {
                Map<String, Double> expected = new HashMap<String, Double>();
                for (int row = 1; row <= table.getRowCount(); row++)
                    if ((int) table.getValueAt(row, "Purpose") == purpose)
                        expected.put((int) table.getValueAt(row, "EntryPeriod") + "-" + (int) table.getValueAt(row, "ReturnPeriod"),
                                (double) table.getValueAt(row, "Percent"));
                Map<String, Integer> counts = new HashMap<String, Integer>();
                for (int i = 0; i < N; i++) {
                    // The tour starts with departure and arrival 0, so the recorded periods are
                    // those the model sets.
                    Tour tour = tour(purpose, 0, 0, 1);
                    model.calculateTourTOD(household, person, tour);
                    assertTrue("arrival not before departure", tour.getArriveTime() >= tour.getDepartTime());
                    count(counts, tour.getDepartTime() + "-" + tour.getArriveTime());
                }
                assertShares((facultyStaff ? "faculty/staff" : "student") + " purpose " + purpose, expected, counts);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stopFrequencyFollowsTheDurationBandAndIsCappedByTheModesMaximum() throws IOException {
        // Position k of the list is the cap for mode k + 1: mode 1 allows 2 stops a way, mode 2
        // allows 1, mode 3 none, mode 4 2.
        props.put("UniversityStopFrequencyModel.maxStopsByMode", "2,1,0,2");
        StopFrequencyModel model = new StopFrequencyModel(props);
        Household household = household((byte) 0, true);
        // {faculty/staff, arrival period (departure 10), mode, expected outbound,inbound shares};
        // 8 half hours counting the arrival period are 4.0 hours, the top of the short band
        Object[][] cases = {
                {false, 17, 1, shares("0,0", .7, "1,0", .12, "0,1", .12, "1,1", .06)},
                {false, 18, 1, shares("0,0", .5, "1,0", .15, "0,1", .15, "1,1", .1, "2,1", .05, "1,2", .05)},
                {true, 18, 1, shares("0,0", .45, "1,0", .15, "0,1", .2, "1,1", .1, "2,1", .05, "1,2", .05)},
                // mode 2 allows one stop a way: 2,1 and 1,2 become 1,1; mode 3 allows none
                {true, 18, 2, shares("0,0", .45, "1,0", .15, "0,1", .2, "1,1", .1, "1,1", .05, "1,1", .05)},
                {true, 18, 3, shares("0,0", 1.0)}};
        // All cases depart in period 10. Arrival 17 spans periods 10 to 17, 8 half hours, the
        // short band; arrival 18 spans 9, 4.5 hours, the next band.
        for (Object[] c : cases) {
            Person person = person((Boolean) c[0], 1);
            Map<String, Integer> counts = new HashMap<String, Integer>();
            for (int i = 0; i < N; i++) {
                Tour tour = tour(WORK, 10, (Integer) c[1], (Integer) c[2]);
                model.calculateStopFrequency(household, person, tour);
                for (boolean inbound : new boolean[] {false, true}) {
                    Stop[] stops = inbound ? tour.getInboundStops() : tour.getOutboundStops();
                    // A direction with no stops may hold null; otherwise stop ids count from 0 in
                    // each direction, carry the direction and point back to their own tour.
                    for (int k = 0; stops != null && k < stops.length; k++) {
                        assertEquals(k, stops[k].getId());
                        assertEquals(inbound, stops[k].isInbound());
                        assertTrue(stops[k].getTour() == tour);
                    }
                }
                count(counts, tour.getNumberOutboundStops() + "," + tour.getNumberInboundStops());
            }
            assertShares("stop frequency " + c[0] + " arrival " + c[1] + " mode " + c[2], (Map<String, Double>) c[3], counts);
        }

        // each group draws from its own table: here faculty and staff have one band without stops
        StringBuilder facultyStaff = new StringBuilder("Purpose,DurationLo,DurationHi,Outbound,Inbound,Percent\n");
        // One row per purpose covering durations 0 to 24 with no stops at percent 1, so any
        // faculty/staff draw must be 0,0.
        for (int purpose = 0; purpose < 4; purpose++)
            facultyStaff.append(purpose).append(",0,24,0,0,1\n");
        Files.write(new File(folder.getRoot(), "faculty.csv").toPath(), facultyStaff.toString().getBytes());
        Files.copy(new File(props.get("uec.path"), props.get("UniversityStopFrequencyModel.student.file")).toPath(),
                new File(folder.getRoot(), "student.csv").toPath());
        // The student table is the example one copied into the temporary folder, so students must
        // still draw the example shares.
        props.put("uec.path", folder.getRoot().getPath() + "/");
        props.put("UniversityStopFrequencyModel.student.file", "student.csv");
        props.put("UniversityStopFrequencyModel.facultystaff.file", "faculty.csv");
        // Rebuilt so the new table files are read.
        model = new StopFrequencyModel(props);
        for (boolean facultyStaffPerson : new boolean[] {false, true}) {
            Map<String, Integer> counts = new HashMap<String, Integer>();
            for (int i = 0; i < N; i++) {
                Tour tour = tour(WORK, 10, 18, 1);
                model.calculateStopFrequency(household, person(facultyStaffPerson, 1), tour);
                count(counts, tour.getNumberOutboundStops() + "," + tour.getNumberInboundStops());
            }
            assertShares("stop frequency from the own table, faculty and staff " + facultyStaffPerson, facultyStaffPerson ? shares("0,0", 1.0)
                    : shares("0,0", .5, "1,0", .15, "0,1", .15, "1,1", .1, "2,1", .05, "1,2", .05), counts);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stopPurposeFollowsTheRowOfDirectionStopNumberMultipleStopsAndSegment() throws IOException {
        // a table in which each row of a Work tour makes one purpose certain; faculty and staff
        // rows give the next purpose
        String[] rows = {"1,0,1,0", "1,1,1,0", "1,0,1,1", "1,0,2,1", "1,1,1,1", "1,1,2,1"};
        // Row fields are Purpose, Inbound, StopNumber and MultipleStops: outbound single, inbound
        // single, then outbound stops 1 and 2 and inbound stops 1 and 2 of a multi-stop direction.
        // The student file makes purpose studentPurpose[r] certain and the faculty file the next
        // one, so row 1,0,2,1 gives 3 for students and (3 + 1) % 4 = 0 for faculty and staff.
        int[] studentPurpose = {0, 1, 2, 3, 0, 1};
        for (boolean facultyStaff : new boolean[] {false, true}) {
            StringBuilder file = new StringBuilder("Purpose,Inbound,StopNumber,MultipleStops,StopPurp0,StopPurp1,StopPurp2,StopPurp3\n");
            for (int r = 0; r < rows.length; r++) {
                file.append(rows[r]);
                for (int p = 0; p < 4; p++)
                    file.append(p == (studentPurpose[r] + (facultyStaff ? 1 : 0)) % 4 ? ",1" : ",0");
                file.append("\n");
            }
            Files.write(new File(folder.getRoot(), facultyStaff ? "faculty.csv" : "student.csv").toPath(), file.toString().getBytes());
        }
        // A copy, so props keeps pointing at the example tables for the later cases.
        HashMap<String, String> rowProps = new HashMap<String, String>(props);
        rowProps.put("uec.path", folder.getRoot().getPath() + "/");
        rowProps.put("UniversityStopPurposeModel.student.file", "student.csv");
        rowProps.put("UniversityStopPurposeModel.facultystaff.file", "faculty.csv");
        StopPurposeModel rowModel = new StopPurposeModel(rowProps);
        for (boolean facultyStaff : new boolean[] {false, true}) {
            int shift = facultyStaff ? 1 : 0;
            Person person = person(facultyStaff, 1);
            // One stop in each direction selects the MultipleStops 0 rows.
            Tour single = tour(WORK, 10, 30, 1);
            single.setOutboundStops(stops(single, 1, false));
            single.setInboundStops(stops(single, 1, true));
            rowModel.calculateStopPurposes(person, single);
            assertEquals((0 + shift) % 4, single.getOutboundStops()[0].getPurpose());
            assertEquals((1 + shift) % 4, single.getInboundStops()[0].getPurpose());
            // Two stops a direction select the MultipleStops 1 rows, one per stop number.
            Tour multiple = tour(WORK, 10, 30, 1);
            multiple.setOutboundStops(stops(multiple, 2, false));
            multiple.setInboundStops(stops(multiple, 2, true));
            rowModel.calculateStopPurposes(person, multiple);
            assertEquals((2 + shift) % 4, multiple.getOutboundStops()[0].getPurpose());
            assertEquals((3 + shift) % 4, multiple.getOutboundStops()[1].getPurpose());
            assertEquals((0 + shift) % 4, multiple.getInboundStops()[0].getPurpose());
            assertEquals((1 + shift) % 4, multiple.getInboundStops()[1].getPurpose());
        }

        // on the example tables the draws follow the row's shares; on a row whose shares are
        // rounded to sum to 0.99, a draw above the sum keeps the row's last purpose with a share
        Files.write(new File(folder.getRoot(), "rounded.csv").toPath(), Arrays.asList(
                "Purpose,Inbound,StopNumber,MultipleStops,StopPurp0,StopPurp1,StopPurp2,StopPurp3", "1,0,1,0,0.33,0.33,0.33,0"));
        // Only the student file is swapped; rowProps still points uec.path at the temporary
        // folder.
        rowProps.put("UniversityStopPurposeModel.student.file", "rounded.csv");
        // On the rounded row the 0.01 above the 0.99 sum falls to purpose 2, the last one with a
        // share, giving 0.34; purpose 3 with share 0 must never be drawn.
        Object[][] cases = {
                {new StopPurposeModel(props), false, shares("0", .8, "1", .1, "2", .1)},
                {new StopPurposeModel(props), true, shares("0", .7, "1", .1, "2", .2)},
                {new StopPurposeModel(rowProps), false, shares("0", .33, "1", .33, "2", .34)}};
        for (Object[] c : cases) {
            // The flag in c[1] picks the faculty/staff or student table; the rounded case uses a
            // student.
            Person person = person((Boolean) c[1], 1);
            Map<String, Integer> counts = new HashMap<String, Integer>();
            for (int i = 0; i < N; i++) {
                // Only one outbound stop is set, so only the outbound single-stop row is read.
                Tour tour = tour(WORK, 10, 30, 1);
                tour.setOutboundStops(stops(tour, 1, false));
                ((StopPurposeModel) c[0]).calculateStopPurposes(person, tour);
                count(counts, "" + tour.getOutboundStops()[0].getPurpose());
            }
            assertShares("stop purpose", (Map<String, Double>) c[2], counts);
        }
    }

    @Test
    public void stopTimesFollowTheTablesAndStayInOrderWithinTheTourWindow() {
        // Stop periods are checked against the tour window for departure 10 and arrivals 10 to 20,
        // including a window of a single period.
        StopTimeOfDayFrequencyModel model = new StopTimeOfDayFrequencyModel(props);
        Household household = household((byte) 0, true);
        Person person = person(false, 0);
        for (int arrive = 10; arrive <= 20; arrive++) {
            for (int i = 0; i < 200; i++) {
                int[] periods = chooseStopTimes(model, household, person, tour(WORK, 10, arrive, 1));
                // Periods must not decrease across the two outbound stops and then the two inbound
                // stops, starting from the departure 10, and the last must not pass the arrival.
                int last = 10;
                for (int period : periods) {
                    assertTrue("stop period " + period + " before the one before it, " + last, period >= last);
                    last = period;
                }
                assertTrue("stop period " + last + " after the tour arrival " + arrive, last <= arrive);
            }
        }
        // with room to spare, the first outbound stop is offset from the departure and the first
        // inbound stop from the arrival as the tables say
        Map<String, Integer> outbound = new HashMap<String, Integer>();
        Map<String, Integer> inbound = new HashMap<String, Integer>();
        for (int i = 0; i < N; i++) {
            // Arrival 30 leaves room in the window; periods[0] is the first outbound stop and
            // periods[2] the first inbound stop.
            int[] periods = chooseStopTimes(model, household, person, tour(WORK, 10, 30, 1));
            count(outbound, "" + (periods[0] - 10));
            count(inbound, "" + (periods[2] - 30));
        }
        assertShares("outbound stop offset", shares("0", .4, "1", .3, "2", .2, "3", .1), outbound);
        // Inbound offsets are counted back from the arrival, so they run from -3 to 0.
        assertShares("inbound stop offset", shares("-3", .1, "-2", .2, "-1", .3, "0", .4), inbound);
    }

    /** Two outbound and two inbound stops, timed in the order of ModelRunner.runStopModels. */
    private int[] chooseStopTimes(StopTimeOfDayFrequencyModel model, Household household, Person person, Tour tour) {
        // The periods come back in list order: indexes 0 and 1 outbound, 2 and 3 inbound.
        tour.setOutboundStops(stops(tour, 2, false));
        tour.setInboundStops(stops(tour, 2, true));
        List<Stop> all = new ArrayList<Stop>(List.of(tour.getOutboundStops()));
        all.addAll(List.of(tour.getInboundStops()));
        int[] periods = new int[all.size()];
        for (int k = 0; k < periods.length; k++) {
            model.chooseTOD(household, person, tour, all.get(k));
            periods[k] = all.get(k).getPeriod();
        }
        return periods;
    }

    @Test
    public void drawsRepeatFromTheSeedsWhateverRanBefore() {
        // A non-family household of building type 0, shared by every draw.
        Household household = household((byte) 0, false);
        Person student = person(false, 1);
        List<Tour> tours = new ArrayList<Tour>();
        List<Person> persons = new ArrayList<Person>();
        // All seeds are drawn before either run, so reversing the lists leaves every person and
        // tour with the same seed.
        for (int i = 0; i < 20; i++) {
            tours.add(tour(WORK, 10, 30, 1));
            Person person = person(false, 1);
            person.setSeed(seeds.nextInt(100000000));
            persons.add(person);
        }
        // The second run uses new models and the reversed order; reversing its lines lines them up
        // with the first run for comparison.
        List<String> first = drawAll(household, student, persons, tours);
        Collections.reverse(tours);
        Collections.reverse(persons);
        List<String> again = drawAll(household, student, persons, tours);
        Collections.reverse(again);
        for (int i = 0; i < first.size(); i++)
            assertEquals("person and tour " + i, first.get(i), again.get(i));
    }

    /** Runs every model, from new instances, on each person and tour in turn; one line per person and tour. */
    private List<String> drawAll(Household household, Person student, List<Person> persons, List<Tour> tours) {
        // New instances for each run, so nothing one run leaves in a model reaches the other.
        TourFrequencyModel tourFrequency = new TourFrequencyModel(props);
        TourTimeOfDayChoiceModel tourTimeOfDay = new TourTimeOfDayChoiceModel(props);
        StopFrequencyModel stopFrequency = new StopFrequencyModel(props);
        StopPurposeModel stopPurpose = new StopPurposeModel(props);
        StopTimeOfDayFrequencyModel stopTimeOfDay = new StopTimeOfDayFrequencyModel(props);
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < tours.size(); i++) {
            Person person = persons.get(i);
            tourFrequency.calculateTourFrequency(household, person);
            StringBuilder line = new StringBuilder();
            // Records each drawn tour's purpose and seed, so the tour seeds the model assigns must
            // also repeat.
            for (Tour t : person.getTours())
                line.append(t.getPurpose()).append(':').append(t.getSeed()).append(' ');
            Tour tour = tours.get(i);
            // Both runs use the same tour objects, so stops left from the first run are cleared
            // first.
            tour.setOutboundStops(null);
            tour.setInboundStops(null);
            tourTimeOfDay.calculateTourTOD(household, student, tour);
            line.append(tour.getDepartTime()).append('-').append(tour.getArriveTime());
            // Resets the window to 10 to 30 after the time-of-day draw is recorded, so the stop
            // models see the same tour in both runs.
            tour.setDepartTime((byte) 10);
            tour.setArriveTime((byte) 30);
            stopFrequency.calculateStopFrequency(household, student, tour);
            stopPurpose.calculateStopPurposes(student, tour);
            // A direction without stops may be null and is skipped.
            for (Stop[] stops : new Stop[][] {tour.getOutboundStops(), tour.getInboundStops()})
                for (int k = 0; stops != null && k < stops.length; k++) {
                    stopTimeOfDay.chooseTOD(household, student, tour, stops[k]);
                    line.append(' ').append(stops[k].getSeed()).append('/').append(stops[k].getPurpose()).append('/').append(stops[k].getPeriod());
                }
            lines.add(line.toString());
        }
        return lines;
    }
}
