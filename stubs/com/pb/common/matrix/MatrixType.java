/*
 * Stand-in written for this project: replaces the outside library's MatrixType, with only the
 * member the project calls. The one matrix file type known here is "CSV" (see MatrixWriter).
 */
package com.pb.common.matrix;

public class MatrixType {

    public static final MatrixType CSV = new MatrixType("CSV");

    private final String name;

    private MatrixType(String name) {
        this.name = name;
    }

    public static MatrixType lookUpMatrixType(String typeName) {
        if (CSV.name.equalsIgnoreCase(typeName.trim()))
            return CSV;
        throw new RuntimeException("Unknown matrix type " + typeName);
    }

    public String toString() {
        return name;
    }
}
