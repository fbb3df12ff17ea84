/*
 * Stand-in written for this project: replaces the outside library's OLD_CSVFileReader, with only
 * the member the project calls. Reads a CSV file (first line = column labels) into a TableDataSet.
 */
package com.pb.common.datafile;

import java.io.File;
import java.io.IOException;

public class OLD_CSVFileReader {

    public OLD_CSVFileReader() {
    }

    public TableDataSet readFile(File file) throws IOException {
        return TableDataSet.read(file, null);
    }
}
