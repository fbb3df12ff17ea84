/*
 * Stand-in written for this project: replaces the outside library's Matrix, with only the members
 * the project calls. A float matrix whose rows and columns are addressed by external (zone)
 * numbers; until external numbers are set they are 1..n.
 */
package com.pb.common.matrix;

import java.util.Arrays;

public class Matrix {

    private final String name;
    private final String description;
    private final float[][] values;
    // external number of each 0-based position, and the position of each external number (-1: none)
    private int[] externalNumbers;
    private int[] positions;

    public Matrix(String name, String description, int rows, int cols) {
        this.name = name;
        this.description = description;
        values = new float[rows][cols];
        int[] ext = new int[Math.max(rows, cols)];
        for (int i = 0; i < ext.length; i++)
            ext[i] = i + 1;
        setExternalNumbersZeroBased(ext);
    }

    /** External numbers for positions 0, 1, ..., from an array without an unused slot. */
    public void setExternalNumbersZeroBased(int[] tazs) {
        externalNumbers = tazs.clone();
        int max = 0;
        for (int e : externalNumbers)
            max = Math.max(max, e);
        positions = new int[max + 1];
        Arrays.fill(positions, -1);
        for (int i = 0; i < externalNumbers.length; i++)
            positions[externalNumbers[i]] = i;
    }

    /** External numbers from an array whose slot 0 is unused. */
    public void setExternalNumbers(int[] ext) {
        setExternalNumbersZeroBased(Arrays.copyOfRange(ext, 1, ext.length));
    }

    private int position(int ext) {
        if (ext < 0 || ext >= positions.length || positions[ext] < 0)
            throw new RuntimeException("Matrix " + name + " has no zone " + ext);
        return positions[ext];
    }

    public float getValueAt(int extRow, int extCol) {
        return values[position(extRow)][position(extCol)];
    }

    public void setValueAt(int extRow, int extCol, float value) {
        values[position(extRow)][position(extCol)] = value;
    }

    public int getColumnCount() {
        return values.length == 0 ? 0 : values[0].length;
    }

    /** The external number of a 0-based position. */
    public int getExternalColumnNumber(int index) {
        return externalNumbers[index];
    }

    public String getName() {
        return name;
    }

    public double getSum() {
        double sum = 0;
        for (float[] row : values)
            for (float v : row)
                sum += v;
        return sum;
    }
}
