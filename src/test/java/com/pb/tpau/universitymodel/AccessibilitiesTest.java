/*
 * Runs the accessibility calculation end to end on the example zones and checks the CSV it writes:
 * a TAZ column plus 21 value columns, one row for each of zones 1 to 6, no zero cell, and every
 * column differing between zones 1 and 3. Setup, calculation and writing are called in that order,
 * and the table the calculation returns is passed straight to writeTable.
 */
package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.pb.common.datafile.TableDataSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The accessibilities program on the example setup, as its main runs it.
 */
public class AccessibilitiesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void writesARowPerZoneWithValuesThatVaryByZone() throws IOException {
        // The example properties are built against the temporary folder, which is where
        // accessibilities.csv is then looked for.
        HashMap<String, String> propertyMap = ExampleSetup.properties(temp.getRoot());
        Accessibilities acc = new Accessibilities(propertyMap);
        acc.setup();
        TableDataSet accessibilities = acc.calculateAccessibilities();
        acc.writeTable(accessibilities);

        List<String> lines = Files.readAllLines(new File(temp.getRoot(), "accessibilities.csv").toPath());
        String[] header = lines.get(0).split(",");
        assertEquals("TAZ", header[0]);
        // Work, University and Discretionary, each with 4 modes and 3 markets
        assertEquals(1 + 3 * 7, header.length);
        // the example has zones 1 to 6
        assertEquals(1 + 6, lines.size());
        // Rows are parsed into values[row][column]; column 0 stays unused so indexes match the
        // header.
        double[][] values = new double[6][];
        for (int row = 0; row < 6; row++) {
            String[] fields = lines.get(row + 1).split(",");
            assertEquals(String.valueOf(row + 1), fields[0]);
            values[row] = new double[header.length];
            for (int c = 1; c < header.length; c++)
                values[row][c] = Double.parseDouble(fields[c]);
        }
        for (int c = 1; c < header.length; c++) {
            // 0 is left where no destination added anything
            for (int row = 0; row < 6; row++)
                assertNotEquals(header[c] + " zone " + (row + 1), 0, values[row][c], 0);
            // Zones 1 and 3 must differ by more than 1e-4 in each column, so a column holding one
            // value for every zone fails.
            assertNotEquals(header[c] + " is the same in zones 1 and 3", values[0][c], values[2][c], 1e-4);
        }
    }
}
