package com.pb.tpau.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The zone check, as its main runs it. TazDataManager keeps the first zone table it reads for the
 * whole JVM, and a refused file leaves none, so the refused files are read first and the example
 * zones last, in one test.
 */
public class TazDataManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private void assertRefused(String name, String... zones) throws IOException {
        File folder = temp.newFolder(name);
        Files.write(new File(folder, "zones.csv").toPath(), Arrays.asList(zones));
        File properties = new File(folder, "zones.properties");
        Files.write(properties.toPath(), Arrays.asList(
                "generic.path = " + folder.getPath().replace('\\', '/') + "/", "taz.file = zones.csv"));
        try {
            TazDataManager.main(new String[] { properties.getPath() });
            fail("zone file " + name + " was accepted");
        } catch (RuntimeException e) {
            // refused by the check, not a read error (those carry their cause)
            assertNull(e.getCause());
        }
    }

    @Test
    public void zonesOutOfOrderOrRepeatedAreRefusedAndTheExampleZonesPass() throws IOException {
        // The first file puts zone 3 before zone 2. The second file repeats zone 2.
        assertRefused("outOfOrder", "TAZ,TD", "1,1", "3,1", "2,2");
        assertRefused("repeated", "TAZ,TD", "1,1", "2,1", "2,2");

        // This must run after the refused files, because the first table that is read stays for
        // the whole JVM.
        TazDataManager.main(new String[] { "example/university.properties" });
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6 }, TazDataManager.getInstance().getTazs());
    }
}
