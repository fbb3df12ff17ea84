/*
 * Builds zone-to-zone accessibility measures for a set of trip purposes and writes them as a
 * table, one row per origin zone. setup must run first: it loads one utility calculator per model
 * page, the purposes and their logged size terms, and the trace zone. For each origin, every
 * destination gets a logsum for each mode from the mode calculators. The last calculator turns
 * those mode logsums into logsums for each of three markets. Each logsum is then weighted by the
 * destination's logged size term, summed over destinations and logged again. A single shared DMU
 * carries the origin, destination and market into every calculator solve.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.CSVFileWriter;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.newmodel.UtilityExpressionCalculator;
import com.pb.common.util.PropertyMap;
import com.pb.common.util.ResourceUtil;
import com.pb.tpau.common.TazDataManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class Accessibilities {

    private static final String PROPERTIES_ACCESSIBILITIES_FILE                = "Accessibilities.file";
    private static final String PROPERTIES_ACCESSIBILITIES_UEC_FILE            = "Accessibilities.UEC.file";
    private static final String PROPERTIES_ACCESSIBILITIES_DATA_SHEET          = "Accessibilities.UEC.dataPage";
    private static final String PROPERTIES_ACCESSIBILITIES_MODEL_SHEETS        = "Accessibilities.UEC.modelPages";
    private static final String PROPERTIES_ACCESSIBILITIES_PURPOSES            = "Accessibilities.Purposes";
    private static final String PROPERTIES_ACCESSIBILITIES_TRACETAZ            = "Accessibilities.traceTAZ";

    /**
     * Each page maps by position to one calculator: the first four are modes, and the last one
     * combines modes into market logsums.
     */
    private static final String[] MODEL_PAGES = {"sov","hov","walktransit","walk","od_accessibility"};

    /**
     * The output column suffixes: the four mode names followed by the three market names, so the
     * length equals the mode count plus MARKETS.
     */
    private static final String[] ACCESSIBILITIES = {"SOV","HOV","WALKTRAN","WALK","AUSUF0","AUSUF1","ALL"};
    private static final int MARKETS = 3;
    public static final int ACCESSIBILITIES_SOV = 0;
    public static final int ACCESSIBILITIES_HOV = 1;
    public static final int ACCESSIBILITIES_WALKTRAN = 2;
    public static final int ACCESSIBILITIES_WALK = 3;

    private static final String PROPERTIES_UEC_PATH     = "uec.path";

    private HashMap<String,String> propertyMap;
    private TazDataManager tazManager;
    private UtilityExpressionCalculator[] accessibilitiesUEC;
    private AccessibilitiesDMU dmu;
    private String[] purposes;
    private DestinationChoiceSizeTerms sizeTerms;
    private double[][] loggedSizeTerms;


    private static Logger logger = Logger.getLogger("universityModel");

    private int traceTaz;

    public Accessibilities(HashMap<String,String> propertyMap) {
        this.propertyMap = propertyMap;
        
        tazManager = TazDataManager.getInstance(propertyMap);
    }
    
    /**
     * The last calculator combines modes into markets and is not a mode itself, so it is left out
     * of the count.
     */
    public int getNumberOfModes() {
        return accessibilitiesUEC.length-1;
    }

    public int getNumberOfMarkets() {
        return MARKETS;
    }
    
    /**
     * The alternatives of the market calculator stand one for one with the modes, since its
     * utilities are paired by index with the mode logsums.
     */
    public String[] getModeNames() {
        return accessibilitiesUEC[accessibilitiesUEC.length-1].getAlternativeNames();
    }

    /**
     * Must be called before any calculation method. A missing data page or trace zone property
     * makes the Integer constructor throw.
     */
    public void setup() {

        String uecPath = propertyMap.get(PROPERTIES_UEC_PATH );
        String uecFileName = uecPath + propertyMap.get( PROPERTIES_ACCESSIBILITIES_UEC_FILE );
        int dataPage = new Integer( propertyMap.get( PROPERTIES_ACCESSIBILITIES_DATA_SHEET ) );
        int[] modelPages = PropertyMap.getIntegerArrayFromPropertyMap( propertyMap, PROPERTIES_ACCESSIBILITIES_MODEL_SHEETS );

        dmu = new AccessibilitiesDMU();
        
        accessibilitiesUEC = new UtilityExpressionCalculator[MODEL_PAGES.length];
        // Calculators are built in the order of the configured model pages, so that order must
        // match MODEL_PAGES.
        for (int i=0;i<modelPages.length;i++) {
            accessibilitiesUEC[i] = new UtilityExpressionCalculator(new File( uecFileName ),modelPages[i],dataPage,propertyMap, dmu);
        }
        
        purposes = PropertyMap.getStringArrayFromPropertyMap(propertyMap,PROPERTIES_ACCESSIBILITIES_PURPOSES);
        sizeTerms = DestinationChoiceSizeTerms.getInstance( propertyMap );
        // Rows are indexed by purpose in the same order as purposes, and columns by internal zone
        // element plus one.
        loggedSizeTerms = sizeTerms.getLoggedSizeTerms(purposes);

        traceTaz = new Integer(propertyMap.get(PROPERTIES_ACCESSIBILITIES_TRACETAZ));
    }
    
    /**
     * Fills one entry per mode and returns the same array passed in. The array needs at least
     * getNumberOfModes() entries.
     */
    public float[] calculateModeLogsums(int originTaz, int destinationTaz, float[] modeLogsums, boolean debug) {

        for (int i=0;i<accessibilitiesUEC.length-1;i++) {
            modeLogsums[i] = calculateModeLogsum(originTaz, destinationTaz, i, debug);
        }
        
        return modeLogsums;
    }

    public float calculateModeLogsum(int originTaz, int destinationTaz, int mode, boolean debug) {

        float modeLogsum = 0;
        // The destination zone is passed in the first and third zone positions and the origin in
        // the second. The utility expressions read these positions in that order.
        dmu.setDmuIndexValues(1,destinationTaz,originTaz,destinationTaz,debug);
        double[] utilities = accessibilitiesUEC[mode].solve(dmu.getDmuIndexValues(),dmu,null);

        if (debug) {
            logger.info("Accessibility calculations for mode "+mode+" origin taz "+originTaz+" destination taz "+destinationTaz);
            accessibilitiesUEC[mode].logAnswersArray(logger,"Accessibility mode "+mode+" logsums");
        }

        // Utilities at or below -500 count as unavailable alternatives and add nothing. If nothing
        // is available the sum stays 0 and the method returns 0, not a negative marker. Example:
        // utilities {1.0, 1.0, -999} give e + e, and ln(2e) ≈ 1.69.
        double logsum = 0.0;
        for (int u=0;u<utilities.length;u++) {
            if (utilities[u] > -500.0)
                logsum += Math.exp(utilities[u]);
        }

        if (logsum > 0) {
            modeLogsum = (float) Math.log(logsum);
            if (debug) logger.info("Accessibility mode "+mode+" logsum "+modeLogsum);
        }

        return modeLogsum;
    }

    /**
     * Each market logsum is the log of the summed exp(constant + mode logsum) over the modes. The
     * constant for each mode comes from solving the market calculator with that market set on the
     * DMU. utilities[u] and modeLogsums[u] are paired by index, so the calculator must not return
     * more alternatives than there are modes.
     */
    public float[] calculateMarketLogsums(int originTaz, int destinationTaz, float[] modeLogsums, float[] marketLogsums, boolean debug) {

        dmu.setDmuIndexValues(1, destinationTaz, originTaz, destinationTaz, debug);

        for (int market=0;market<MARKETS;market++) {

            dmu.setMarket(market);
            double[] utilities = accessibilitiesUEC[MODEL_PAGES.length-1].solve(dmu.getDmuIndexValues(),dmu,null);
            double logsum = 0.0;
            if (debug) {
                logger.info("Accessibility market logsums for origin taz " + originTaz + " destination taz " + destinationTaz + " market " + market);
                accessibilitiesUEC[MODEL_PAGES.length-1].logAnswersArray(logger, "Accessibility market " + market + " logsums");
                logger.info("Calculating accessibility logsum across all modes for market " + market + " using the following data:");
                for (int i=0;i<modeLogsums.length;i++) {
                    logger.info("    Mode " + i +" logsum: "+modeLogsums[i]+" constant: "+utilities[i]);
                }
            }
            for (int u=0;u<utilities.length;u++) {
                if ((utilities[u] > -500.0) &&
                (modeLogsums[u] > -500.0F))
                    logsum += Math.exp(utilities[u]+modeLogsums[u]);
            }

            // When no mode is usable for a market, that entry is left untouched, so the caller
            // pre-fills a marker value. Example: constants {0, 0} with mode logsums {1, 2} give
            // ln(e + e²) ≈ 2.31.
            if (logsum > 0) {
                logsum = Math.log(logsum);
                marketLogsums[market] = (float) logsum;
                if (debug) logger.info("Market " + market + " logsum " + marketLogsums[market]);
            }
        }
        
        return marketLogsums;
    }

    public float[][] calculateAccessibilitiesForOrigin(int originTaz, boolean debug) {

        int[] tazs = tazManager.getTazs();
        float[] modeLogsums = new float[MODEL_PAGES.length - 1];
        float[] marketLogsums = new float[MARKETS];

        // Each purpose row holds the four mode columns followed by the three market columns,
        // matching ACCESSIBILITIES by position.
        float[][] accessibilities = new float[purposes.length][modeLogsums.length + marketLogsums.length];

        if (debug) {
            String header = new String("DestinationTAZ");
            for (int i=0;i<ACCESSIBILITIES.length;i++) {
                header += ","+ACCESSIBILITIES[i];
            }
            for (int p=0;p<accessibilities.length;p++) {
                header += ",Size_" + purposes[p];
                for (int m=0;m<accessibilities[p].length;m++) {
                    header += ","+purposes[p]+"_"+ACCESSIBILITIES[m];
                }
            }

            logger.info("");
            logger.info("******************");
            logger.info("");
            logger.info("Accessibilities debug for origin TAZ "+originTaz);
            logger.info("");
            logger.info(header);
        }

        for (int destinationTaz : tazs) {

            // The -999 fill matters for the market entries, which are written only when some mode
            // is usable. Without the fill, a previous destination's value would carry over.
            Arrays.fill(modeLogsums,-999);
            Arrays.fill(marketLogsums,-999);

            modeLogsums = calculateModeLogsums(originTaz, destinationTaz, modeLogsums, debug);
            marketLogsums = calculateMarketLogsums(originTaz, destinationTaz, modeLogsums, marketLogsums, debug);
            
            for (int p=0;p<purposes.length;p++) {
                int element = tazManager.getInternalElementNumber(destinationTaz);
                // The size term is already a log, so adding it to a logsum multiplies the
                // exponentiated utility by the size. A logged size of zero or below skips the
                // destination for that purpose.
                double size = loggedSizeTerms[p][element+1];
                    
                if (size <= 0)
                    continue;
                
                // Only logsums above -50 contribute, so the -999 markers are excluded. Example:
                // mode logsum 1.0 with logged size 2.0 adds exp(3) ≈ 20.09 to the sum.
                for (int m=0;m<modeLogsums.length;m++) {
                    if (modeLogsums[m] > -50)
                        accessibilities[p][m] += Math.exp(modeLogsums[m]+size);
                }

                // m walks the market columns after the mode columns, while i indexes marketLogsums
                // from 0.
                for (int m=modeLogsums.length, i=0;m<accessibilities[p].length;m++,i++) {
                    if (marketLogsums[i] > -50)
                        accessibilities[p][m] += Math.exp(marketLogsums[i]+size);
                }
            }

            if (debug) {
                String row = new Integer(destinationTaz).toString();
                int element = tazManager.getInternalElementNumber(destinationTaz);
                for (int i=0;i<modeLogsums.length;i++) {
                    row += ","+String.format("%9.2f",modeLogsums[i]);
                }
                for (int i=0;i<marketLogsums.length;i++) {
                    row += ","+String.format("%9.2f",marketLogsums[i]);
                }
                for (int p=0;p<purposes.length;p++) {
                    row += ","+String.format("%9.2f",loggedSizeTerms[p][element+1]);
                    for (int m=0;m<accessibilities[p].length;m++) {
                        row += ","+String.format("%9.2f",accessibilities[p][m]);
                    }
                }
                logger.info(row);
            }
        }

        // Sums that stayed 0 because no destination contributed are left at 0 instead of being
        // logged.
        for (int p=0;p<accessibilities.length;p++) {
            for (int m=0;m<accessibilities[p].length;m++) {
                if (accessibilities[p][m] > 0)
                    accessibilities[p][m] = (float) Math.log(accessibilities[p][m]);
            }
        }

        if (debug) {
            // Blank fields line this total row up under the per-destination columns in the trace
            // output.
            String row = new String("Logsums");
            for (int i=0;i<ACCESSIBILITIES.length;i++) {
                row += ",";
            }
            for (int p=0;p<purposes.length;p++) {
                row += ",";
                for (int m=0;m<accessibilities[p].length;m++) {
                    row += ","+String.format("%9.2f",accessibilities[p][m]);
                }
            }

            logger.info(row);
            logger.info("");
            logger.info("******************");
            logger.info("");
        }

        return accessibilities;
    }

    
    /**
     * The output has a TAZ column plus one zero-filled column for each purpose and accessibility
     * pair. Values are written by TAZ number through the index built on the TAZ column. Only the
     * origin equal to traceTaz produces debug output.
     */
    public TableDataSet calculateAccessibilities() {

        int[] tazs = tazManager.getTazs();
        TableDataSet accessibilitiesTable = new TableDataSet();
        accessibilitiesTable.appendColumn(tazs,"TAZ");

        for (int p=0;p<purposes.length;p++) {
            for (int m=0;m<ACCESSIBILITIES.length;m++) {
                String colName = purposes[p]+"_"+ACCESSIBILITIES[m];
                float[] col = new float[tazs.length];
                accessibilitiesTable.appendColumn(col,colName);
            }
        }
        int tazCol = accessibilitiesTable.checkColumnPosition("TAZ");
        accessibilitiesTable.buildIndex(tazCol);

        for (int originTaz : tazs) {

            boolean debug = false;
            if (originTaz == traceTaz)
                debug = true;

            // calculate the accessibilities for this origin over all destination tazs
            float[][] accessibilities = calculateAccessibilitiesForOrigin(originTaz,debug);

            // populate a row in the output accessibility table
            for (int p=0;p<accessibilities.length;p++) {
                for (int m=0;m<accessibilities[p].length;m++) {
                    String colName = purposes[p]+"_"+ACCESSIBILITIES[m];
                    accessibilitiesTable.setIndexedValueAt(originTaz, colName, accessibilities[p][m]);
                }
            }
        }

        return accessibilitiesTable;
    }

    public void writeTable(TableDataSet accessibilities) {

        // A null table is only logged here, and the write is still attempted.
        if (accessibilities == null) {
            logger.fatal("Error: trying to write null accessibilities table");
        }

        String accFileName = propertyMap.get( PROPERTIES_ACCESSIBILITIES_FILE );
        logger.info( "Writing accessibilities table to " + accFileName );
        CSVFileWriter csv = new CSVFileWriter();
        try {
            csv.writeFile(accessibilities,new File(accFileName));
        } catch (IOException e) {
            logger.error("Error trying to write land use accessiblities data file "+accFileName);
            throw new RuntimeException(e);
        }
        logger.info( "Completed writing accessibilities table to " + accFileName );
    }
    
    /**
     * args[0] is the properties base name, loaded as a resource bundle. The run is setup, then
     * calculation over all origins, then the write.
     */
    public static void main(String[] args) {

        String propertiesFile = null;
        logger.info("Create Accessibilities");

        if (args.length == 0) {
            logger.error(String.format("no properties file base name (without .properties extension) was specified as an argument."));
            return;
        }
        else propertiesFile = args[0];

        HashMap<String,String> pMap = ResourceUtil.getResourceBundleAsHashMap(propertiesFile);
        Accessibilities acc = new Accessibilities(pMap);
        acc.setup();
        TableDataSet accessibilities = acc.calculateAccessibilities();
        acc.writeTable(accessibilities);

    }
}
