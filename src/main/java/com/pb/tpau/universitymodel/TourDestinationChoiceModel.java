/*
 * Samples candidate destination TAZs for a university-model tour and then chooses one of them with
 * a full destination choice model. The constructor reads settings, and setup builds one SOA and
 * one full ChoiceModelApplication per model page, sizes the per-sample arrays, loads logged size
 * terms and fills cumulative origin-to-destination probability matrices per purpose and segment.
 * chooseDestination then runs chooseSample, which draws sampleSize TAZs from the origin's row, and
 * calculateLogsumsForSample, which asks the tour mode choice model for a logsum per sampled TAZ.
 * Finally it loads the sample into the shared dcDmu and draws from the full model. One DMU object
 * and one set of sample arrays are reused and overwritten for every tour, so calls must not
 * interleave, and setup must run before setShadowPrices or chooseDestination.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.matrix.Matrix;
import com.pb.common.newmodel.ChoiceModelApplication;
import com.pb.common.newmodel.UtilityExpressionCalculator;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.Purposes;
import com.pb.tpau.common.TazDataManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class TourDestinationChoiceModel {

    private static final String PROPERTIES_FIRST_PURPOSE_NUMBER      = "firstPurposeNumber";
    private static final String PROPERTIES_UEC_PATH                  = "uec.path";
    private static final String PROPERTIES_MODEL_PURPOSES            = "UniversityTourDestinationChoiceModel.purposes";
    private static final String PROPERTIES_MODEL_SEGMENTS            = "UniversityTourDestinationChoiceModel.segments";
    private static final String PROPERTIES_DC_SOA_FILE               = "UniversityTourDestinationChoiceModel.SOA.UEC.file";
    private static final String PROPERTIES_DC_FULL_FILE              = "UniversityTourDestinationChoiceModel.UEC.file";
    private static final String PROPERTIES_DC_SOA_DATA_SHEET         = "UniversityTourDestinationChoiceModel.SOA.dataPage";
    private static final String PROPERTIES_DC_FULL_DATA_SHEET        = "UniversityTourDestinationChoiceModel.dataPage";
    private static final String PROPERTIES_UEC_DC_SOA_MODEL_SHEETS   = "UniversityTourDestinationChoiceModel.SOA.modelPages";
    private static final String PROPERTIES_UEC_DC_FULL_MODEL_SHEETS  = "UniversityTourDestinationChoiceModel.modelPages";
    private static final String PROPERTIES_MODEL_OFFSET              = "UniversityTourDestinationChoiceModel.RNG.offset";
    private static final String PROPERTIES_UNIVERSITY_TAZ            = "University.referenceTaz";
    private static final String PROPERTIES_DEBUG_TAZ                 = "UniversityTourDestinationChoiceModel.debug.originTaz";

    /**
     * Logged size terms by purpose and segment, with the innermost index one past a TAZ's internal
     * element number.
     */
    private double[][][] tazSizeTerms;
    /**
     * Size terms of the sampled TAZs, indexed by purpose, segment and sample number, with samples
     * starting at 1.
     */
    private double[][][] sampleSizeTerms;
    /**
     * Shadow prices by purpose and segment, indexed directly by TAZ number up to the highest TAZ;
     * the inner arrays are created in setup.
     */
    private float[][][] tazShadowPrices;
    private float[][][] sampleShadowPrices;
    /**
     * Per-sample arrays, overwritten on each chooseSample call and indexed 1 to sampleSize, with
     * slot 0 unused.
     */
    private int[] sampleTazs;
    private double[] sampleCorrectionFactors;
    private double[] sampleLogsums;
    private int[] sampleDistricts;
    private int universityTaz;
    private int debugTaz;
    /**
     * Cumulative probabilities per purpose and segment, with rows and columns addressed by TAZ
     * number.
     */
    private Matrix[][] tazProbabilities;
    private TableDataSet shadowPrices;
    private Purposes purposes;
    private int internalPurposes;
    private int[] segments;
    /**
     * Number of times each TAZ was drawn into the current tour's sample; cleared at the start of
     * every sample.
     */
    private HashMap<Integer,Integer>frequencyChosen;
    /**
     * For each purpose and segment, the zero-based position of the matching column among the
     * shadow price table's labels.
     */
    private int[][] purposePriceMap;
    /**
     * Model page for each purpose index, in the order listed in the properties.
     */
    private int[] soaPurposeModelMap;
    private int[] fullPurposeModelMap;
    /**
     * The distinct model pages, so a page shared by several purposes is built only once.
     */
    private HashSet <Integer>soaModelSet;
    private HashSet <Integer>fullModelSet;
    /**
     * Indexed directly by model page; slots for pages not listed stay null.
     */
    private ChoiceModelApplication[] soaModel;
    private ChoiceModelApplication[] fullModel;
    private UtilityExpressionCalculator sizeTermUEC;
    private TourDestinationChoiceDMU dcDmu;
    private TourModeChoiceModel tourModeChoiceModel;
    private HashMap<String,String> propertyMap;
    private transient Logger logger = Logger.getLogger( "universityModel" );
    private TazDataManager tazManager;
    private int sampleSize;
    /**
     * Replaced in the constructor by the configured offset.
     */
    private long randomOffset = 110001;
    private MersenneTwister random;

    /**
     * The outer shadow price array is sized here from the purpose count, while its inner arrays
     * wait for setup, which knows the highest TAZ.
     */
    public TourDestinationChoiceModel( HashMap<String,String> propertyMap, DmuFactoryIf dmuFactory ) {
        this.propertyMap = propertyMap;
        int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap ( propertyMap,PROPERTIES_FIRST_PURPOSE_NUMBER );
        purposes = new Purposes ( propertyMap, PROPERTIES_MODEL_PURPOSES, firstPurposeNumber );
        segments = PropertyMap.getIntegerArrayFromPropertyMap( propertyMap, PROPERTIES_MODEL_SEGMENTS );
        dcDmu = dmuFactory.getTourDestinationChoiceDMU();
        randomOffset = PropertyMap.getLongValueFromPropertyMap ( propertyMap, PROPERTIES_MODEL_OFFSET );
        tazShadowPrices = new float[purposes.getNumberOfPurposes()][][];
        universityTaz = PropertyMap.getIntegerValueFromPropertyMap ( propertyMap, PROPERTIES_UNIVERSITY_TAZ );
        debugTaz = PropertyMap.getIntegerValueFromPropertyMap ( propertyMap, PROPERTIES_DEBUG_TAZ );
        // Created unseeded; chooseSample reseeds it from each tour so draws repeat for the same
        // tour.
        random = new MersenneTwister();
    }

    /**
     * Every application built here shares dcDmu, so values set on it for one model are visible to
     * the others.
     */
    public void setup() {
        logger.info ( String.format( "Setting up destination choice models." ) );
        internalPurposes = purposes.getNumberOfPurposes();
        String path = propertyMap.get( PROPERTIES_UEC_PATH );
        String dcSoaFileName = path + propertyMap.get ( PROPERTIES_DC_SOA_FILE );
        int dataPage = new Integer( propertyMap.get ( PROPERTIES_DC_SOA_DATA_SHEET ) );
        String modelPages = propertyMap.get ( PROPERTIES_UEC_DC_SOA_MODEL_SHEETS );
        soaPurposeModelMap = mapModelsToPurposes ( modelPages );
        soaModelSet = getPurposeHashSet ( modelPages );
        int maxPage = getMaxPage ( soaModelSet );
        // Pages are used as array indexes, so the array runs to the highest page; for example
        // pages "1,2,1" give the map [1,2,1], the set {1,2} and an array of length 3 with slot 0
        // null.
        soaModel = new ChoiceModelApplication[maxPage + 1];
        for( Integer modelPage : soaModelSet ) {
            logger.info ( "Setting up soa destination choice model for purpose number " + modelPage );
            soaModel[modelPage] = new ChoiceModelApplication ( dcSoaFileName, modelPage, dataPage, propertyMap, dcDmu );
            soaModel[modelPage].setLogger( logger );
            soaModel[modelPage].setDebugLogger( logger );
        }
        String dcFullFileName = path + propertyMap.get( PROPERTIES_DC_FULL_FILE );
        dataPage = new Integer( propertyMap.get ( PROPERTIES_DC_FULL_DATA_SHEET ) );
        modelPages = propertyMap.get ( PROPERTIES_UEC_DC_FULL_MODEL_SHEETS );
        fullPurposeModelMap = mapModelsToPurposes ( modelPages );
        fullModelSet = getPurposeHashSet ( modelPages );
        maxPage = getMaxPage ( fullModelSet );
        fullModel = new ChoiceModelApplication[maxPage + 1];
        for( Integer modelPage : fullModelSet ) {
            logger.info ( "Setting up full destination choice model for purpose number " + modelPage );
            fullModel[modelPage] = new ChoiceModelApplication ( dcFullFileName, modelPage, dataPage, propertyMap, dcDmu );
            fullModel[modelPage].setLogger( logger );
            fullModel[modelPage].setDebugLogger( logger );
        }
        frequencyChosen = new HashMap<Integer, Integer>();
        // The sample size is the number of alternatives in full model page 1. Every per-sample
        // array is sized sampleSize+1 so that samples can be indexed from 1.
        sampleSize = fullModel[1].getNumberOfAlternatives();
        sampleTazs = new int[sampleSize+1];
        sampleCorrectionFactors = new double[sampleSize+1];
        sampleLogsums = new double[sampleSize+1];
        sampleDistricts = new int[sampleSize+1];
        DestinationChoiceSizeTerms sizeTerms = DestinationChoiceSizeTerms.getInstance( propertyMap );
        tazSizeTerms = sizeTerms.getLoggedSizeTermsByPurposeAndSegment( purposes, segments );
        sampleSizeTerms = new double[purposes.getNumberOfPurposes()][][];
        // Each purpose takes its segment count from the same position in segments, so that list
        // needs at least one entry per purpose.
        for( int p=0;p<sampleSizeTerms.length;p++) {
            int numberOfSegments = segments[p];
            sampleSizeTerms[p] = new double[numberOfSegments][];
            for( int s=0; s<sampleSizeTerms[p].length; s++ ) {
                sampleSizeTerms[p][s] = new double[ sampleSize+1 ];
            }
        }
        tazManager = TazDataManager.getInstance( propertyMap );
        int maxTaz = tazManager.getMaxTaz();
        for( int p=0; p<tazShadowPrices.length;p++ ) {
            tazShadowPrices[p] = new float[ segments[p] ][];
            for( int s=0; s<tazShadowPrices[p].length;s++ ) {
                tazShadowPrices[p][s] = new float[maxTaz+1];
            }
        }
        sampleShadowPrices = new float[purposes.getNumberOfPurposes()][][];
        for( int p=0; p<sampleShadowPrices.length; p++ ) {
            sampleShadowPrices[p] = new float[segments[p]][];
            for( int s=0;s<sampleShadowPrices[p].length;s++ ) {
                sampleShadowPrices[p][s] = new float[sampleSize+1];
            }
        }
        // Probabilities built here see the fresh all-zero shadow prices; loading prices later does
        // not change them until this method runs again.
        calculateTazProbabilities();
    }

    /**
     * List position becomes the purpose index, so "1,1,2" maps purposes 0 and 1 to page 1 and
     * purpose 2 to page 2; a token with spaces, such as " 2", makes Integer.valueOf throw.
     */
    private int[] mapModelsToPurposes( String modelPages ) {
        StringTokenizer st = new StringTokenizer( modelPages, "," );
        int purpose = 0;
        int[] purposeModelMap = new int[ st.countTokens() ];
        while( st.hasMoreTokens() ) {
            int page = Integer.valueOf( st.nextToken() );
            purposeModelMap[purpose] = page;
            purpose++;
        }
        return purposeModelMap;
    }

    private HashSet <Integer>getPurposeHashSet( String modelPages ) {
        StringTokenizer st = new StringTokenizer( modelPages,"," );
        HashSet <Integer>modelSet = new HashSet<Integer>();
        while( st.hasMoreTokens() ) {
            int page = Integer.valueOf( st.nextToken() );
            modelSet.add( page );
        }
        return modelSet;
    }

    /**
     * Returns 0 for an empty set, which yields a one-slot model array.
     */
    private int getMaxPage( HashSet<Integer> modelSet ) {
        int maxPage = 0;
        for( int p : modelSet ) {
            if( p > maxPage ) {
                maxPage = p;
            }
        }
        return maxPage;
    }

    /**
     * A label "Name_k" matches segment k of the purpose whose name equals the text before the
     * first underscore, ignoring case, and a bare "Name" matches segment 0. For purposes
     * [University, Other] and labels [TAZ, University_0, Other], University segment 0 maps to 1
     * and Other segment 0 to 2. Unmatched entries stay 0, a non-numeric suffix throws
     * NumberFormatException and a segment past the purpose's count throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[][] calculatePurposeSegmentIndex( Purposes modelPurposes, int[] segments, String[] alternativeNames ) {
        int[][] sizeTermIndex = new int[modelPurposes.getNumberOfPurposes()][];
        for( int i=0;i<sizeTermIndex.length;i++ ) {
            sizeTermIndex[i] = new int[ segments[i] ];
        }
        String[] purposes = modelPurposes.getPurposeArray();
        for( int p=0;p<purposes.length;p++ ) {
            String purpose = purposes[p];
            for( int alternative=0;alternative<alternativeNames.length;alternative++ ) {
                String altName = alternativeNames[alternative];
                if( altName.contains ( "_" ) ) {
                    int separatorIndex = altName.indexOf( "_" );
                    String purp = altName.substring( 0,separatorIndex );
                    if( purp.compareToIgnoreCase( purpose ) == 0 ) {
                        int segment = new Integer( altName.substring( separatorIndex+1, altName.length() ) );
                        sizeTermIndex[p][segment] = alternative;
                    }
                }
                else {
                    if( altName.compareToIgnoreCase( purpose ) == 0 ) {
                        sizeTermIndex[p][0] = alternative;
                    }
                }
            }
        }
        return sizeTermIndex;
    }

    /**
     * Rebuilds every matrix from the current size terms and shadow prices, so it can be rerun
     * after new shadow prices are loaded.
     */
    public void calculateTazProbabilities() {
        if( tazSizeTerms == null ) {
            logger.error ( "Error:  attemping to execute TourDestinationChoiceModel.calculateTazProbabilities() before calling calculateSizeTerms()" );
            throw new RuntimeException();
        }
        logger.info ( "Calculating TAZ Probabilities Arrays" );
        tazProbabilities = new Matrix[purposes.getNumberOfPurposes()][];
        for( int i=0;i<tazProbabilities.length;i++ ) {
            logger.info ( "  Purpose " + i + " " + purposes.getPurpose ( i ) + " has " + segments[i] + " segments" );
            tazProbabilities[i] = new Matrix[ segments[i] ];
        }
        // The TAZ count check and the alternative data come from page 1, so that page must be
        // configured.
        UtilityExpressionCalculator soaModelUEC = soaModel[1].getUEC();
        TableDataSet altData = soaModelUEC.getAlternativeData();
        int[] tazs = tazManager.getTazs();
        if( debugTaz > 0 ) {
            logger.info ( "" );
            logger.info ( "Debugging aggregate taz probabilities for origin taz " + debugTaz );
            logger.info ( "" );
        }
        if( altData.getRowCount() != tazs.length ) {
            logger.fatal ( "Error: number of alternatives in tour destination choice SOA model not consistent with TAZs in zone data" );
            throw new RuntimeException();
        }
        // Resets the DMU to TAZ-level size terms, since chooseDestination leaves the sample-level
        // ones on it.
        dcDmu.setSizeTerms( tazSizeTerms );
        for( int purpose=0;purpose<tazProbabilities.length;purpose++ ) {
            for( int segment=0;segment<segments[purpose];segment++ ) {
                // setExternalNumbersZeroBased lets rows and columns be addressed by TAZ number
                // rather than position.
                tazProbabilities[purpose][segment] = new Matrix( "Prob_Matrix", "Probability Matrix", tazs.length, tazs.length );
                tazProbabilities[purpose][segment].setExternalNumbersZeroBased( tazs );
                for( int taz=0;taz<tazs.length;taz++ ) {
                    int originTaz = tazs[taz];
                    // The origin fills every index slot, since only the origin varies across rows.
                    dcDmu.setDmuIndexValues ( originTaz, originTaz, originTaz, originTaz, true );
                    dcDmu.setPurpose( purpose );
                    dcDmu.setSegment( segment );
                    dcDmu.setShadowPrice ( tazShadowPrices );
                    int model = soaPurposeModelMap[purpose];
                    soaModel[model].computeUtilities( dcDmu, dcDmu.getDmuIndexValues() );
                    if( originTaz == debugTaz ) {
                        soaModel[model].logUECResults( logger, "Tour destination choice aggregate calculations" );
                    }
                    // Position i is taken to be tazs[i], which requires the SOA alternatives to be
                    // in the same order as the zone data TAZs.
                    double[] probabilities = soaModel[model].getCumulativeProbabilities();
                    for( int i=0;i<probabilities.length;i++ ) {
                        double cumProb = probabilities[i];
                        int destTaz = tazs[i];
                        tazProbabilities[purpose][segment].setValueAt ( originTaz, destTaz, (float)cumProb );
                    }
                }
            }
        }
        logger.info ( "Finished Calculating TAZ Probabilities Arrays" );
    }

    /**
     * Draws sampleSize destinations with replacement from the origin's cumulative row and records,
     * per sample, the TAZ, its district, its size term and a correction factor.
     */
    private void chooseSample( Household household, Person person, Tour tour ) {
        frequencyChosen.clear();
        if( household.getDebugChoiceModels() ) {
            logger.info ( "" );
            logger.info ( "Choosing tour destination choice sample TAZs for household " + household.getId() + " person " + person.getId() + " tour " + tour.getId() );
            logger.info ( "" );
        }
        // University workers are sampled under the "University" purpose, while segment and seed
        // still come from the tour's own purpose.
        int purpose = 0;
        if( person.isMajorUniversityWorker() ) {
            purpose = purposes.getPurposeNumber( "University" );
        }
        else {
            purpose = tour.getPurpose();
        }
        int originTaz = tour.getOriginTaz();
        int segment = getSizeTermSegment( person, tour.getPurpose() );
        // The seed depends only on the tour and its purpose; for a tour seed of 1000, an offset of
        // 110001 and purpose 2 it is 1000+110001+567+76 = 111644.
        long seed = tour.getSeed() + randomOffset + 567L + 38*tour.getPurpose();
        random.setSeed( seed );
        for( int sample=1;sample<=sampleSize;sample++ ) {
            Matrix tazCumProb = tazProbabilities [purpose][segment];
            double altProb = 0;
            double rn = random.nextDouble();
            int destinationTaz = -1;
            // The last column's value normally equals the row total, close to 1, so the fallback
            // test below fires at the last column at latest and every sample gets a TAZ.
            float lastCumProb = tazCumProb.getValueAt ( originTaz, tazCumProb.getExternalColumnNumber ( tazCumProb.getColumnCount()-1 ) );
            for( int i=0;i<tazCumProb.getColumnCount();i++ ) {
                destinationTaz = tazCumProb.getExternalColumnNumber ( i );
                // The row holds cumulative probabilities, so the first destination whose value
                // exceeds the random number is the one drawn. If no value exceeds it (rounding in
                // the float cast), the first destination that reaches the row's last value is.
                if( tazCumProb.getValueAt ( originTaz, destinationTaz ) > rn || tazCumProb.getValueAt ( originTaz, destinationTaz ) >= lastCumProb ) {
                    // The destination's own probability is its cumulative value minus the previous
                    // one; with a row of 0.2, 0.5, 1.0 and rn 0.35, the second TAZ is drawn with
                    // 0.3.
                    if( i != 0 ) {
                        altProb = tazCumProb.getValueAt ( originTaz, destinationTaz ) - tazCumProb.getValueAt ( originTaz, tazCumProb.getExternalColumnNumber( i-1 ) );
                    }
                    else {
                        altProb = tazCumProb.getValueAt ( originTaz, destinationTaz );
                    }
                    sampleTazs[sample] = destinationTaz;
                    int destinationDistrict = tazManager.getDistrict( destinationTaz );
                    sampleDistricts[sample] = destinationDistrict;
                    sampleCorrectionFactors[sample] = altProb;
                    // Repeat draws of the same TAZ are counted so the correction factor can
                    // account for them.
                    if( !frequencyChosen.containsKey( destinationTaz ) ) {
                        frequencyChosen.put( destinationTaz,1 );
                    }
                    else {
                        int freq = frequencyChosen.get ( destinationTaz );
                        frequencyChosen.put( destinationTaz, freq+1 );
                    }
                    int element = tazManager.getInternalElementNumber( destinationTaz );
                    // The logged size terms are indexed one past the TAZ's internal element
                    // number. Slot 0 of the sample arrays is never filled, because samples run
                    // from 1 to sampleSize.
                    sampleSizeTerms[purpose][segment][sample] = tazSizeTerms[purpose][segment][element+1];
                    if( household.getDebugChoiceModels() ) {
                        logger.info ( "Chose TAZ " + destinationTaz + " for sample " + sample + " with random number " + rn );
                    }
                    break;
                }
            }
        }
        // Correction is ln(frequency / probability); a TAZ drawn twice with probability 0.3 gets
        // ln(6.667), about 1.897. Each sampled TAZ is in frequencyChosen, so the lookup never
        // returns null.
        for( int sample=1;sample<=sampleSize;sample++ ) {
            int taz = sampleTazs[sample];
            int freq = frequencyChosen.get( taz );
            sampleCorrectionFactors[sample] = (float) Math.log( freq/sampleCorrectionFactors[sample] );
        }
    }

    /**
     * Each sample sets the tour's destination in turn before the logsum call, so the tour is left
     * pointing at the last sampled TAZ; TAZs of 0 or less get a logsum of 0.
     */
    private void calculateLogsumsForSample( Household household, Person person, Tour tour ) {
        for( int sample=1;sample<=sampleSize;sample++ ) {
            if( sampleTazs[sample] > 0 ) {
                tour.setDestinationTaz( sampleTazs[sample] );
                double logsum = tourModeChoiceModel.getLogsum( household, person, tour, logger, "Sample logsum " + sample, "tour " + tour.getId() + " dest " + sampleTazs[sample] );
                sampleLogsums[sample] = logsum;
            }
            else {
                sampleLogsums[sample] = 0.0;
            }
        }
    }

    /**
     * The order is required: the sample fills the arrays that the logsums and the full model read,
     * and the full model reads the logsums.
     */
    public void chooseDestination( Household household, Person person, Tour tour ) {
        chooseSample ( household, person, tour );
        calculateLogsumsForSample ( household, person, tour );
        int purpose = 0;
        if( person.isMajorUniversityWorker() ) {
            purpose = purposes.getPurposeNumber( "University" );
        }
        else {
            purpose = tour.getPurpose();
        }
        int modelPage = fullPurposeModelMap[purpose];
        dcDmu.setPurpose( purpose );
        int segment = getSizeTermSegment( person, tour.getPurpose() );
        // Shadow prices are filled for the tour's own purpose slot, even when the DMU purpose was
        // switched to "University" above.
        sampleShadowPrices = setSampleShadowPrices( sampleTazs, sampleShadowPrices, tour.getPurpose(), segment );
        dcDmu.setSegment ( segment );
        // Switches the DMU from TAZ size terms to sample size terms; calculateTazProbabilities
        // switches it back.
        dcDmu.setSizeTerms ( sampleSizeTerms );
        dcDmu.setCorrectionFactors ( sampleCorrectionFactors );
        dcDmu.setUniversityTaz( universityTaz );
        dcDmu.setFamilyHousehold( household.isFamily() ? 1 : 0 );
        dcDmu.setIsFemale( person.isFemale() ? 1 : 0 );
        dcDmu.setPersonAge( person.getAge() );
        dcDmu.setUniversityWorker( person.isMajorUniversityWorker() ? 1 : 0 );
        dcDmu.setSampleDistricts( sampleDistricts );
        // At this point the tour's destination is still the last sampled TAZ, left by
        // calculateLogsumsForSample.
        dcDmu.setDmuIndexValues( household.getId(), tour.getDestinationTaz(), tour.getOriginTaz(), tour.getDestinationTaz(), household.getDebugChoiceModels() );
        dcDmu.setShadowPrice( sampleShadowPrices );
        dcDmu.setTourModeLogsums( sampleLogsums );
        dcDmu.setSampleTaz( sampleTazs );
        if( household.getDebugChoiceModels() ) {
            logger.info ( "***" );
            logger.info ( "Choosing destination alternative from sample" );
            tour.logObject( logger, 100, purposes );
            fullModel[modelPage].choiceModelUtilityTraceLoggerHeading( "Tour destination model", "household " + household.getId() + " person " + person.getId() +
                                                                       " tour " + tour.getId() );
        }
        fullModel[modelPage].computeUtilities( dcDmu, dcDmu.getDmuIndexValues() );
        if( household.getDebugChoiceModels() ) {
            fullModel[modelPage].logUECResults( logger, "Tour destination model" );
        }
        // This draw continues the stream seeded in chooseSample, so the final choice also repeats
        // for the same tour.
        double rn = random.nextDouble();
        int alt = fullModel[modelPage].getChoiceResult( rn );
        // The chosen alternative number indexes sampleTazs directly, so alternatives must be
        // numbered 1 to sampleSize in sample order.
        int primaryDestination = sampleTazs[alt];
        if( household.getDebugChoiceModels() ) {
            logger.info ( "Chose destination TAZ " + primaryDestination + " with random number " + rn );
        }
        // Overwrites the destination left by the logsum loop with the chosen TAZ.
        tour.setDestinationTaz( primaryDestination );
    }

    public TourModeChoiceModel getTourModeChoiceModel() {
        return tourModeChoiceModel;
    }

    public void setTourModeChoiceModel( TourModeChoiceModel tourModeChoiceModel ) {
        this.tourModeChoiceModel = tourModeChoiceModel;
    }

    public double[][][] getTazSizeTerms() {
        return tazSizeTerms;
    }

    /**
     * Read by calculateTazProbabilities; setup replaces it with the configured size terms.
     */
    public void setTazSizeTerms( double[][][] sizeTerms ) {
        this.tazSizeTerms = sizeTerms;
    }

    /**
     * Returns 0 whatever the person or purpose, so sampling and choice use only segment 0.
     */
    public int getSizeTermSegment( Person person, int purpose ) {
        int segment = 0;
        return segment;
    }

    public TableDataSet getShadowPrices() {
        return shadowPrices;
    }

    /**
     * With no shadow price table every sample's price is 0; otherwise each sampled TAZ's price is
     * looked up by TAZ number. The lookup column is the stored label position plus 1. Slot 0 is
     * skipped, matching the sample numbering.
     */
    public float[][][] setSampleShadowPrices( int[] sampledTazs, float[][][] sampleShadowPrices, int purpose, int segment ) {
        if( shadowPrices == null ) {
            Arrays.fill( sampleShadowPrices[purpose][segment], 0f );
        }
        else {
            for( int i=1;i<sampledTazs.length;i++ ) {
                int taz = sampledTazs[i];
                if( taz >= 0 ) {
                    int column = purposePriceMap[purpose][segment];
                    float price = shadowPrices.getIndexedValueAt ( taz, column+1 );
                    sampleShadowPrices[purpose][segment][i] = price;
                }
            }
        }
        return sampleShadowPrices;
    }

    /**
     * Must follow setup, because the inner price arrays are created there, and a TAZ above the
     * highest TAZ in the zone data throws. The index on the TAZ column lets getIndexedValueAt take
     * TAZ numbers. Sampling probabilities keep the old prices until calculateTazProbabilities runs
     * again.
     */
    public void setShadowPrices( TableDataSet shadowPrices ) {
        this.shadowPrices = shadowPrices;
        int colNumber = shadowPrices.getColumnPosition( "TAZ" );
        shadowPrices.buildIndex( colNumber );
        String[] fieldNames = shadowPrices.getColumnLabels();
        purposePriceMap =  calculatePurposeSegmentIndex( purposes,segments,fieldNames );
        int[] tazs = shadowPrices.getColumnAsInt ( "TAZ" );
        for( int p=0;p<purposePriceMap.length;p++ ) {
            for( int s=0;s<purposePriceMap[p].length;s++ ) {
                int column = purposePriceMap[p][s];
                for( int taz : tazs ) {
                    float price = shadowPrices.getIndexedValueAt ( taz,column+1 );
                    tazShadowPrices[p][s][taz] = price;
                }
            }
        }
    }

    /**
     * Returns the live array, which the next chooseSample overwrites.
     */
    public int[] getSampleTazs() {
        return sampleTazs;
    }

    /**
     * The replacement needs at least sampleSize+1 slots, since chooseSample writes up to index
     * sampleSize.
     */
    public void setSampleTazs( int[] sampleTazs ) {
        this.sampleTazs = sampleTazs;
    }

    public double[] getSampleCorrectionFactors() {
        return sampleCorrectionFactors;
    }

    public void setSampleCorrectionFactors( double[] sampleCorrectionFactors ) {
        this.sampleCorrectionFactors = sampleCorrectionFactors;
    }

}
