/*
 * Checks how HouseholdManager and GroupQuartersPopulation build persons and households from input
 * records: derived person fields and household counts, the workers-by-zone output, weighted
 * sampling of group quarters records per zone type, sampling and expansion of major university
 * households, the debug run, and the stop when too many university workers are asked for. setUp
 * rebuilds the properties for each test with all outputs in a temporary folder, writes the zones
 * table there and appends one extra group quarters record to copies of the example files. Tests
 * that need their own records write small CSV files, each input row carrying its expected values
 * after the input fields, and point the properties at them.
 */
package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pb.common.datafile.TableDataSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * How HouseholdManager and GroupQuartersPopulation turn records into persons (work status, student
 * status, person type, occupation and the household counts), how group quarters records are
 * sampled by their weights, and how university households are sampled and expanded.
 */
public class PopulationRulesTest {

    /**
     * The example zones with more group quarters: 20 military, 100 major university, 20 other
     * university, 100 other.
     */
    private static final String ZONES = "TAZ,TD,HH,EMP,RET,UNIV,K12,GQ,GQType\n"
            + "1,1,6,20,6,0,300,0,0\n2,1,8,25,12,0,0,20,3\n3,2,2,40,8,250,0,100,1\n"
            + "4,2,4,90,45,60,0,0,0\n5,3,6,15,5,0,200,20,2\n6,3,6,35,20,0,150,100,4\n";

    /**
     * A fresh folder per test, so the files written by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt in setUp before each test, so changes a test makes stay within it.
     */
    private HashMap<String, String> props;

    @Before
    public void setUp() throws IOException {
        props = ExampleSetup.properties(folder.getRoot());
        // zones.csv is written into the same folder that generic.path names.
        props.put("generic.path", folder.getRoot().getPath() + "/");
        write("zones.csv", ZONES);
        // the example group quarters records and one in the armed forces
        String households = props.get("GroupQuartersPopulation.PUMS.HouseholdFile");
        String persons = props.get("GroupQuartersPopulation.PUMS.PersonFile");
        props.put("GroupQuartersPopulation.PUMS.HouseholdFile",
                write("gqHouseholds.csv", new String(Files.readAllBytes(new File(households).toPath())) + "106,3,0\n"));
        props.put("GroupQuartersPopulation.PUMS.PersonFile",
                write("gqPersons.csv", new String(Files.readAllBytes(new File(persons).toPath())) + "106,14,30,1,4,40,0,25000,10\n"));
    }

    /**
     * Returns the path so the result can be put straight into props.
     */
    private String write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    /** Writes a CSV file of the first fields of each row (the rest are the expected values). */
    private String write(String name, String header, String[] rows, int fields) throws IOException {
        StringBuilder content = new StringBuilder(header).append("\n");
        for (String row : rows)
            content.append(String.join(",", Arrays.copyOf(row.split(","), fields))).append("\n");
        return write(name, content.toString());
    }

    private static int[] ints(String csv) {
        // Parses the whole row, input fields and expected values alike, so v[k] indexes both; a
        // non-integer field throws NumberFormatException.
        return Arrays.stream(csv.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    @Test
    public void householdRecordsGivePersonTypesWorkAndStudentStatusAndHouseholdCounts() throws IOException {
        // HHID,taz,np,npf,veh,bld,hhincAdj, then expected adults,workers,family,buildingType,income,autos
        String[] households = {
                "1,1,4,4,2,2,50000,2,2,1,0,55000,2",
                "2,2,4,1,200,1,-100,2,1,0,3,0,127",
                "3,3,4,2,0,3,20000,3,2,1,1,22000,0",
                "4,4,2,0,1,9,10000,1,0,0,2,11000,1"};
        // HHID,sporder,agep,sex,esr,wkhp,occp,schg,uofotag, then expected age,workStatus,studentStatus,personType,occupation
        String[] persons = {
                "1,1,40,1,1,40,1,0,0,40,1,0,0,0",      // full time: more than 30 hours
                "1,2,38,2,2,31,8,0,0,38,1,0,0,2",      // occupation 8 counts as 3
                "1,3,17,1,6,0,5,0,0,17,0,0,3,0",       // not enrolled at 17: no student; no occupation for non-workers
                "1,4,16,2,6,0,0,0,0,16,0,2,5,0",       // not enrolled at 16: school student of driving age
                "2,1,64,1,4,30,7,0,0,64,2,0,1,6",      // 30 hours: part time
                "2,2,65,2,3,40,4,0,0,65,0,0,4,0",      // unemployed with hours: not working; retired at 65
                "2,3,6,1,6,0,0,0,0,6,0,2,6,0",         // not enrolled at 6: school student
                "2,4,5,2,6,0,0,2,0,5,0,2,7,0",         // preschool child even when enrolled
                "3,1,25,1,1,40,2,6,1,25,1,3,2,1",      // university student before full-time worker
                "3,2,30,2,5,10,3,1,0,30,2,1,1,2",      // preschool enrolment code
                "3,3,15,1,6,0,0,5,0,15,0,2,6,0",
                "3,4,18,2,6,0,0,7,2,18,0,3,2,0",
                "4,1,130,1,6,0,0,0,0,127,0,0,4,0",     // age capped at 127
                "4,2,5,1,6,0,0,0,0,5,0,0,7,0"};
        // 7 and 9 are the counts of input columns in the two headers; the rest of each row is
        // expected values.
        props.put("HouseholdManager.input.household.file", write("households.csv", "HHID,taz,np,npf,veh,bld,hhincAdj", households, 7));
        props.put("HouseholdManager.input.person.file", write("persons.csv", "HHID,sporder,agep,sex,esr,wkhp,occp,schg,uofotag", persons, 9));
        // Income is hhincAdj times this factor: 50000 gives 55000 and 20000 gives 22000, while
        // -100 is expected as 0.
        props.put("HouseholdManager.cpiFactor", "1.1");

        HouseholdManager manager = new HouseholdManager(props);
        manager.readSyntheticPopulation();

        for (String h : households) {
            int[] v = ints(h);
            Household household = manager.getHousehold(v[0]);
            String name = "household " + v[0];
            assertEquals(name + " adults", v[7], household.getAdults());
            assertEquals(name + " workers", v[8], household.getWorkers());
            assertEquals(name + " family", v[9] == 1, household.isFamily());
            assertEquals(name + " building type", v[10], household.getBuildingType());
            assertEquals(name + " income", v[11], household.getIncome());
            assertEquals(name + " autos", v[12], household.getAutos());
        }
        for (String p : persons) {
            int[] v = ints(p);
            // Persons are looked up by sporder - 1, so each household's persons array is expected
            // in sporder order.
            Person person = manager.getHousehold(v[0]).getPersons()[v[1] - 1];
            String name = "person " + v[0] + "-" + v[1];
            assertEquals(name + " id", v[1], person.getId());
            assertEquals(name + " age", v[9], person.getAge());
            assertEquals(name + " work status", v[10], person.getWorkStatus());
            assertEquals(name + " student status", v[11], person.getStudentStatus());
            assertEquals(name + " person type", v[12], person.getPersonType());
            assertEquals(name + " occupation", v[13], person.getOccupation());
            // A positive uofotag makes a major university student whose school zone is 3; a zero
            // one leaves the school zone at 0.
            assertEquals(name + " major university student", v[8] > 0, person.isMajorUniversityStudent());
            assertEquals(name + " school zone", v[8] > 0 ? 3 : 0, person.getSchoolTaz());
        }

        // workers by zone and occupation leave out major university students (the group quarters
        // of zone 3); zone 2 adds its 20 military group quarters residents
        TableDataSet workers = TableDataSet.readFile(props.get("HouseholdManager.output.workersByTAZ.file"));
        // Zone 1: persons 1-1 (occupation 0) and 1-2 (occupation 2). Zone 2: person 2-1
        // (occupation 6) plus the 20 military residents, 21 in all. Zone 3: only 3-2 (occupation
        // 2), since 3-1 is a major university student. Zone 4 has no worker.
        int[][] expected = {{1, 0, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 21}, {0, 0, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        for (int zone = 1; zone <= 4; zone++)
            for (int occupation = 0; occupation <= 6; occupation++)
                assertEquals("workers in zone " + zone + " occupation " + occupation, expected[zone - 1][occupation],
                        (int) workers.getValueAt(zone, "Occupation_" + occupation));
    }

    @Test
    public void groupQuartersAreSampledByWeightFromTheRecordsOfTheZonesType() throws IOException {
        // SERIALNO,TYPE,VEH; record 401 is not a group quarters household
        String[] households = {"201,3,0", "202,3,1", "203,3,0", "301,3,2", "302,3,0", "303,3,0", "304,3,0", "305,3,0",
                "306,3,0", "307,3,0", "308,3,0", "309,3,0", "310,3,0", "401,2,0"};
        // SERIALNO,RELP,AGEP,SEX,ESR,WKHP,SCHG,PINCP,PWGTP, then expected
        // workStatus,studentStatus,personType,occupation,adults,workers,income,autos; ages identify the records
        String[] persons = {
                "201,14,19,2,6,0,6,3000,30,0,3,2,0,1,0,3000,0",
                "202,14,20,1,2,35,7,6000,10,1,3,2,3,1,1,6000,1",
                "203,14,30,1,6,0,6,1000,0,0,3,2,0,1,0,1000,0",          // weight 0
                "301,14,45,1,1,31,0,30000,10,1,0,0,3,1,1,30000,2",
                "302,14,40,2,4,30,0,20000,10,2,0,1,6,1,1,20000,0",      // armed forces: military
                "303,14,50,1,3,40,0,-500,10,0,0,3,0,1,0,0,0",
                "304,14,65,2,6,0,0,15000,10,0,0,4,0,1,0,15000,0",
                "305,14,17,1,6,0,4,0,10,0,2,5,0,0,0,0,0",
                "306,14,15,2,6,0,5,0,10,0,2,6,0,0,0,0,0",
                "307,14,4,1,6,0,1,0,10,0,1,7,0,0,0,0,0",
                "308,14,10,2,0,0,0,0,10,0,0,3,0,0,0,0,0",              // not enrolled: no student
                "309,14,99,1,6,0,0,0,0,0,0,4,0,1,0,0,0",               // weight 0
                "310,14,35,1,5,20,1,0,10,2,1,1,6,1,1,0,0",
                "301,0,77,1,6,0,0,0,10,0,0,4,0,1,0,0,0",               // not the group quarters person
                "401,14,98,1,6,0,0,0,1000,0,0,4,0,1,0,0,0"};
        // Each age occurs in one record only, so a drawn person's age finds the record it came
        // from.
        HashMap<Integer, int[]> byAge = new HashMap<Integer, int[]>();
        for (String p : persons)
            byAge.put(ints(p)[2], ints(p));
        // Replaces the files set in setUp with these records alone.
        props.put("GroupQuartersPopulation.PUMS.HouseholdFile", write("gqHouseholds.csv", "SERIALNO,TYPE,VEH", households, 3));
        props.put("GroupQuartersPopulation.PUMS.PersonFile", write("gqPersons.csv", "SERIALNO,RELP,AGEP,SEX,ESR,WKHP,SCHG,PINCP,PWGTP", persons, 9));

        GroupQuartersPopulation population = new GroupQuartersPopulation(props);
        population.createPopulation();
        Household[] gq = population.getSynthesizedHouseholds();

        // 240 is the sum of the GQ column of ZONES: 20 + 100 + 20 + 100.
        assertEquals(240, gq.length);
        Set<Integer> ids = new HashSet<Integer>();
        Set<Integer> otherAges = new HashSet<Integer>();
        Set<Integer> militaryAges = new HashSet<Integer>();
        // University zones 3 and 5 make 120 draws among records 201 and 202, weighted 30 and 10,
        // so 201 should make about three quarters of them.
        int universityDraws = 0, heavierRecordDraws = 0;
        for (Household household : gq) {
            ids.add(household.getId());
            assertEquals(1, household.getPersons().length);
            // The draws together cover each zone's GQ count, so every drawn household counts once.
            assertEquals("a sampled household stands for itself", 1, household.getExpansionFactor());
            assertEquals(4, household.getBuildingType());
            Person person = household.getPersons()[0];
            int[] v = byAge.get((int) person.getAge());
            String name = "group quarters record " + v[0] + " in zone " + household.getTaz();
            // Records with weight 0, the TYPE 2 household and the person with RELP 0 must never be
            // drawn.
            assertFalse(name + ": weight 0, not group quarters or not the group quarters person", v[8] == 0 || v[0] == 401 || v[2] == 77);
            assertEquals(name + " work status", v[9], person.getWorkStatus());
            assertEquals(name + " student status", v[10], person.getStudentStatus());
            assertEquals(name + " person type", v[11], person.getPersonType());
            assertEquals(name + " occupation", v[12], person.getOccupation());
            assertEquals(name + " female", v[3] == 2, person.isFemale());
            assertEquals(name + " adults", v[13], household.getAdults());
            assertEquals(name + " workers", v[14], household.getWorkers());
            assertEquals(name + " income", v[15], household.getIncome());
            assertEquals(name + " autos", v[16], household.getAutos());
            // university zones draw university students; only the major university's are its students
            boolean universityZone = household.getTaz() == 3 || household.getTaz() == 5;
            assertEquals(name + " drawn from the zone type's records", universityZone, person.getStudentStatus() == 3);
            assertEquals(name + " major university student", household.getTaz() == 3, person.isMajorUniversityStudent());
            assertEquals(name + " school zone", household.getTaz() == 3 ? 3 : 0, person.getSchoolTaz());
            assertEquals(name + " drawn from the military records", household.getTaz() == 2, person.getOccupation() == 6);
            if (universityZone) {
                universityDraws++;
                if (v[0] == 201)
                    heavierRecordDraws++;
            } else if (household.getTaz() == 2)
                militaryAges.add((int) person.getAge());
            else
                otherAges.add((int) person.getAge());
        }
        // 240 distinct ids, with 1001 and 1240 present, means ids run 1001 to 1240 without gaps.
        assertEquals("consecutive ids from the first id", 240, ids.size());
        assertTrue(ids.contains(1001) && ids.contains(1240));
        // Zone 2 draws only records whose occupation is 6, here ages 40 and 35; zone 6 draws from
        // the rest that carry weight.
        assertEquals("both military records are drawn", Set.of(40, 35), militaryAges);
        assertEquals("every other record with weight is drawn", Set.of(45, 50, 65, 17, 15, 4, 10), otherAges);
        // 0.75 = 30 / (30 + 10); the tolerance of 0.1 absorbs sampling noise over 120 draws.
        assertEquals("draws follow the weights 30 and 10", 0.75, heavierRecordDraws / (double) universityDraws, 0.1);
    }

    @Test
    public void unsampledUniversityHouseholdsGetFactorZeroAndSampledOnesStandForThem() {
        // Uses the example population from the default properties.
        HouseholdManager manager = new HouseholdManager(props);
        manager.readSyntheticPopulation();
        // A shallow copy: it holds the same Household objects, so the factors sampling sets show
        // through it.
        Household[] all = manager.getHouseholds().clone();
        int university = 0;
        for (Household household : all)
            if (isUniversity(household))
                university++;

        Household[] sample = manager.getMajorUniversityHouseholds(0.6f);
        Set<Household> sampled = new HashSet<Household>(Arrays.asList(sample));
        // Sampled at rate 0.6, with room for the random spread between 0.45 and 0.75.
        assertEquals("about 60 percent are kept", 0.6, sample.length / (double) university, 0.15);
        int expanded = 0;
        for (Household household : all) {
            String name = "household " + household.getId();
            if (!isUniversity(household)) {
                assertFalse(name + " is not sampled", sampled.contains(household));
                assertEquals(name + " keeps its factor", 1, household.getExpansionFactor());
            } else if (sampled.contains(household)) {
                // Each kept household stands for about university / sample.length households: with
                // 10 university households and 6 kept that is about 1.67, so factors of 1 or 2
                // pass.
                assertEquals(name + " stands for the unsampled", university / (double) sample.length, household.getExpansionFactor(), 1);
                expanded += household.getExpansionFactor();
            } else
                assertEquals(name + " is dropped", 0, household.getExpansionFactor());
        }
        // The integer factors must add up exactly, as in 10 = 4 × 2 + 2 × 1.
        assertEquals("the sample stands for every university household", university, expanded);
    }

    @Test
    public void debugRunReadsTheTraceHouseholdsAndTheGroupQuarters() {
        // With this flag only the trace household 7 is read, followed by all 240 group quarters
        // households.
        props.put("HouseholdManager.debug.processHouseholdsOnly", "true");
        HouseholdManager manager = new HouseholdManager(props);
        manager.readSyntheticPopulation();
        Household[] households = manager.getHouseholds();
        assertEquals("household 7, then the 240 group quarters", 241, households.length);
        assertEquals(7, households[0].getId());
        for (Person person : households[0].getPersons())
            assertTrue(person != null);
        // A rate of 0 keeps no university household.
        assertEquals("no university household sampled", 0, manager.getMajorUniversityHouseholds(0f).length);
    }

    @Test
    public void universityWorkersBeyondTheWorkersOfADrawnZoneStopTheRun() {
        // More university workers than the example population's workers can supply.
        props.put("University.totalWorkers", "1000");
        HouseholdManager manager = new HouseholdManager(props);
        manager.readSyntheticPopulation();
        WorkerResidentialLocationChoiceModel model = new WorkerResidentialLocationChoiceModel(props, new DmuFactory());
        model.setup();
        model.calculateTazProbabilities();
        // fail throws AssertionError, an Error rather than a RuntimeException, so the catch below
        // does not swallow it.
        try {
            model.selectWorkers(manager.getHouseholds());
            fail("1000 university workers chosen from fewer workers");
        } catch (RuntimeException e) {
            // the zone drawn last has no worker left to choose
        }
    }

    /**
     * A household counts as university if any of its persons is a major university student or
     * worker.
     */
    private static boolean isUniversity(Household household) {
        for (Person person : household.getPersons())
            if (person.isMajorUniversityStudent() || person.isMajorUniversityWorker())
                return true;
        return false;
    }
}
