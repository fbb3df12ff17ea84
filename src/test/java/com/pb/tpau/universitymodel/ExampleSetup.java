package com.pb.tpau.universitymodel;

import com.pb.common.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Test support: the example setup's properties, as a program's main reads them, with every output
 * moved into a temporary folder, so tests never write into example/.
 */
public class ExampleSetup {

    public static final String PARKING_PRICES = "UniversityParkingLotChoiceModel.ParkingPrices.file";

    /**
     * Reads example/university.properties and points every example/output/ path, and the parking
     * price file that the model run rewrites, into outputFolder.
     */
    public static HashMap<String, String> properties(File outputFolder) throws IOException {
        HashMap<String, String> propertyMap = ResourceUtil.getResourceBundleAsHashMap("example/university");
        // The trailing slash makes the replacement keep the rest of the path. For example,
        // "example/output/trips.csv" becomes "<outputFolder>/trips.csv".
        String folder = outputFolder.getPath() + "/";
        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
            if (entry.getValue().startsWith("example/output/"))
                entry.setValue(entry.getValue().replace("example/output/", folder));
        }
        File prices = new File(outputFolder, "parkingPrices.csv");
        // Files.copy without REPLACE_EXISTING throws if parkingPrices.csv already exists. So this
        // method can run only once per output folder. The source path is read after the rewrite
        // loop above.
        Files.copy(new File(propertyMap.get(PARKING_PRICES)).toPath(), prices.toPath());
        propertyMap.put(PARKING_PRICES, prices.getPath());
        return propertyMap;
    }
}
