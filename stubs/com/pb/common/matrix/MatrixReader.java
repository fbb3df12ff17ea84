/*
 * Stand-in written for this project: replaces the outside library's MatrixReader, with only the
 * member the project calls. Reads one matrix from a CSV matrix file (header
 * origin,destination,NAME1,NAME2,..., one row per zone pair; a pair not listed is 0).
 */
package com.pb.common.matrix;

import com.pb.common.datafile.TableDataSet;

import java.io.File;
import java.util.TreeSet;

public class MatrixReader {

    /**
     * Returns the column matrixName of the file as a matrix over the zones found in the file.
     */
    public static Matrix readMatrix(File file, String matrixName) {
        TableDataSet table = TableDataSet.readFile(file.getPath());
        int originCol = table.checkColumnPosition("origin");
        int destinationCol = table.checkColumnPosition("destination");
        int valueCol = table.getColumnPosition(matrixName);
        if (valueCol < 0)
            throw new RuntimeException("Matrix file " + file + " has no matrix " + matrixName);

        TreeSet<Integer> zones = new TreeSet<Integer>();
        for (int r = 1; r <= table.getRowCount(); r++) {
            zones.add((int) table.getValueAt(r, originCol));
            zones.add((int) table.getValueAt(r, destinationCol));
        }
        int[] ext = new int[zones.size()];
        int i = 0;
        for (int zone : zones)
            ext[i++] = zone;

        Matrix matrix = new Matrix(matrixName, "", ext.length, ext.length);
        matrix.setExternalNumbersZeroBased(ext);
        for (int r = 1; r <= table.getRowCount(); r++)
            matrix.setValueAt((int) table.getValueAt(r, originCol), (int) table.getValueAt(r, destinationCol),
                    table.getValueAt(r, valueCol));
        return matrix;
    }
}
