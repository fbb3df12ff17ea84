/*
 * Runs the whole model on the example setup with its outputs moved into a temporary folder, then
 * reads the households, persons, tours and trips CSV files back and checks that they agree with
 * each other. The first test walks from households to persons to tours to trips, keyed by
 * household id, person id and tour id, and checks counts, trip numbering and the chain of zones
 * along each tour. The second test runs once sequentially and once in parallel and requires the
 * four files to be identical line by line. Each run writes into its own subfolder of the rule's
 * temporary folder.
 */
package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model run on the example setup, as ModelRunner's main starts it.
 */
public class ModelRunnerTest {

    /**
     * The output files the parallel and sequential runs must reproduce identically, compared line
     * by line.
     */
    private static final String[] FILES = { "households.csv", "persons.csv", "tours.csv", "trips.csv" };

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File run(String name, boolean parallel) throws IOException {
        // TemporaryFolder.newFolder fails on a name already used in the same test, so every run
        // within one test needs its own name.
        File folder = temp.newFolder(name);
        HashMap<String, String> propertyMap = ExampleSetup.properties(folder);
        propertyMap.put("UniversityModelRunner.run.parallel", String.valueOf(parallel));
        // The properties point every example/output/ path into folder, so runModels writes its CSV
        // files there and not into example/.
        new ModelRunner(propertyMap, 1, 1f).runModels();
        return folder;
    }

    /** The records of an output file, without its header. */
    private static List<String[]> rows(File folder, String file) throws IOException {
        // An empty file gives an empty list, and subList(1, 0) then throws, so every output must
        // have at least its header line.
        List<String> lines = Files.readAllLines(new File(folder, file).toPath());
        List<String[]> rows = new ArrayList<String[]>();
        // String.split drops trailing empty fields, so a row whose last columns are empty yields a
        // shorter array and a high index such as person[14] would throw.
        for (String line : lines.subList(1, lines.size()))
            rows.add(line.split(","));
        return rows;
    }

    @Test
    public void runWritesHouseholdsPersonsToursAndTripsThatAgree() throws IOException {
        File out = run("sequential", false);

        Set<String> households = new HashSet<String>();
        for (String[] household : rows(out, "households.csv"))
            households.add(household[0]);
        // Guards against the later set comparisons passing trivially on empty outputs.
        assertFalse(households.isEmpty());

        // persons: hh_id, person_id, ..., majorUniversityStudent (7), majorUniversityWorker (8), ..., numberOfTours (14)
        Set<String> personHouseholds = new HashSet<String>();
        Set<String> university = new HashSet<String>();
        Map<String, Integer> numberOfTours = new HashMap<String, Integer>();
        for (String[] person : rows(out, "persons.csv")) {
            personHouseholds.add(person[0]);
            // Person ids repeat across households, so a person is keyed by "hh_id,person_id".
            String key = person[0] + "," + person[1];
            numberOfTours.put(key, Integer.valueOf(person[14]));
            if (person[7].equals("1") || person[8].equals("1"))
                university.add(key);
        }
        // Equal sets mean every household has at least one person and no person points at a
        // household missing from households.csv.
        assertEquals(households, personHouseholds);

        // trips: hh_id, person_id, tour_id, trip_id, expansionFactor, originTaz, destinationTaz, ...
        Map<String, List<String[]>> tripsByTour = new HashMap<String, List<String[]>>();
        // Trips are grouped per "hh_id,person_id,tour_id" in file order, which the chain check
        // below relies on.
        for (String[] trip : rows(out, "trips.csv"))
            tripsByTour.computeIfAbsent(trip[0] + "," + trip[1] + "," + trip[2], k -> new ArrayList<String[]>()).add(trip);

        // tours: hh_id, person_id, tour_id, ..., originTaz (6), ..., numberTrips (15)
        Map<String, Integer> toursWritten = new HashMap<String, Integer>();
        for (String[] tour : rows(out, "tours.csv")) {
            String person = tour[0] + "," + tour[1];
            toursWritten.merge(person, 1, Integer::sum);
            // remove, not get, so whatever is left at the end is trips whose tour never appears in
            // tours.csv.
            List<String[]> trips = tripsByTour.remove(person + "," + tour[2]);
            assertNotNull("tour without trips " + person + "," + tour[2], trips);
            assertEquals(Integer.parseInt(tour[15]), trips.size());
            String at = tour[6];
            // Walks the trips in order; for a tour from zone 1 with trips 1→2, 2→3 and 3→1, at
            // goes 1, 2, 3 and ends at 1, the tour origin.
            for (int i = 0; i < trips.size(); i++) {
                assertEquals(String.valueOf(i), trips.get(i)[3]);
                assertEquals("trip origin is where the last trip ended", at, trips.get(i)[5]);
                at = trips.get(i)[6];
            }
            assertEquals("the tour ends where it started", tour[6], at);
        }
        assertTrue("trips of tours not in tours.csv: " + tripsByTour.keySet(), tripsByTour.isEmpty());
        assertTrue(numberOfTours.keySet().containsAll(toursWritten.keySet()));
        // Persons with numberOfTours 0 and no tour rows match through getOrDefault's 0.
        for (String person : numberOfTours.keySet())
            assertEquals(person, numberOfTours.get(person), toursWritten.getOrDefault(person, 0));
        // every university student and worker gets tours, nobody else does
        assertEquals(university, toursWritten.keySet());
    }

    @Test
    public void parallelRunWritesWhatTheSequentialRunWrites() throws IOException {
        // Two folder names keep the runs from overwriting each other's files.
        File sequential = run("sequential", false);
        File parallel = run("parallel", true);
        for (String file : FILES)
            assertEquals(file, Files.readAllLines(new File(sequential, file).toPath()),
                    Files.readAllLines(new File(parallel, file).toPath()));
    }
}
