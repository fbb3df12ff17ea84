/*
 * Stand-in written for this project: replaces the outside library's PropertyMap, with only the
 * members the project calls. Reads typed values and comma-separated arrays from a properties map;
 * a missing key throws a RuntimeException that names it.
 */
package com.pb.common.util;

import java.util.HashMap;

public class PropertyMap {

    public static String getStringValueFromPropertyMap(HashMap<String, String> map, String key) {
        String value = map.get(key);
        if (value == null)
            throw new RuntimeException("Property " + key + " is missing");
        return value.trim();
    }

    public static int getIntegerValueFromPropertyMap(HashMap<String, String> map, String key) {
        return Integer.parseInt(getStringValueFromPropertyMap(map, key));
    }

    public static long getLongValueFromPropertyMap(HashMap<String, String> map, String key) {
        return Long.parseLong(getStringValueFromPropertyMap(map, key));
    }

    public static float getFloatValueFromPropertyMap(HashMap<String, String> map, String key) {
        return Float.parseFloat(getStringValueFromPropertyMap(map, key));
    }

    public static boolean getBooleanValueFromPropertyMap(HashMap<String, String> map, String key) {
        return Boolean.parseBoolean(getStringValueFromPropertyMap(map, key));
    }

    /** Comma-separated entries, each trimmed; an empty value gives an empty array. */
    public static String[] getStringArrayFromPropertyMap(HashMap<String, String> map, String key) {
        String value = getStringValueFromPropertyMap(map, key);
        if (value.length() == 0)
            return new String[0];
        String[] entries = value.split(",");
        for (int i = 0; i < entries.length; i++)
            entries[i] = entries[i].trim();
        return entries;
    }

    public static int[] getIntegerArrayFromPropertyMap(HashMap<String, String> map, String key) {
        String[] entries = getStringArrayFromPropertyMap(map, key);
        int[] values = new int[entries.length];
        for (int i = 0; i < entries.length; i++)
            values[i] = Integer.parseInt(entries[i]);
        return values;
    }

    public static float[] getFloatArrayFromPropertyMap(HashMap<String, String> map, String key) {
        String[] entries = getStringArrayFromPropertyMap(map, key);
        float[] values = new float[entries.length];
        for (int i = 0; i < entries.length; i++)
            values[i] = Float.parseFloat(entries[i]);
        return values;
    }

    public static boolean[] getBooleanArrayFromPropertyMap(HashMap<String, String> map, String key) {
        String[] entries = getStringArrayFromPropertyMap(map, key);
        boolean[] values = new boolean[entries.length];
        for (int i = 0; i < entries.length; i++)
            values[i] = Boolean.parseBoolean(entries[i]);
        return values;
    }
}
