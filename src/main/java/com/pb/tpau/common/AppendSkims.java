/*
 * Appends skim values to a CSV of zone-pair records. calculateSkims reads the input, solves a
 * utility expression calculator once per row (twice in tour format), and writes the record id
 * followed by one value per alternative. In tour format, outbound values use the departure period
 * and inbound values use the arrival period. The output columns are prefixed out_ and inb_. The
 * constructor only stores settings, so calculateSkims does all reading and writing and closes the
 * output at the end.
 */
package com.pb.tpau.common;

import com.pb.common.datafile.CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.newmodel.UtilityExpressionCalculator;
import com.pb.common.util.ResourceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class AppendSkims {

    /**
     * Filled by readData, which calculateSkims always calls before it reads any row.
     */
    TableDataSet     inputData;

    protected transient Logger logger = Logger.getLogger("universityModel");
    ;
    private HashMap<String, String> rbMap;
    String inputFile, outputFile, inputUEC;
    
    boolean tourFormat;


    public AppendSkims(HashMap<String, String> rbMap, String inputFile, String inputUEC, String outputFile, boolean tourFormat){
        this.rbMap = rbMap;
        this.inputFile = inputFile;
        this.inputUEC = inputUEC;
        this.outputFile = outputFile;
        this.tourFormat = tourFormat;
    }
    
    /**
     * Picks one format per input column in file order; tour files carry separate departure and
     * arrival periods, trip files a single period. Read failures are rethrown unchecked, which
     * stops the run.
     */
    private void readData(String inputFile) {

    	String[] fldNames, formats;
        logger.info("Begin reading the data in file " + inputFile);
        if (tourFormat) {
            fldNames = new String[] {
                "id",
                "otaz",
                "dtaz",
                "dep_per",
                "arr_per" };
            formats = new String[] {
                "STRING",
                "NUMBER",
                "NUMBER",
                "NUMBER",
                "NUMBER" };
        } else {
            fldNames = new String[] {
                "id",
                "otaz",
                "dtaz",
                "period" };
            formats = new String[] {
                "STRING",
                "NUMBER",
                "NUMBER",
                "NUMBER" };
        }
            try {
                CSVFileReader csvFile = new CSVFileReader();
                inputData = csvFile.readFileWithFormats(new File(inputFile), formats);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        logger.info("End reading the data in file " + inputFile);
    }

    /**
     * Writes the header "id" and then each name, comma-separated; for example, names {a, b} give
     * "id,a,b". If the file cannot be opened, the error is logged and the run stops. The caller
     * owns the returned writer and must close it.
     */
    private PrintWriter createOutputFile(String outputFile, String[] fieldNames) {

        PrintWriter skimWriter = null; 
        try {
            skimWriter =
                new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
        } catch (IOException e1) {
            logger.fatal("Could not open file " + outputFile + " for writing\n");
            throw new RuntimeException();
        }
        String tourHeaderString = new String("id");
        for (int i=0;i<fieldNames.length;i++)
            tourHeaderString += "," + fieldNames[i];
        tourHeaderString += "\n";
        skimWriter.print(tourHeaderString);
        return skimWriter;
    }

    public void calculateSkims() {

    	readData(inputFile);
    	
        AppendSkimsDMU dmu = new AppendSkimsDMU();
        
        // Its alternative names set both the number and the order of the output columns.
        UtilityExpressionCalculator skimUEC =
            new UtilityExpressionCalculator(new File(inputUEC), 1, 0, rbMap, dmu);
        
        String[] altNames = skimUEC.getAlternativeNames();

        float[] outSkims = null;
        PrintWriter outFileWriter = null;
        if (tourFormat) {
            // The first half holds the outbound columns and the second half the inbound ones; for
            // example, alternatives {time, dist} give out_time, out_dist, inb_time, inb_dist.
            String[] tourAltNames = new String[altNames.length*2];
            for (int i=0;i<altNames.length;i++) {
                tourAltNames[i] = "out_" + altNames[i];
                tourAltNames[i+altNames.length] = "inb_" + altNames[i];
            }
            outFileWriter = createOutputFile(outputFile, tourAltNames);
            outSkims = new float[tourAltNames.length];
        } else {
            outFileWriter = createOutputFile(outputFile, altNames);
            outSkims = new float[altNames.length];
        }
        // One entry longer than the alternative count, and every entry is 1, so no alternative is
        // ever marked unavailable.
        int[] avail = new int[altNames.length+1];
        Arrays.fill(avail,1);
        
        boolean debug = false;
        // Table rows are one-based, so row i pairs with ids[i-1].
        String[] ids = inputData.getColumnAsString(inputData.getColumnPosition("id"));
        
        for (int i=1;i<=inputData.getRowCount();i++) {
            // Debug output is requested for the first row only.
            if (i==1)        //FOR DEUBUGGING
                debug = true;
            else
            	debug = false;
            String id = ids[i-1];
            int otaz = (int) inputData.getValueAt(i, "otaz");
            int dtaz = (int) inputData.getValueAt(i, "dtaz");
            int period=0;
            // Passes the one-based row number and the row's zones to the DMU before each solve.
            dmu.setDmuIndexValues(i, dtaz, otaz, dtaz, debug);
            if (tourFormat) {
                //calculate outbound skims
                period = (int) inputData.getValueAt(i, "dep_per");
                dmu.setPeriod(period);
                dmu.setIsInbound(false);
                // Results land in outSkims[0..n-1]. The same array is reused for every row and
                // overwritten before each write.
                double[] skims = skimUEC.solve(dmu.getDmuIndexValues(), dmu, avail);
                for (int j=0;j<skims.length;j++) {
                    outSkims[j] = (float)skims[j];
                }

                //calculate inbound skims
                period = (int) inputData.getValueAt(i, "arr_per");
                dmu.setPeriod(period);
                dmu.setIsInbound(true);
                skims = skimUEC.solve(dmu.getDmuIndexValues(), dmu, avail);
                for (int j=0;j<skims.length;j++) {
                    // Offsetting by the alternative count places the inbound values after all
                    // outbound ones, matching the header order.
                    outSkims[j+altNames.length] = (float)skims[j];
                }

            } else {
                period = (int) inputData.getValueAt(i, "period");
                boolean isInbound = inputData.getBooleanValueAt(i, "inbound");
                dmu.setPeriod(period);
                dmu.setIsInbound(isInbound);
                double[] skims = skimUEC.solve(dmu.getDmuIndexValues(), dmu, avail);
                for (int j=0;j<skims.length;j++) {
                    outSkims[j] = (float)skims[j];
                }
            }
            
            writeRecord(id, outSkims, outFileWriter);
            
        }
        
        // Closing flushes the buffered writer; without it, trailing records may never reach the
        // file.
        outFileWriter.close();
        
    }
    
    /**
     * Each value is formatted as "%9.4f", a width of 9 with 4 decimals, so 12.5 is written as "
     * 12.5000".
     */
    private void writeRecord(String id, float[] skims, PrintWriter writer) {
        String record = new String(id);
        for (int i=0;i<skims.length;i++)
            record+= "," + String.format("%9.4f",skims[i]);
        record += "\n";
        writer.print(record);
        return;
    }

    public static void main(String[] args) {
    	
        String propertiesFile = null;
        
        Logger logger = Logger.getLogger("universityModel");
        logger.info("Append Skims to Input File");
        
        
        String inputFile = null;
        String inputUEC = null;
        String outputFile = null;
        
        boolean tourFormat = false;

        // The first argument is the properties bundle base name, and all later arguments are
        // flag/value pairs.
        if (args.length == 0) {
            logger.error(String.format("no properties file base name (without .properties extension) was specified as an argument."));
            return;
        } else {
            propertiesFile = args[0];
            
        }
        
        HashMap<String, String> pMap = ResourceUtil.getResourceBundleAsHashMap (propertiesFile);
        
        // Flags match case-insensitively and take the next argument as their value. Unknown
        // arguments are skipped, and absent flags leave the setting null or false. For
        // -tourFormat, only "true" in any case gives true.
        for (int i=1; i<args.length; i++) {
        	
            if (args[i].equalsIgnoreCase ( "-inputFile" )){
                inputFile = args[i+1];
            }
            if (args[i].equalsIgnoreCase ( "-inputUEC" )){
                inputUEC = args[i+1];
            }
            if (args[i].equalsIgnoreCase ( "-outputFile" )){
                outputFile = args[i+1];
            }
            if (args[i].equalsIgnoreCase ( "-tourFormat" )){
                tourFormat = new Boolean(args[i+1]);
            }
            
        }
        
        AppendSkims appendSkims = new AppendSkims(pMap, inputFile, inputUEC, outputFile, tourFormat);
        appendSkims.calculateSkims();


    }
}
