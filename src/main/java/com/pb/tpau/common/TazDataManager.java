/*
 * Loads the zone table once per process as a singleton, from the path formed by generic.path
 * followed by taz.file. It checks that the TAZ column is strictly ascending and builds zero- and
 * one-based zone arrays. It also builds a lookup from zone number to row position and a district
 * per zone. getInstance(rbMap) must run before the no-argument getInstance.
 */
package com.pb.tpau.common;

import com.pb.common.datafile.OLD_CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.util.PropertyMap;
import com.pb.common.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class TazDataManager implements Serializable {
    private static final String DISTRICT_FIELD = "TD";
    private static final String TAZ_FIELD = "TAZ";
    protected transient Logger logger = Logger.getLogger("universityModel");
    private static TazDataManager instance;
    private TableDataSet tazData;
    private int[]        tazs;       //internal array of tazs - base zero
    private int[]        tazsOneBased; //internal array of tazs - base one
    private int          maxTaz;
    private int [] district;
    /**
     * Indexed by zone number up to maxTaz; -1 marks numbers absent from the file.
     */
    private int[] internalTaz;       //maps external TAZ to internal TAZ

    private TazDataManager(HashMap<String, String> rbMap) {
        System.out.println("I'm the TazDataManager");
        readTazs(rbMap);
    }

    private void readTazs(HashMap<String, String> rbMap) {

        // The two values are joined with nothing between them, so generic.path must end with a
        // path separator.
        String tazFile = PropertyMap.getStringValueFromPropertyMap(rbMap, "generic.path") +
                            PropertyMap.getStringValueFromPropertyMap(rbMap, "taz.file");

        logger.info("Begin reading the data in file " + tazFile);

        try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
            tazData = csvFile.readFile(new File(tazFile));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("End reading the data in file " + tazFile);

        
        tazs = new int[tazData.getRowCount()];
        tazsOneBased = new int[tazData.getRowCount()+1];

        // Starting at -1 accepts any non-negative first zone. For example, 1,5,4 fails at 4 as
        // unsorted, and 1,3,3 fails at 3 as a duplicate.
        int lastTaz = -1;
        for (int i = 1; i <= tazData.getRowCount(); i++) {
            int taz = (int) tazData.getValueAt(i, TAZ_FIELD);
            // maxTaz starts at 0, so it ends as the largest zone number, which for a sorted file
            // is the last row's zone.
            if (taz > maxTaz) maxTaz = taz;
            if (lastTaz > taz) {
                logger.error("Error: Taz file not sorted by TAZ at TAZ " + taz);
                throw new RuntimeException();
            } else if (lastTaz == taz) {
                logger.error("Error: Taz file has duplicate TAZ number " + taz);
                throw new RuntimeException();
            }
            tazs[i - 1] = taz;
            tazsOneBased[i] = taz;
            lastTaz = taz;
        }

        calculateInternalTazs();
        readDistrict(tazData);
    }

    private void calculateInternalTazs() {
        // For zones {1,3,7}, the array has length 8 with [1]=0, [3]=1, [7]=2, and -1 elsewhere.
        internalTaz = new int[maxTaz+1];
        Arrays.fill(internalTaz,-1);
        for (int i=0; i<tazs.length;i++){
            int tazNumber = tazs[i];
            internalTaz[tazNumber] = i;
        }
    }

    /**
     * A number above maxTaz or below 0 throws ArrayIndexOutOfBoundsException before the -1 check
     * runs.
     */
    public int getInternalElementNumber(int tazNumber) {
        int element = internalTaz[tazNumber];
        if (element==-1) {
            logger.fatal("Cannot find element in taz array for taz number " + tazNumber);
            throw new RuntimeException();
        }
        return element;
    }


    public void readDistrict(TableDataSet tazData) {
        // Zone numbers with no row keep district 0.
        district = new int[maxTaz+1];
        for (int row = 1; row<=tazData.getRowCount(); row++){
            int taz = (int) tazData.getValueAt(row, TAZ_FIELD);
            district[taz] = (int)tazData.getValueAt(row, DISTRICT_FIELD);
        }
    }

    /**
     * Returns the internal array itself, so changes made by callers alter what every user of the
     * instance sees.
     */
    public int[] getTazs() {
        return tazs;
    }
    
    public int[] getTazsOneBased() {
        return tazsOneBased;
    }
    
    public int getMaxTaz() {
        return maxTaz;
    }
    public int getDistrict(int taz) {
        return district[taz];
    }

    public TableDataSet getTazData() {
        return tazData;
    }

    
    /**
     * Only the first call reads rbMap; later calls return the existing instance and ignore their
     * argument.
     */
    public static TazDataManager getInstance(HashMap<String,String> rbMap) {
        
        if (instance == null){
            instance = new TazDataManager(rbMap);
            return instance;
        }
        else {
            return instance;
        }
    }
    /**
     * 
     * return the instance of this class if has already been instantiated
     * 
     * used in lieu of getInstance(HashMap<String,String> hm)
     * to avoid continually passing HashMap
     * 
     * @throws RuntimeException
     */
    public static TazDataManager getInstance() throws RuntimeException {
        if (instance == null){
            throw new RuntimeException("Must instantiate TazDataManager with the getInstance(rbMap) method first");
        }
        return instance;
    }
    
    public static void main(String[] args) {
        
        // args[0] is a properties file path; the call only builds and loads the instance.
        ResourceBundle rb = ResourceUtil.getPropertyBundle(new File(args[0]));
        getInstance(ResourceUtil.changeResourceBundleIntoHashMap(rb));
    }
}
