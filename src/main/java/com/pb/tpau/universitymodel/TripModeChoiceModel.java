/*
 * Chooses a travel mode for each trip on a university tour, or returns the mode choice logsum,
 * using choice models built from UEC spreadsheet pages. The constructor reads the purposes, TAZ
 * data, random offset and a parking cost matrix. setup() must then run before any other public
 * method: it builds one ChoiceModelApplication per distinct model page and maps each tour purpose
 * to its page. Each choice or logsum call writes household, person, tour and trip attributes into
 * the one shared DMU, computes utilities on the purpose's model, and then reads the logsum or
 * draws a mode with a generator reseeded for that trip. The DMU and model objects are reused, so
 * each call overwrites the state left by the previous one.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.matrix.Matrix;
import com.pb.common.matrix.MatrixReader;
import com.pb.common.newmodel.ChoiceModelApplication;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.Purposes;
import com.pb.tpau.common.TazDataManager;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class TripModeChoiceModel
        implements Serializable
{
    /**
     * Marked transient, so Java serialization skips this field.
     */
    private transient Logger logger = Logger.getLogger("universityModel");

    public static final boolean DEBUG_BEST_PATHS = false;

    /**
     * The mode choice utilities and probabilities are flagged for saving only when this property's
     * value equals "true", ignoring case.
     */
    public static final String PROPERTIES_SAVE_TRIP_MODE_CHOICE_UTILS = "UniversityTripModeChoiceModel.saveUtilsAndProbs";
    public static final String PROPERTIES_UEC_PATH = "uec.path";
    private static final String PROPERTIES_DATABANK_NAME = "databank.FileName";
    private static final String PROPERTIES_PARKINGCOST_MATRIX_NAME = "databank.ParkingCostMatrixName";
    private static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber";
    private static final String PROPERTIES_PURPOSES = "university.purposes";
    private TazDataManager tazManager;
    private TableDataSet tazDataTable;
    private static final String PROPERTIES_UEC_TRIP_MODE_CHOICE = "UniversityTripModeChoiceModel.UEC.file";
    private static final String PROPERTIES_UEC_TRIP_DATA_SHEET = "UniversityTripModeChoiceModel.UEC.dataPage";
    /**
     * Comma-separated UEC page numbers; the position in the list is the purpose index and the
     * value is the page used for that purpose.
     */
    private static final String PROPERTIES_UEC_TRIP_MODEL_SHEETS = "UniversityTripModeChoiceModel.UEC.modelPages";
    
    /**
     * Required long property that is added into every per-trip seed.
     */
    private static final String PROPERTIES_MODEL_OFFSET = "UniversityTripModeChoiceModel.RNG.offset";
    
    /**
     * Indexed by UEC page number, not by purpose; entries for pages that are not listed stay null.
     */
    private ChoiceModelApplication[] mcModel;
    
    private TripModeChoiceDMU dmu;

    // Associates the choice model selection to the purpose.
    private int[]      purposeModelMap;
    /**
     * Alternative names for each model, indexed by page number like mcModel.
     */
    private String[][] modeAltNames;

    private boolean saveUtilsProbsFlag = false;

    Purposes purposes;

    private HashMap<String, String> propertyMap;

    
    /**
     * The constructor always replaces this default with the configured offset.
     */
    private long randomOffset = 110001;
	private MersenneTwister random;
      
    /**
     * Only row 1 is read, with the TAZ number as the column; the values are scaled by 3 before
     * use.
     */
    Matrix parkingCostMatrix;

    /**
     * Reads configuration and zone data and loads the parking cost matrix from the databank file;
     * the models themselves are built later by setup().
     */
    public TripModeChoiceModel( HashMap<String, String> propertyMap,
                                DmuFactoryIf dmuFactory )
    {
        int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap( propertyMap,
                PROPERTIES_FIRST_PURPOSE_NUMBER );
        
        purposes = new Purposes( propertyMap, PROPERTIES_PURPOSES, firstPurposeNumber );
        
        tazManager = TazDataManager.getInstance( propertyMap );
        tazDataTable = tazManager.getTazData();

        dmu = dmuFactory.getTripModeChoiceDMU();
        
        this.propertyMap = propertyMap;
        
		randomOffset = PropertyMap.getLongValueFromPropertyMap( propertyMap, PROPERTIES_MODEL_OFFSET );

        // The default seed does not affect choices, because getModeChoice reseeds the generator
        // before every draw.
        random = new MersenneTwister();

        String databankName = propertyMap.get(PROPERTIES_DATABANK_NAME);
        String parkingCostMatrixName = propertyMap.get( PROPERTIES_PARKINGCOST_MATRIX_NAME );
        parkingCostMatrix = MatrixReader.readMatrix(new File(databankName), parkingCostMatrixName);

    }

    /**
     * Must be called once before any choice, logsum or alternative-name lookup; until then
     * purposeModelMap and mcModel are null.
     */
    public void setup()
    {

        logger.info( String.format( "Setting up trip mode choice model." ) );

        String uecPath = propertyMap.get( PROPERTIES_UEC_PATH );
        String mcUecFile = PropertyMap.getStringValueFromPropertyMap( propertyMap,
                PROPERTIES_UEC_TRIP_MODE_CHOICE );
        // The two strings are joined as they are, so the UEC path property needs its trailing
        // separator.
        mcUecFile = uecPath + mcUecFile;
        logger.info( "Will read mcUECFile " + mcUecFile );

        // The data page property must be an integer string, or the conversion throws
        // NumberFormatException.
        int dataPage = new Integer( PropertyMap.getStringValueFromPropertyMap( propertyMap,
                PROPERTIES_UEC_TRIP_DATA_SHEET ) );

        String saveUtilsProbsString = propertyMap.get( PROPERTIES_SAVE_TRIP_MODE_CHOICE_UTILS );
        
        if ( saveUtilsProbsString != null && saveUtilsProbsString.equalsIgnoreCase( "true" ) )
        {
            saveUtilsProbsFlag = true;
        }

        
        // Set up the model UEC sheets needed by all purposes.
        String modelPages = propertyMap.get( PROPERTIES_UEC_TRIP_MODEL_SHEETS );
        // For example, "1,1,2" maps purposes 0 and 1 to page 1 and purpose 2 to page 2.
        purposeModelMap = mapModelsToPurposes( modelPages );
        

        // Get a list of all the model pages referenced by the purpose array.
        HashSet<Integer> modelSet = getPurposeHashSet( modelPages );
         
        // The length of the UEC model list is the largest model page number + 1.
        int maxPage = getMaxPage( modelSet );
        // With pages {1, 2} the array has length 3 and index 0 stays null.
        mcModel = new ChoiceModelApplication[maxPage + 1];
        modeAltNames = new String[maxPage + 1][];
        
        
        Iterator<Integer> it = modelSet.iterator();
        while ( it.hasNext() )
        {
            Integer modelPage = it.next();

            logger.info( "Setting up model page " + modelPage );
            
            // Every model is given the same DMU instance, so attributes set for one call are seen
            // by whichever model runs next.
            mcModel[modelPage.intValue()] = new ChoiceModelApplication( mcUecFile, modelPage.intValue(),
                    dataPage, propertyMap, dmu );


            modeAltNames[modelPage.intValue()] = mcModel[modelPage.intValue()].getAlternativeNames();

            mcModel[modelPage.intValue()].setLogger( logger );            
            mcModel[modelPage.intValue()].setDebugLogger( logger );
        }

        logger.info( String.format( "Finished setting up trip mode choice model." ) );

    }

    /**
     * This method returns the mode choice logsum for a trip from the trip origin zone to the trip
     * destination zone, given a tour departure and arrival period and tour mode.
     * 
     */
    public double getModeChoiceLogsum( Household household,
    					               Person person,	
                                       Tour tour,
                                       Trip trip,
                                       Logger modelLogger,
                                       String choiceModelDescription,
                                       String decisionMakerLabel )
    {
        // set the values in the DMU.
        setDmuAttributes( household, person, tour, trip );
        
        
        // Tour purpose is used directly as an index into the map, so a purpose at or past the
        // number of listed pages throws ArrayIndexOutOfBoundsException.
        int purpose = tour.getPurpose();
        int model = purposeModelMap[purpose];
        // Only logs the identifying IDs; execution still goes on to the model calls below.
        if ( mcModel[model] == null )
        {
            logger.fatal( "Error: Cannot find trip mode choice model for purpose + " + purpose + " model " + model );
            logger.fatal( "Household ID: " + household.getId() );
            logger.fatal( "Person ID:    " + person.getId() );
            logger.fatal( "Tour ID:      " + tour.getId() );
        }
        
        // write choice model alternative info to log file
        if ( household.getDebugChoiceModels() ) {
            mcModel[model].choiceModelUtilityTraceLoggerHeading( choiceModelDescription,
                    decisionMakerLabel );
        }
        
        

        // Relies on setDmuAttributes having just filled the DMU for this trip.
        mcModel[model].computeUtilities( dmu, dmu.getDmuIndexValues() );
        double logsum = mcModel[model].getLogsum();

        if ( household.getDebugChoiceModels() )
        {
        		
            String loggingHeader = String.format( "%s   %s",
                    choiceModelDescription, decisionMakerLabel );
            mcModel[model].logUECResults( modelLogger, loggingHeader );
            mcModel[model].logLogitCalculations( choiceModelDescription, decisionMakerLabel );
        
            modelLogger.info( choiceModelDescription + " Logsum value: " + logsum );
            modelLogger.info( "" );
        	modelLogger.info( "" );

        }

        return logsum;
    }
    
    
    private void setDmuAttributes( Household household,
            					   Person person,
    							   Tour tour,
    							   Trip trip )
    {
        
    		int tripOriginTaz = trip.getOriginTaz();
    		int tripDestinationTaz = trip.getDestinationTaz();
    		int tourMode = tour.getTourMode();
    		dmu.setTourMode(tourMode);
    		
    		// The trip's origin and destination are passed for both index pairs, and the household
    		// debug flag switches on tracing.
    		dmu.setDmuIndexValues( tripOriginTaz, tripDestinationTaz,
    		                         tripOriginTaz, tripDestinationTaz,
    		                         household.getDebugChoiceModels() );

            dmu.setTourDepartPeriod( tour.getDepartTime() );
            dmu.setTourArrivePeriod( tour.getArriveTime() );
            dmu.setTripPeriod( trip.getPeriod() );
            dmu.setTourPurpose( tour.getPurpose() );
            
            dmu.setOutboundStops(tour.getNumberOutboundStops());
            dmu.setReturnStops(tour.getNumberInboundStops());
            
            dmu.setIsInbound(trip.isInbound());
            
            // Boolean person, trip and household attributes are passed to the DMU as 1 or 0.
            dmu.setUniversityWorker(person.isMajorUniversityWorker()?1:0);
            
            if ( trip.isFirstTrip() )
                dmu.setFirstTrip(1);
            else
                dmu.setFirstTrip(0);

            if ( trip.isLastTrip() )
                dmu.setLastTrip(1);
            else
                dmu.setLastTrip(0);

            if ( trip.isOriginIsTourDestination() )
                dmu.setTripOrigIsTourDest(1);
            else
                dmu.setTripOrigIsTourDest(0);

            if ( trip.isDestinationIsTourDestination() )
                dmu.setTripDestIsTourDest(1);
            else
                dmu.setTripDestIsTourDest(0);

            dmu.setIncome( household.getIncome() );
            dmu.setAutos( person.isAutoAvailable()?1:0 );
            dmu.setAge( person.getAge() );
            dmu.setAdults( household.getAdults() );
            
            // The parking cost used by the UEC is the highest scaled cost among the trip ends and
            // the stops on this half of the tour.
            float parkingCost = calculateIntermediateStopParkingCosts( tour, trip );
            dmu.setIntermediateStopParkingCost( parkingCost );
            
            dmu.setParkingLotTrip( trip.isParkingLotTrip() ? 1 : 0 );
        
    }


    /**
     * Takes the maximum of three times the row-1 matrix value over the stops on the trip's half of
     * the tour, the trip origin and the trip destination. For example, with one stop whose matrix
     * value is 2.0, an origin value of 1.5 and a destination that is the tour destination, the
     * stop gives 6.0, the origin 4.5 and the destination 0, so the result is 6.0.
     */
    private float calculateIntermediateStopParkingCosts( Tour tour, Trip trip )
    {
    	float parkingCost = 0.0F;

    	// find the maximum parking cost for any intermediate stop locations
    	Stop[] stops = null;
          
    	// Outbound trips look at the outbound stops, inbound trips at the inbound stops.
    	if ( !trip.isInbound() )
    		stops = tour.getOutboundStops();
    	else
    		stops = tour.getInboundStops();
          
    	if ( stops != null )
    	{
    		for ( Stop stop : stops )
    		{
    			int stopTaz = stop.getTaz();
    			// Stops whose TAZ is zero or negative are skipped and add no cost.
    			if ( stopTaz > 0 )
    				parkingCost = Math.max( parkingCostMatrix.getValueAt( 1, stopTaz ) * 3, parkingCost );
    		}
    	}

    	// also consider the parking costs at the trip origin and destination, unless that end
    	// is the tour destination or the tour's first/last trip end
    	float originCost = parkingCostMatrix.getValueAt( 1, trip.getOriginTaz() ) * 3;
    	// An origin that is the tour destination, or the start of the first trip, contributes no
    	// cost.
    	if ( trip.isOriginIsTourDestination() || trip.isFirstTrip() )
    		originCost = 0; 

    	float destinationCost = parkingCostMatrix.getValueAt( 1, trip.getDestinationTaz() ) * 3;
    	// The same rule applies to the destination for the tour destination and the last trip.
    	if ( trip.isDestinationIsTourDestination() || trip.isLastTrip() )
    		destinationCost = 0; 

    	parkingCost = Math.max( originCost, parkingCost );
    	parkingCost = Math.max( destinationCost, parkingCost );

          
    	return parkingCost;
    	
    }

    /**
     * Draws a mode for the trip and stores it on the trip.
     */
    public void chooseTripMode( Household household,
    							Person person,	
					            Tour tour,
					            Trip trip )
    {
    	int selectedTripMode = getModeChoice( household,person,tour,trip );
        // Narrowing to byte keeps only the low 8 bits, so mode numbers above 127 would wrap to
        // negative values.
        byte tripMode = (byte) selectedTripMode;
        trip.setTripMode( tripMode );
    }


    /**
     * Returns the mode choice result for a trip, given a household, person, tour and trip objects
     * 
     */
    private int getModeChoice( Household household,
                                Person person,
                                Tour tour,
                                Trip trip )
    {
        // These labels stay empty, so the model log calls below get blank descriptions and the
        // error branch uses a header length of 0.
        String choiceModelDescription = "";
        String decisionMakerLabel = "";
        String loggingHeader = "";
        String separator = "";
        
        int selectedTripMode;
        
        int purpose = tour.getPurpose();
        int model = purposeModelMap[purpose];
        
        

        if ( household.getDebugChoiceModels() )
        {

            tour.logObject( logger, 100, purposes );
            trip.logTripObject( logger, 100 );

            logger.info( "Logging trip mode choice model" );

        }

        // set the values in the DMU.
        setDmuAttributes( household, person, tour, trip );
        
        // Computes utilities for the purpose's model from the DMU that was just filled.
        mcModel[model].computeUtilities( dmu, dmu.getDmuIndexValues() );


        if ( household.getDebugChoiceModels() )
        {
            mcModel[model].logUECResults( logger, "Trip mode choice model" );
        }
        


        // seed the random number generator per trip so choices are reproducible
        long seed = tour.getSeed() + randomOffset + (trip.getId()) * 10;
        // Reseeding per trip makes each draw depend only on the tour seed, the offset and the trip
        // ID. For example, tour seed 1000, offset 110001 and trip ID 3 give seed 111031.
        random.setSeed(seed);
		
        double rn = random.nextDouble();
        
        // When no alternative is available, the else branch logs the case and throws.
        if ( mcModel[model].getAvailabilityCount() > 0 )
        {
            // The result is a 1-based alternative number, which is why the alternative name is
            // read at selectedTripMode - 1.
            selectedTripMode = mcModel[model].getChoiceResult( rn );

            if ( household.getDebugChoiceModels() )
            {
                double[] utilities = mcModel[model].getUtilities();
                double[] probabilities = mcModel[model].getProbabilities();
                boolean[] availabilities = mcModel[model].getAvailabilities();
                String[] altNames = mcModel[model].getAlternativeNames();

                logger.info( "Household Id: " + household.getId() );
                logger.info( "Person Id: " + person.getId() );
                logger.info( "Tour Id: " + tour.getId() );
                
                logger.info( "Alternative                    Utility       Probability           CumProb" );
                logger.info( "--------------------    --------------    --------------    --------------" );

                double cumProb = 0.0;
                for ( int k = 0; k < mcModel[model].getNumberOfAlternatives(); k++ )
                {
                    cumProb += probabilities[k];

                    String altString = String.format( "%-3d  %s", k + 1, altNames[k] );
                    // The availability array is read at k + 1 while utilities and probabilities
                    // are read at k, so availability appears to be 1-based.
                    logger.info( String.format( "%-20s%15s%18.6e%18.6e%18.6e",
                            altString, availabilities[k + 1], utilities[k], probabilities[k], cumProb ) );
                }

                logger.info( " " );
                String altString = String.format( "%-3d  %s", selectedTripMode,
                        altNames[selectedTripMode - 1] );
                logger.info( String.format( "Choice: %s, with rn=%.8f",
                        altString, rn ) );

                logger.info( separator );
                logger.info( "" );
                logger.info( "" );

                mcModel[model].logAlternativesInfo( choiceModelDescription, decisionMakerLabel );
                mcModel[model].logSelectionInfo( choiceModelDescription, decisionMakerLabel, rn, selectedTripMode );
                mcModel[model].logLogitCalculations( choiceModelDescription, decisionMakerLabel );
            }
            

            // The values are copied into float arrays that are only local to this block.
            if ( saveUtilsProbsFlag )
            {
                double[] dUtils = mcModel[model].getUtilities();
                double[] dProbs = mcModel[model].getProbabilities();
                float[] utils = new float[dUtils.length];
                float[] probs = new float[dUtils.length];
                for ( int k = 0; k < dUtils.length; k++ )
                {
                    utils[k] = (float) dUtils[k];
                    probs[k] = (float) dProbs[k];
                }
            }

            return selectedTripMode;
        }
        else
        {

            logger.error( String.format( "Exception caught for HHID=%d, PERID=%d, TOURID=%d no available trip mode alternatives to choose from in choiceModelApplication.", household.getId(), person.getId(), tour.getId() ) );
            
            household.logObject(logger, 100);

            // loggingHeader is empty here, so its length of 0 is passed as the log width.
            tour.logObject( logger, loggingHeader.length(), purposes );
            trip.logTripObject( logger, loggingHeader.length() );
            mcModel[model].logUECResults( logger, loggingHeader );

            logger.info( "" );
            logger.info( "" );
            // Stops the run for this trip with an unchecked exception that has no message.
            throw new RuntimeException();
        }
    }
    
        
    /**
     * The returned array has one entry per token, and each entry holds the page number at that
     * position.
     */
    private int[] mapModelsToPurposes( String modelPages )
    {
        StringTokenizer st = new StringTokenizer( modelPages, "," );
        int purpose = 0;
        
        HashSet<Integer> modelSet = new HashSet<Integer>();
                
        int[] purposeModelMap = new int[st.countTokens()];

        while ( st.hasMoreTokens() )
        {
            // Integer.valueOf rejects tokens with surrounding spaces, so a list such as "1, 2"
            // throws NumberFormatException.
            int page = Integer.valueOf( st.nextToken() );
            purposeModelMap[purpose] = page;
            modelSet.add( page );
            purpose++;
        }
        
        return purposeModelMap;
    }

    
    /**
     * Collects the distinct page numbers from the same list, so each page gets only one model
     * instance.
     */
    private HashSet<Integer> getPurposeHashSet( String modelPages )
    {
        StringTokenizer st = new StringTokenizer( modelPages, "," );
        HashSet<Integer> modelSet = new HashSet<Integer>();

        while ( st.hasMoreTokens() )
        {
            int page = Integer.valueOf( st.nextToken() );
            modelSet.add( page );
        }

        return modelSet;
    }

    
    /**
     * Starts at 0, so an empty set or only negative pages gives 0 and an array length of 1.
     */
    private int getMaxPage( HashSet<Integer> modelSet )
    {
        int maxPage = 0;
        
        for (Integer p : modelSet )
        {
            if ( p > maxPage )
                maxPage = p;
        }
        
        return maxPage;
    }
    

    
    /**
     * Uses the same purpose-to-page mapping as the choice methods, so purposes sharing a page
     * return the same array.
     */
    public String[] getModeAltNames(int purposeIndex) {
    	
    	int model = purposeModelMap[purposeIndex];
    	
    	return modeAltNames[model];
    	
    }
    
}
