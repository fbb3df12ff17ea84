/*
 * Computes the natural log of each destination-choice size term for every zone and size
 * alternative, using a utility expression calculator read from a spreadsheet named in the property
 * map. One instance is created through getInstance, whose constructor runs calculateSizeTerms to
 * fill an alternative-by-zone table and a name-to-alternative map. Callers then read rows of that
 * table either by alternative name or by purpose and segment, matched to alternative names of the
 * form purpose or purpose_segment.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.newmodel.UtilityExpressionCalculator;
import com.pb.tpau.common.Purposes;
import com.pb.tpau.common.TazDataManager;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DestinationChoiceSizeTerms {

    private static final String PROPERTIES_DC_SIZE_SHEET = "UniversityDestinationChoiceSizeTerms.sizePage";
    private static final String PROPERTIES_DC_SIZE_FILE = "UniversityDestinationChoiceSizeTerms.file";
    private static final String PROPERTIES_DC_SIZE_DATA_SHEET = "UniversityDestinationChoiceSizeTerms.dataPage";
    private static final String PROPERTIES_UEC_PATH = "uec.path";

    private HashMap<String, String> propertyMap;
    private transient Logger logger = Logger.getLogger("universityModel");
    private TazDataManager tazManager;
    private UtilityExpressionCalculator sizeTermUEC;
    private TourDestinationChoiceDMU dcDmu;
    /**
     * Alternative names from the size-term UEC, in alternative order; their positions are the row
     * indices of sizeTerms.
     */
    String[] alternativeNames;
    /**
     * Maps each alternative name, case-sensitively, to its row in sizeTerms.
     */
    HashMap<String,Integer> purposeMap;
    /**
     * Logged size terms indexed [alternative][zone position], where zone position is 1 plus the
     * TAZ's position in tazManager.getTazs(), not the TAZ number itself.
     */
    private double[][] sizeTerms;
    private static DestinationChoiceSizeTerms instance;

    private int[][] sizeTermIndex;

    /**
     * Later calls return the first instance and ignore their rbMap argument.
     */
    public static DestinationChoiceSizeTerms getInstance(HashMap<String, String> rbMap) {
        if (instance == null) {
            instance = new DestinationChoiceSizeTerms(rbMap);
            return instance;
        } else
            return instance;
    }

    private DestinationChoiceSizeTerms(HashMap<String, String> rbMap) {

        propertyMap = rbMap;
        if (sizeTerms == null) {
            calculateSizeTerms();
        }
    }

    public void calculateSizeTerms() {

        logger.info("Calculating Destination Choice Model Size Terms");
        
        String uecPath = propertyMap.get(PROPERTIES_UEC_PATH);
        IndexValues iv = new IndexValues();
        String sizeTermFileName;
        int sizePage;
        int dataPage;


        dcDmu = new TourDestinationChoiceDMU();

        // The UEC path is joined to the file name by plain concatenation, so the path must end
        // with a separator or the name begin with one.
        sizeTermFileName = uecPath + propertyMap.get(PROPERTIES_DC_SIZE_FILE);
        sizePage = new Integer(propertyMap.get(PROPERTIES_DC_SIZE_SHEET));
        dataPage = new Integer(propertyMap.get(PROPERTIES_DC_SIZE_DATA_SHEET));
        sizeTermUEC = new UtilityExpressionCalculator(new File(sizeTermFileName), sizePage, dataPage,
                propertyMap, dcDmu);

        alternativeNames = sizeTermUEC.getAlternativeNames();

        purposeMap = new HashMap<String, Integer>();
        for (int i = 0; i < alternativeNames.length; i++) {
            purposeMap.put(alternativeNames[i], i);
        }

        tazManager = TazDataManager.getInstance(propertyMap);
        int[] tazs = tazManager.getTazs();

        // column 0 is unused; zone columns start at 1
        sizeTerms = new double[alternativeNames.length][tazs.length+1];

        double[] utilities;
        // j is the column for the current zone: the first TAZ fills column 1, the second column 2,
        // and so on.
        int j=0;
        for (int taz : tazs) {
            j = j+1;
            iv.setZoneIndex(taz);
            // utilities[i] is the raw size of alternative i in this zone, in the same order as
            // alternativeNames.
            utilities = sizeTermUEC.solve(iv, dcDmu, null);
            for (int i = 0; i < utilities.length; i++) {
                // Only positive sizes are logged, so a size of 20 stores ln 20 ≈ 3.00, while a
                // zero or negative size leaves the entry at 0.
                if(utilities[i]>0)
                    sizeTerms[i][j] = Math.log(utilities[i]);
            }
        }

        logger.info("Finished Calculating Destination Choice Model Size Terms");

    }

    /**
     * Builds a [purpose][segment] table of alternative indices. A name like work_2 at position 5
     * sets [p][2] = 5 when purpose p is WORK, matched case-insensitively; a name with no
     * underscore fills segment 0. A segment number at or above segments[p] throws, a non-numeric
     * suffix throws NumberFormatException, and unmatched cells stay 0, pointing at alternative 0.
     */
    private int[][] calculatePurposeSegmentIndex(Purposes modelPurposes, int[] segments) {

        // Destination Choice by itself does not model segments within purposes, but rather the
        // UEC takes as input a single segment value.  We need
        // to translate from a purpose + segment to index value.
        int[][] sizeTermIndex = new int[modelPurposes.getNumberOfPurposes()][];

        for ( int i=0; i < sizeTermIndex.length; i++) {
            sizeTermIndex[i] = new int[segments[i]];
        }


        String[] purposes = modelPurposes.getPurposeArray();

        for (int p=0; p < purposes.length; p++) {
            String modelPurpose = purposes[p];
            if (modelPurpose!=null) {
                for (int a=0; a < alternativeNames.length; a++) {
                    String altName = alternativeNames[a];
                    if (altName.contains("_")) {   // this alternative has purpose  and segment in name
                        int index_ = altName.indexOf("_");
                        String purp = altName.substring(0,index_);
                        if (purp.compareToIgnoreCase(modelPurpose)==0) {   // its a match!
                            int segment = new Integer(altName.substring(index_+1, altName.length()));
                            sizeTermIndex[p][segment] = a;
                        }
                    } else { // this alternative has NO segment in name
                        if (altName.compareToIgnoreCase(modelPurpose)==0) {   // its a match!
                            sizeTermIndex[p][0] = a;
                        }
                    }
                }
            }
        }

        return sizeTermIndex;
    }

    /**
     * Stores the purpose-segment index in sizeTermIndex, then returns rows taken from sizeTerms;
     * they are the same arrays, so changing one changes sizeTerms.
     */
    public double[][][] getLoggedSizeTermsByPurposeAndSegment(Purposes modelPurposes, int[] segments) {

        sizeTermIndex = calculatePurposeSegmentIndex(modelPurposes, segments);

        double[][][] purposeSegmentSizeTerms = new double[modelPurposes.getNumberOfPurposes()][][];

        for ( int p=0; p < purposeSegmentSizeTerms.length; p++) {
             purposeSegmentSizeTerms[p]=new double[segments[p]][];
             for  (int s=0; s < purposeSegmentSizeTerms[p].length; s++) {
                     int alternative = sizeTermIndex[p][s];
                      purposeSegmentSizeTerms[p][s] = sizeTerms[alternative];
             }
        }
        return purposeSegmentSizeTerms;

    }

    /**
     * Returns the internal table itself, indexed [alternative][zone position].
     */
    public double[][] getLoggedSizeTerms() {

        return sizeTerms;
    }


    /**
     * Looks each name up by exact, case-sensitive match; a name that is not an alternative gives
     * null, and unboxing it throws NullPointerException. The returned rows are shared with
     * sizeTerms.
     */
    public double[][] getLoggedSizeTerms(String[] purposes) {

        // the purposes must match the utility alternative names!

        double[][] terms = new double[purposes.length][];
        for (int i=0;i<purposes.length;i++){
            int alt = purposeMap.get(purposes[i]);
            terms[i] = sizeTerms[alt];
        }
        return terms;
    }

    
    public static void main(String[] args) {

    }
}
