/*
 * Stand-in written for this project: replaces the outside library's CSVFileWriter, with only the
 * member the project calls. Writes a TableDataSet as CSV, column labels on the first line.
 */
package com.pb.common.datafile;

import java.io.File;
import java.io.IOException;

public class CSVFileWriter {

    public CSVFileWriter() {
    }

    public void writeFile(TableDataSet table, File file) throws IOException {
        TableDataSet.write(table, file);
    }
}
