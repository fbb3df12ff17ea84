/*
 * Stand-in written for this project: replaces the outside library's CSVFileReader, with only the
 * member the project calls. Reads a CSV file (first line = column labels) into a TableDataSet;
 * columns whose format (by position) is "STRING" are kept as text only.
 */
package com.pb.common.datafile;

import java.io.File;
import java.io.IOException;

public class CSVFileReader {

    public CSVFileReader() {
    }

    public TableDataSet readFileWithFormats(File file, String[] formats) throws IOException {
        return TableDataSet.read(file, formats);
    }
}
