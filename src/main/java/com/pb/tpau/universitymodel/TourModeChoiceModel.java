/*
 * Chooses a travel mode for each tour with a logit model taken from a UEC spreadsheet, using a
 * separate model page for each tour purpose. The constructor reads the settings, and setup must
 * run before getLogsum or setChoice, because setup builds one ChoiceModelApplication per distinct
 * page and the purpose-to-page map. Both getLogsum and getChoice fill the one shared DMU through
 * setDmuAttributes and then compute utilities on the purpose's page. getChoice then draws with a
 * generator reseeded from the tour's seed and id, and setChoice stores the result on the tour.
 * Because the DMU and models are instance state, each call overwrites the attributes left by the
 * one before.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.math.MersenneTwister;
import com.pb.common.newmodel.ChoiceModelApplication;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.Purposes;
import com.pb.tpau.common.TazDataManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class TourModeChoiceModel implements Serializable {

	private transient Logger logger = Logger.getLogger("universityModel");

	public static final boolean DEBUG_BEST_PATHS = false;
	public static final String PROPERTIES_SAVE_TOUR_MODE_CHOICE_UTILS = "UniversityTourModeChoiceModel.saveUtilsAndProbs";
	public static final String PROPERTIES_UEC_PATH = "uec.path";
	
	private static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber";
	private static final String PROPERTIES_RUNLOTCHOICEMODEL = "UniversityParkingLotChoiceModel.RunModel";

	private static final String PROPERTIES_PURPOSES = "university.purposes";
	private TazDataManager tazManager;

	private static final String PROPERTIES_UEC_TOUR_MODE_CHOICE = "UniversityTourModeChoiceModel.UEC.file";
	private static final String PROPERTIES_UEC_TOUR_DATA_SHEET = "UniversityTourModeChoiceModel.UEC.dataPage";
	private static final String PROPERTIES_UEC_TOUR_MODEL_SHEETS = "UniversityTourModeChoiceModel.UEC.modelPages";

	private static final String PROPERTIES_MODEL_OFFSET = "UniversityTourModeChoiceModel.RNG.offset";

	/**
	 * Indexed by UEC page number, not by purpose; slots for pages that are not listed stay null.
	 */
	private ChoiceModelApplication[] mcModel;
	private TourModeChoiceDMU mcDmuObject; 

	/**
	 * Maps a 0-based tour purpose to the UEC page that models it.
	 */
	private int[] purposeModelMap;

	private String tourCategory;

	private String[][] modeAltNames;

	private boolean saveUtilsProbsFlag = false;

	private boolean runParkingLotChoiceModel;
	private ParkingLotChoiceModel parkingLotChoiceModel;

	private ParkingLotDataManager parkingLotDataManager;

	Purposes purposes;

	// these properties are read from application properties file
	private long randomOffset = 110001;

	private MersenneTwister random;

	private HashMap<String, String> propertyMap;


	public TourModeChoiceModel(HashMap<String, String> propertyMap, DmuFactoryIf dmuFactory) {

		int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(propertyMap,	PROPERTIES_FIRST_PURPOSE_NUMBER);
		purposes = new Purposes(propertyMap, PROPERTIES_PURPOSES, firstPurposeNumber);

		this.propertyMap = propertyMap;

		tazManager = TazDataManager.getInstance(propertyMap);

		mcDmuObject = dmuFactory.getTourModeChoiceDMU();

		randomOffset = PropertyMap.getLongValueFromPropertyMap(propertyMap,	PROPERTIES_MODEL_OFFSET);
		// Left unseeded, since getChoice reseeds it before every draw.
		random = new MersenneTwister();
		
		runParkingLotChoiceModel = PropertyMap.getBooleanValueFromPropertyMap(propertyMap, PROPERTIES_RUNLOTCHOICEMODEL);

	}

	
	public void setup() {

		logger.info(String.format("Setting up tour mode choice model."));

		String uecPath = propertyMap.get(PROPERTIES_UEC_PATH);
		
		// Instantiate an Tour Mode Choice UEC.		
		String mcUecFile = PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_UEC_TOUR_MODE_CHOICE);
		mcUecFile = uecPath + mcUecFile;
		logger.info("Will read mcUECFile " + mcUecFile);

		// The data page is parsed from text, so a non-numeric value throws NumberFormatException.
		int dataPage = new Integer(PropertyMap.getStringValueFromPropertyMap(propertyMap,PROPERTIES_UEC_TOUR_DATA_SHEET));

		// set flag if model probabilities are being saved
		String saveUtilsProbsString = propertyMap.get(PROPERTIES_SAVE_TOUR_MODE_CHOICE_UTILS);
		if (saveUtilsProbsString != null && saveUtilsProbsString.equalsIgnoreCase("true")) {
			saveUtilsProbsFlag = true;
		}

		// A comma list with one page per purpose in purpose order; "1,1,2" puts purposes 0 and 1
		// on page 1 and purpose 2 on page 2.
		String modelPages = propertyMap.get(PROPERTIES_UEC_TOUR_MODEL_SHEETS);

		purposeModelMap = mapModelsToPurposes(modelPages);
		HashSet<Integer> modelSet = getPurposeHashSet(modelPages);
		int maxPage = getMaxPage(modelSet);

		// Sized by the largest page so pages index directly; "1,1,2" gives length 3 with slot 0
		// left null.
		mcModel = new ChoiceModelApplication[maxPage + 1];
		modeAltNames = new String[maxPage + 1][];

		for (Integer modelPage : modelSet) {
			// Each distinct page is built once, so purposes sharing a page share one application,
			// and all pages share one DMU object.
			mcModel[modelPage] = new ChoiceModelApplication(mcUecFile, modelPage, dataPage, propertyMap, mcDmuObject );
			modeAltNames[modelPage] = mcModel[modelPage].getAlternativeNames();

			mcModel[modelPage].setLogger( logger );
			mcModel[modelPage].setDebugLogger(logger);
		}

		if (runParkingLotChoiceModel)
		{
			parkingLotChoiceModel = new ParkingLotChoiceModel(propertyMap);
			parkingLotChoiceModel.setup(); 
		}
		
		// Fetched through a static accessor whether or not the lot model was set up here;
		// setDmuAttributes uses it for any tour with a nonzero parking TAZ.
		parkingLotDataManager = ParkingLotChoiceModel.getParkingLotDataManager();
		
	}

	/**
	 * For a given tour, this method calculates and returns a logsum calculated across all 
	 * the mode choice alternatives
	 * @param household
	 * @param person
	 * @param tour
	 * @return logsum double
	 */
	public double getLogsum( Household household, Person person, Tour tour, Logger modelLogger, String choiceModelDescription, String decisionMakerLabel) {
		// computeUtilities reads the shared DMU, so it must be filled for this tour first.
		setDmuAttributes(household, person, tour);
		int purpose = tour.getPurpose();
		int model = purposeModelMap[purpose];

		if ( household.getDebugChoiceModels() )
			mcModel[model].choiceModelUtilityTraceLoggerHeading( choiceModelDescription, decisionMakerLabel);

		mcModel[model].computeUtilities( mcDmuObject, mcDmuObject.getDmuIndexValues() );

		double logsum = mcModel[model].getLogsum();
		
		if ( household.getDebugChoiceModels() )
		{
			//Determine other logging parameters and log aggregates
			String loggingHeader = String.format( "%s   %s", choiceModelDescription, decisionMakerLabel );
			mcModel[model].logUECResults(modelLogger, loggingHeader);
			mcModel[model].logLogitCalculations( choiceModelDescription, decisionMakerLabel );
			modelLogger.info( choiceModelDescription + " Logsum value: " + logsum );
			modelLogger.info( "" );
			modelLogger.info( "" );
		}
				
		return logsum;

	}

	private void setDmuAttributes(Household household, Person person, Tour tour) {

		int originTaz = tour.getOriginTaz();
		int destinationTaz = tour.getDestinationTaz();
		mcDmuObject.setDmuIndexValues( tour.getId(), destinationTaz, originTaz, destinationTaz, household.getDebugChoiceModels() );
		
		mcDmuObject.setTourDepartPeriod( tour.getDepartTime() );
		mcDmuObject.setTourArrivePeriod( tour.getArriveTime() );
		mcDmuObject.setTourPurpose( tour.getPurpose() );
		mcDmuObject.setIncome( household.getIncome() );
		// Boolean person traits go to the UEC as 1 or 0.
		mcDmuObject.setAutos( person.isAutoAvailable() ? 1 : 0 );
		mcDmuObject.setAdults( household.getAdults() );
		mcDmuObject.setAge( person.getAge() );
		mcDmuObject.setParksFreeAtWork( person.parksFreeAtWork() ? 1 : 0 );
		mcDmuObject.setUniversityWorker( person.isMajorUniversityWorker() ? 1 : 0 );

		int parkingTaz = tour.getParkingTaz();
		byte spaceType = tour.getParkingSpaceType();

		ParkingLot lot = null;
		// A parking TAZ of 0 skips the lot lookup, and the stop TAZ falls back to the destination.
		if ( parkingTaz != 0 )
			lot = parkingLotDataManager.getParkingLot( parkingTaz, spaceType );
		
		int stopTaz = 0;
		
		if (lot == null)
			mcDmuObject.setDmuIndexStopTaz(destinationTaz);
		else
		{
			stopTaz = lot.getTaz();
			mcDmuObject.setDmuIndexStopTaz(stopTaz);
		}
		
		// add the parking lot choice utility to compute lotToDestinationLogsum
		if (runParkingLotChoiceModel && stopTaz != 0)
		{
			float lotToDestinationUtility = 
				(float) parkingLotChoiceModel.getLotToDestinationUtility( stopTaz, destinationTaz, household.getDebugChoiceModels() );

			float parkingShadowPrice = lot.getShadowPrice( tour.getDepartTime() );
			
			float parkingSpaces = (float) parkingLotChoiceModel.getParkingSpaces( lot, person, tour );
			
			mcDmuObject.setLotToDestinationLogsum( lotToDestinationUtility );
			mcDmuObject.setParkingShadowPrice( parkingShadowPrice );
			mcDmuObject.setParkingSpaces( parkingSpaces );
		}
		else
		{
			// The DMU is shared, so these are reset to zero to keep a previous tour's parking
			// values from carrying over.
			mcDmuObject.setLotToDestinationLogsum( 0f );
			mcDmuObject.setParkingShadowPrice( 0f );
			mcDmuObject.setParkingSpaces( 0 );
		}

		//add parkingDestinationPenalties to objects based on if they are running the lot choice model
		float parkingDestinationPenalty = 0;
		if (runParkingLotChoiceModel) 
		{
			// A penalty applies only to University tours (third argument 1) and to Work tours of
			// major university workers (argument 0); every other tour gets 0.
			if (tour.getPurpose() == purposes.getIndex("University").intValue())
			{
				parkingDestinationPenalty = 
					(float) parkingLotChoiceModel.getParkingPenalty( destinationTaz, tour.getDepartTime(), 1, false );
			} 
			else if (tour.getPurpose() == purposes.getIndex("Work").intValue() && person.isMajorUniversityWorker())
			{
				parkingDestinationPenalty = 
						(float) parkingLotChoiceModel.getParkingPenalty( destinationTaz, tour.getDepartTime(), 0, false );
			}
		}
		else
		{
			parkingDestinationPenalty = 0;
		}

		mcDmuObject.setParkingDestinationPenalty( parkingDestinationPenalty );
				
	}

	public void setChoice( Household household, Person person, Tour tour ) {

		// The chosen alternative number is narrowed to a byte for the tour.
		byte tourMode = (byte)getChoice(household, person, tour);
		tour.setTourMode( tourMode );
		
	}

	private int getChoice( Household household, Person person, Tour tour ) {

		String choiceModelDescription = "";
		String decisionMakerLabel = "";
		String loggingHeader = "";
		String separator = "";
		
		int purpose = tour.getPurpose();
		// A purpose index past the number of listed pages throws ArrayIndexOutOfBoundsException.
		int model = purposeModelMap[purpose];

		//Write tour object to log file
		if ( household.getDebugChoiceModels() ) {
			tour.logObject(logger, 100, purposes);
			logger.info("Logging tour mode choice model");
		}

		setDmuAttributes( household, person, tour );
		mcModel[model].computeUtilities( mcDmuObject,
				mcDmuObject.getDmuIndexValues() );
		
		if ( household.getDebugChoiceModels() )
			mcModel[model].logUECResults( logger, "Tour mode choice model");
		
		// Tour seed 25,000,000, offset 110001 and tour id 2 give 25,110,021. Reseeding for each
		// tour keeps the draw independent of processing order.
		long seed = tour.getSeed() + randomOffset + (10 * tour.getId());
		random.setSeed( seed );
		double rn = random.nextDouble();
		int chosen;
		// With no available alternative, the tour and UEC results are logged and a
		// RuntimeException ends the run.
		if (mcModel[model].getAvailabilityCount() > 0) {
			// this chooses an alternative
			chosen = mcModel[model].getChoiceResult(rn);
		} else {
			//Terminate run if no tour mode alternatives are available
			tour.logObject( logger, loggingHeader.length(), purposes );

			mcModel[model].logUECResults( logger, loggingHeader);
			logger.info("");
			logger.info("");
			logger.error(String.format("Exception caught for HHID=%d, no available %s tour mode alternatives to choose from in choiceModelApplication.", household.getId(), person.getId(), tour.getId(), tourCategory));
			throw new RuntimeException();
		}

		//Write choice model alternative info to log file
		if ( household.getDebugChoiceModels() )
		{
			double[] utilities = mcModel[model].getUtilities();
			double[] probabilities = mcModel[model].getProbabilities();
			boolean[] availabilities = mcModel[model].getAvailabilities();
			String[] altNames = mcModel[model].getAlternativeNames();

			logger.info("Household Id: " + household.getId());
			logger.info("Person Id: " + person.getId());
			logger.info("Tour Id: " + tour.getId());

			logger.info(
					"Alternative" + "                    " +
							"Utility" + "       " + "Probability" + "           " + "CumProb");

			logger.info(
					"--------------------" + "    " + "--------------" + "    " + "--------------" + "    " + "--------------");

			double cumProb = 0.0;
			for ( int k=0; k < mcModel[model].getNumberOfAlternatives(); k++ ) {
				cumProb += probabilities[k];
				String altString = String.format( "%-3d  %s", k+1, altNames[k] );

				// availabilities is read at k+1 while utilities and probabilities are read at k,
				// which matches a 1-based availability array.
				logger.info( String.format(
					"%-20s%15s%18.6e" + "%18.6e" + "%18.6e" ,altString, availabilities[k+1], utilities[k], probabilities[k], cumProb ) );
			}

			logger.info(" ");

			String altString = String.format( "%-3d  %s", chosen,
					                            altNames[chosen - 1] );
			logger.info( String.format("Choice: %s, with rn=%.8f", altString, rn) );

			logger.info(separator);
			logger.info("");
			logger.info("");

			
			mcModel[model].logAlternativesInfo(choiceModelDescription,
					decisionMakerLabel);
			
			mcModel[model].logSelectionInfo(choiceModelDescription,
					decisionMakerLabel, rn, chosen);

			mcModel[model].logLogitCalculations(choiceModelDescription, decisionMakerLabel);

		}

		if (saveUtilsProbsFlag) {

			double[] dUtils = mcModel[model].getUtilities();
			double[] dProbs = mcModel[model].getProbabilities();

			float[] utils = new float[dUtils.length];
			float[] probs = new float[dUtils.length];

			for (int k = 0; k<dUtils.length; k++ ) {

				utils[k] = (float)dUtils[k];
				probs[k] = (float)dProbs[k];
				
			}

		}

		return chosen;

	}


	/**
	 * A token's position is its purpose index, and the array length equals the token count.
	 * StringTokenizer drops empty tokens, so "1,,2" gives two entries, and a non-numeric token
	 * throws NumberFormatException.
	 */
	private int[] mapModelsToPurposes(String modelPages) {
		StringTokenizer st = new StringTokenizer(modelPages,",");
		int purpose = 0;
		HashSet<Integer> modelSet = new HashSet<Integer>();
		int[] purposeModelMap = new int[st.countTokens()];
		while (st.hasMoreTokens()) {
			int page = Integer.valueOf(st.nextToken());
			purposeModelMap[purpose] = page;

			modelSet.add(page);
			purpose++;
		}
		return purposeModelMap;
	}

	/**
	 * Parses the same list but keeps only distinct pages, so each UEC page is loaded once.
	 */
	private HashSet<Integer> getPurposeHashSet(String modelPages) {
		StringTokenizer st = new StringTokenizer(modelPages,",");
		HashSet<Integer> modelSet = new HashSet<Integer>();
		while (st.hasMoreTokens()) {
			int page = Integer.valueOf(st.nextToken());
			modelSet.add(page);
		}
		return modelSet;
	}

	
	/**
	 * Starts at 0, so an empty set gives 0 and the arrays in setup get length 1.
	 */
	private int getMaxPage(HashSet<Integer> modelSet) {
		int maxPage = 0;
		for (Integer p:modelSet) {
			if (p > maxPage) maxPage = p;
		}
		return maxPage;
	}


	/**
	 * Valid only after setup; purposes that share a page return the same array.
	 */
	public String[] getModeAltNames(int purposeIndex) {
		int model = purposeModelMap[purposeIndex];
		return modeAltNames[model];
	}


	public boolean isRunParkingLotChoiceModel() {
		return runParkingLotChoiceModel;
	}
	
	/**
	 * setDmuAttributes reads this flag for each tour, so a change affects the next tour; setup
	 * reads it to decide whether to build the lot model.
	 */
	public void setRunParkingLotChoiceModel(boolean runParkingLotChoiceModel) {
		this.runParkingLotChoiceModel = runParkingLotChoiceModel;
	}

}
