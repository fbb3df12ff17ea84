/*
 * Stand-in written for this project: replaces the outside library's TableDataSet, with only the
 * members the project calls. A table read from a CSV file whose first line holds the column
 * labels. Rows and columns are numbered from 1. Each cell keeps the text it had in the file and,
 * where that text is numeric, its float value.
 */
package com.pb.common.datafile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableDataSet {

    private final List<String> labels = new ArrayList<String>();
    // one entry per column, each holding one cell per row (0-based inside)
    private final List<String[]> text = new ArrayList<String[]>();
    private final List<float[]> values = new ArrayList<float[]>();
    private int rowCount;

    // row number (1-based) by the integer value of the indexed column
    private HashMap<Integer, Integer> index;

    public TableDataSet() {
    }

    /**
     * Reads a CSV table; IO errors become RuntimeExceptions.
     */
    public static TableDataSet readFile(String fileName) {
        try {
            return read(new File(fileName), null);
        } catch (IOException e) {
            throw new RuntimeException("Could not read table " + fileName, e);
        }
    }

    /**
     * Writes the table as CSV; IO errors become RuntimeExceptions.
     */
    public static void writeFile(String fileName, TableDataSet table) {
        try {
            write(table, new File(fileName));
        } catch (IOException e) {
            throw new RuntimeException("Could not write table " + fileName, e);
        }
    }

    /**
     * Reads a CSV file. Where formats is given, a column whose format (by position) is "STRING"
     * is kept as text only.
     */
    static TableDataSet read(File file, String[] formats) throws IOException {
        TableDataSet table = new TableDataSet();
        List<String[]> rows = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line = reader.readLine();
            if (line == null)
                return table;
            for (String label : splitLine(line))
                table.labels.add(label);
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0)
                    rows.add(splitLine(line));
            }
        } finally {
            reader.close();
        }
        table.rowCount = rows.size();
        for (int c = 0; c < table.labels.size(); c++) {
            boolean isString = formats != null && c < formats.length && formats[c].equalsIgnoreCase("STRING");
            String[] colText = new String[rows.size()];
            float[] colValues = new float[rows.size()];
            for (int r = 0; r < rows.size(); r++) {
                String[] fields = rows.get(r);
                colText[r] = c < fields.length ? fields[c] : "";
                if (!isString)
                    colValues[r] = parse(colText[r]);
            }
            table.text.add(colText);
            table.values.add(colValues);
        }
        return table;
    }

    /**
     * Writes the labels and then the text of every cell, quoting fields that hold a comma or quote.
     */
    static void write(TableDataSet table, File file) throws IOException {
        PrintWriter out = new PrintWriter(new FileWriter(file));
        try {
            out.println(joinLine(table.labels.toArray(new String[0])));
            String[] fields = new String[table.labels.size()];
            for (int r = 0; r < table.rowCount; r++) {
                for (int c = 0; c < fields.length; c++)
                    fields[c] = table.text.get(c)[r];
                out.println(joinLine(fields));
            }
        } finally {
            out.close();
        }
        if (out.checkError())
            throw new IOException("Error writing " + file);
    }

    /**
     * Splits a CSV line at commas outside double quotes; quotes are removed ("" inside quotes is a
     * quote) and fields are trimmed.
     */
    private static String[] splitLine(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    inQuotes = !inQuotes;
                }
            } else if (ch == ',' && !inQuotes) {
                fields.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(ch);
            }
        }
        fields.add(field.toString().trim());
        return fields.toArray(new String[fields.size()]);
    }

    private static String joinLine(String[] fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0)
                line.append(',');
            String f = fields[i];
            if (f.indexOf(',') >= 0 || f.indexOf('"') >= 0)
                f = "\"" + f.replace("\"", "\"\"") + "\"";
            line.append(f);
        }
        return line.toString();
    }

    /** The float value of a cell's text; 0 where the text is not a number. */
    private static float parse(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return labels.size();
    }

    /** Label of a 1-based column. */
    public String getColumnLabel(int col) {
        return labels.get(col - 1);
    }

    /** All labels, in a 0-based array. */
    public String[] getColumnLabels() {
        return labels.toArray(new String[labels.size()]);
    }

    /** 1-based position of the column, or -1 when there is no such label. */
    public int getColumnPosition(String label) {
        int i = labels.indexOf(label);
        return i < 0 ? -1 : i + 1;
    }

    /** 1-based position of the column; throws when there is no such label. */
    public int checkColumnPosition(String label) {
        int col = getColumnPosition(label);
        if (col < 0)
            throw new RuntimeException("Table has no column " + label);
        return col;
    }

    public float getValueAt(int row, String col) {
        return getValueAt(row, checkColumnPosition(col));
    }

    public float getValueAt(int row, int col) {
        return values.get(col - 1)[row - 1];
    }

    public String getStringValueAt(int row, String col) {
        return text.get(checkColumnPosition(col) - 1)[row - 1];
    }

    /** True for "true" (any case) or a non-zero number. */
    public boolean getBooleanValueAt(int row, String col) {
        int c = checkColumnPosition(col);
        String s = text.get(c - 1)[row - 1];
        return s.equalsIgnoreCase("true") || parse(s) != 0;
    }

    public void setValueAt(int row, String col, float value) {
        int c = checkColumnPosition(col);
        values.get(c - 1)[row - 1] = value;
        text.get(c - 1)[row - 1] = String.valueOf(value);
    }

    /** The column's values as ints, in a 0-based array. */
    public int[] getColumnAsInt(String col) {
        float[] v = values.get(checkColumnPosition(col) - 1);
        int[] result = new int[rowCount];
        for (int r = 0; r < rowCount; r++)
            result[r] = (int) v[r];
        return result;
    }

    /** The 1-based column's text, in a 0-based array. */
    public String[] getColumnAsString(int col) {
        return text.get(col - 1).clone();
    }

    public void appendColumn(int[] data, String name) {
        float[] v = new float[data.length];
        String[] t = new String[data.length];
        for (int r = 0; r < data.length; r++) {
            v[r] = data[r];
            t[r] = Integer.toString(data[r]);
        }
        addColumn(name, t, v);
    }

    public void appendColumn(float[] data, String name) {
        float[] v = data.clone();
        String[] t = new String[data.length];
        for (int r = 0; r < data.length; r++)
            t[r] = String.valueOf(data[r]);
        addColumn(name, t, v);
    }

    private void addColumn(String name, String[] t, float[] v) {
        if (labels.isEmpty())
            rowCount = v.length;
        else if (v.length != rowCount)
            throw new RuntimeException("Column " + name + " has " + v.length + " rows, table has " + rowCount);
        labels.add(name);
        text.add(t);
        values.add(v);
    }

    /** Indexes the rows by the integer value of the 1-based column, for the indexed getters and setters. */
    public void buildIndex(int col) {
        index = new HashMap<Integer, Integer>();
        float[] v = values.get(col - 1);
        for (int r = 0; r < rowCount; r++)
            index.put((int) v[r], r + 1);
    }

    private int indexedRow(int key) {
        Integer row = index == null ? null : index.get(key);
        if (row == null)
            throw new RuntimeException("Table index has no row for key " + key);
        return row;
    }

    public float getIndexedValueAt(int key, int col) {
        return getValueAt(indexedRow(key), col);
    }

    public void setIndexedValueAt(int key, String col, float value) {
        setValueAt(indexedRow(key), col, value);
    }
}
