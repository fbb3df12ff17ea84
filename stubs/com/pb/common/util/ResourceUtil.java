/*
 * Stand-in written for this project: replaces the outside library's ResourceUtil, with only the
 * members the project calls. Loads a properties file (from the file system, else the classpath)
 * into a map of trimmed values.
 */
package com.pb.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ResourceUtil {

    /**
     * Loads baseName + ".properties" from the file system when that file exists, else the
     * classpath bundle baseName.
     */
    public static HashMap<String, String> getResourceBundleAsHashMap(String baseName) {
        File file = new File(baseName + ".properties");
        ResourceBundle rb;
        if (file.exists())
            rb = getPropertyBundle(file);
        else
            rb = ResourceBundle.getBundle(baseName);
        return changeResourceBundleIntoHashMap(rb);
    }

    public static ResourceBundle getPropertyBundle(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                return new PropertyResourceBundle(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not read properties file " + file, e);
        }
    }

    public static HashMap<String, String> changeResourceBundleIntoHashMap(ResourceBundle rb) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String key : rb.keySet())
            map.put(key, rb.getString(key).trim());
        return map;
    }
}
