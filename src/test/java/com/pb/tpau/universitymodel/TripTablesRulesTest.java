package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;

import com.pb.common.matrix.MatrixReader;
import com.pb.common.matrix.MatrixType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TripTables on a tiny trip file: purpose matrices are in production/attraction form (a trip ending
 * at home, destination purpose -1, is turned round and takes its origin purpose) and trips with no
 * home end go to the NHB matrices as they go. (Mode matrices by period: TripTablesTest.)
 */
public class TripTablesRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private float value(String file, String matrix, int origin, int destination) {
        return MatrixReader.readMatrix(new File(temp.getRoot(), file), matrix).getValueAt(origin, destination);
    }

    @Test
    public void inboundTripsAreSwappedToProductionAttractionAndNonHomeBasedTripsKeptApart() throws IOException {
        HashMap<String, String> propertyMap = ExampleSetup.properties(temp.getRoot());
        // This header order differs from the one in TripTablesTest, and both must give the same
        // tables.
        File trips = new File(temp.getRoot(), "trips.csv");
        // purposes: 0 Discretionary, 1 Work, 2 University; modes 1 DA, 2 SR, 3 WALK, 4 WTRAN
        Files.write(trips.toPath(), Arrays.asList(
            "expansionFactor,originTaz,destinationTaz,tripMode,originPurpose,destinationPurpose,period,inbound",
            "2,1,3,1,-1,2,10,0",    // home 1 -> university 3
            "3,3,1,2,2,-1,10,1",    // university 3 -> home 1, shared ride
            "1,3,4,3,2,0,10,0",     // university 3 -> discretionary 4: NHB
            "1,4,1,4,0,-1,27,1"));  // discretionary 4 -> home 1
        propertyMap.put("HouseholdManager.output.trip.file", trips.getPath());

        new TripTables(propertyMap).createTripTables(MatrixType.lookUpMatrixType("CSV"));

        String purposes = "tripsByPurpose.mtx";
        // The home trip from 1 to university 3 counts at (1, 3) in its own mode.
        assertEquals(2, value(purposes, "University_DA", 1, 3), 0);
        // The shared ride back from 3 to home is turned round to (1, 3) under its origin purpose,
        // University.
        assertEquals(3, value(purposes, "University_SR", 1, 3), 0);
        // Nothing may stay at the unswapped cell (3, 1).
        assertEquals(0, value(purposes, "University_SR", 3, 1), 0);
        // The return from discretionary 4 is filed as a Discretionary production at home 1.
        assertEquals(1, value(purposes, "Discretionary_WTRAN", 1, 4), 0);
        assertEquals(0, value(purposes, "Discretionary_WTRAN", 4, 1), 0);
        // A trip with no home end keeps its direction and goes only to NHB, never to the purpose
        // of either end.
        assertEquals(1, value(purposes, "NHB_WALK", 3, 4), 0);
        assertEquals(0, value(purposes, "Discretionary_WALK", 3, 4), 0);
        assertEquals(0, value(purposes, "University_WALK", 3, 4), 0);
    }
}
