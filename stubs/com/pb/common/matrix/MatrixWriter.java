/*
 * Stand-in written for this project: replaces the outside library's MatrixWriter, with only the
 * members the project calls. Writes matrices to one CSV matrix file: header
 * origin,destination,NAME1,NAME2,..., one row per zone pair, one column per matrix.
 */
package com.pb.common.matrix;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class MatrixWriter {

    private final String fileName;

    private MatrixWriter(String fileName) {
        this.fileName = fileName;
    }

    public static MatrixWriter createWriter(String fileName) {
        return new MatrixWriter(fileName);
    }

    /**
     * Writes the matrices, which share the zones of the first one, under the given names.
     */
    public void writeMatrices(String[] names, Matrix[] m) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(fileName));
            try {
                StringBuilder line = new StringBuilder("origin,destination");
                for (String name : names)
                    line.append(',').append(name);
                out.println(line);
                int zones = m.length == 0 ? 0 : m[0].getColumnCount();
                for (int i = 0; i < zones; i++) {
                    int origin = m[0].getExternalColumnNumber(i);
                    for (int j = 0; j < zones; j++) {
                        int destination = m[0].getExternalColumnNumber(j);
                        line.setLength(0);
                        line.append(origin).append(',').append(destination);
                        for (Matrix matrix : m)
                            line.append(',').append(matrix.getValueAt(origin, destination));
                        out.println(line);
                    }
                }
            } finally {
                out.close();
            }
            if (out.checkError())
                throw new IOException("Error writing " + fileName);
        } catch (IOException e) {
            throw new RuntimeException("Could not write matrix file " + fileName, e);
        }
    }
}
