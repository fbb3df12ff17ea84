/*
 * Assigns a configured number of university workers to home TAZs and flags the chosen persons.
 * setup loads the choice and size-term expression sheets. calculateSizeTerms fills the per-TAZ
 * size terms. calculateTazProbabilities passes those terms and the shadow prices to the DMU and
 * computes utilities from the university TAZ. selectWorkers then draws a TAZ per worker and marks
 * one eligible person living there. Persons are indexed by household TAZ in a map built once, and
 * all draws come from one Mersenne Twister seeded from the properties, so equal settings and
 * inputs give the same selection.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.math.MersenneTwister;
import com.pb.common.newmodel.ChoiceModelApplication;
import com.pb.common.newmodel.UtilityExpressionCalculator;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.TazDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class WorkerResidentialLocationChoiceModel {

	private static final String PROPERTIES_UEC_PATH                      = "uec.path";
	private static final String PROPERTIES_UEC_FILE                      = "UniversityWorkerResidentialChoiceModel.UEC.file";
	private static final String  PROPERTIES_UEC_DATA_SHEET               = "UniversityWorkerResidentialChoiceModel.dataPage";
	private static final String PROPERTIES_UEC_MODEL_SHEET               = "UniversityWorkerResidentialChoiceModel.modelPage";
	private static final String PROPERTIES_UEC_SIZE_SHEET                = "UniversityWorkerResidentialChoiceModel.sizePage";
	private static final String PROPERTIES_WORKER_OCCUPATIONS            = "UniversityWorkerResidentialChoiceModel.workerOccupationCategories";
	private static final String PROPERTIES_TOTAL_WORKERS                 = "University.totalWorkers";
	
	private static final String PROPERTIES_MODEL_OFFSET                 = "UniversityWorkerResidentialChoiceModel.RNG.offset";
	
	private static final String PROPERTIES_UNIVERSITY_TAZ                = "University.referenceTaz";
	
	private HashMap<String,String> propertyMap;
	private transient Logger logger = Logger.getLogger( "universityModel" );
	private TazDataManager tazManager;
	/**
	 * Overwritten in the constructor by the configured offset, which becomes the random seed.
	 */
	private long randomOffset = 110201;
	private MersenneTwister random;
	
	private int universityTaz;
	private int totalWorkers;
	/**
	 * Maps a household TAZ to the eligible workers living there. It is built on the first
	 * selectWorkers call and reused afterwards, so later calls see the flags set by earlier ones.
	 */
	private HashMap<Integer,ArrayList<Person>> workerTazMap;
	private int[] workerOccupationCategories;
	
	private ChoiceModelApplication locationModel;
	private UtilityExpressionCalculator sizeTermUEC;
	
	
	/**
	 * Indexed by TAZ number with length maxTaz+1; slot 0 is never filled.
	 */
	private double[] sizeTerms;
	
	/**
	 * All zeros unless set before calculateTazProbabilities; handed to the DMU together with the
	 * size terms.
	 */
	private double[] shadowPrices;
	
	private double[] tazProbabilities;
	
	private WorkerResidentialLocationChoiceDMU dmu;
	
	
	/**
	 * Reads the seed offset, university TAZ, number of workers to draw and occupation codes from
	 * the properties, then seeds the generator; the expression sheets are loaded later by setup.
	 */
	public WorkerResidentialLocationChoiceModel ( HashMap<String,String> propertyMap, DmuFactoryIf dmuFactory ) {
		this.propertyMap = propertyMap;
		dmu = dmuFactory.getWorkerResidentialLocationChoiceDMU();
		randomOffset = PropertyMap.getLongValueFromPropertyMap( propertyMap, PROPERTIES_MODEL_OFFSET );
		universityTaz = PropertyMap.getIntegerValueFromPropertyMap( propertyMap, PROPERTIES_UNIVERSITY_TAZ );
		totalWorkers = PropertyMap.getIntegerValueFromPropertyMap( propertyMap, PROPERTIES_TOTAL_WORKERS );
		workerOccupationCategories = PropertyMap.getIntegerArrayFromPropertyMap( propertyMap, PROPERTIES_WORKER_OCCUPATIONS );
		random = new MersenneTwister();
		random.setSeed( randomOffset );
	}


	/**
	 * Must run before calculateSizeTerms, calculateTazProbabilities or selectWorkers, which use
	 * the two calculators built here. Both read the same workbook (uec.path prefix plus file name)
	 * and share the data sheet and the worker DMU.
	 */
	public void setup() {
		logger.info ( String.format( "Setting up worker location choice model." ) );
		
		String uecPath = propertyMap.get( PROPERTIES_UEC_PATH );
		String fileName        = uecPath + propertyMap.get( PROPERTIES_UEC_FILE );
		
	    int dataPage = new Integer( propertyMap.get( PROPERTIES_UEC_DATA_SHEET ) ).intValue();
	    int modelPage = new Integer( propertyMap.get( PROPERTIES_UEC_MODEL_SHEET ) ).intValue();
	    int sizePage = new Integer( propertyMap.get( PROPERTIES_UEC_SIZE_SHEET ) ).intValue();
	    
	    
	    locationModel = new ChoiceModelApplication(fileName, modelPage, dataPage, propertyMap, dmu );
	    locationModel.setLogger( logger );
	    locationModel.setDebugLogger( logger );
		
	    sizeTermUEC = new UtilityExpressionCalculator (new File(fileName),
	            sizePage,
	            dataPage,
	            propertyMap,
	            dmu );
	    
	}
	
	public void calculateSizeTerms () {
		logger.info ( "Calculating Worker Location Choice Model Size Terms" );
		IndexValues iv = new IndexValues();
	    // The size sheet is solved against a fresh tour destination DMU, not the worker DMU given
	    // to setup.
	    TourDestinationChoiceDMU tourDmu = new TourDestinationChoiceDMU();
		tazManager = TazDataManager.getInstance( propertyMap );
		int[] tazs = tazManager.getTazs();
		int maxTaz = tazManager.getMaxTaz();
		sizeTerms = new double[maxTaz+1];
		for ( int taz : tazs ) {
			iv.setZoneIndex( taz );
			double[] utilities = sizeTermUEC.solve ( iv, tourDmu, null );
			// Only the first expression result is kept as the TAZ's size term.
			sizeTerms[taz] = utilities[0];
		}
		
		logger.info ( "Finished Calculating Worker Residential Choice Model Size Terms" );
	
	}
	
	public void calculateTazProbabilities (){
		logger.info ( "Calculating Worker Residential Choice TAZ Probabilities Arrays" );
		tazManager = TazDataManager.getInstance( propertyMap );
		int maxTaz = tazManager.getMaxTaz();
		// Size terms are computed here on demand if calculateSizeTerms was not called first.
		if ( sizeTerms == null  ) {
			calculateSizeTerms();
		}
		if ( shadowPrices == null ) {
			shadowPrices = new double[maxTaz+1];
		}
		tazProbabilities = new double[maxTaz+1];
		
		dmu.setSizeTerms( sizeTerms );
		dmu.setShadowPrices( shadowPrices );
		// Every origin and destination index points at the university TAZ, so the utilities
		// describe residence choice relative to that zone.
		dmu.setDmuIndexValues ( universityTaz, universityTaz, universityTaz, universityTaz, false );
		locationModel.computeUtilities ( dmu, dmu.getDmuIndexValues() );
		double[] probabilities = locationModel.getCumulativeProbabilities();
		// alternatives are 0-based, TAZs are 1-based
		for ( int i = 0; i < probabilities.length; i++ ) {
			double cumProb = probabilities[i];
			tazProbabilities[i+1] = cumProb;
		}
		logger.info ( "Finished Calculating TAZ Probabilities Arrays" );
	}
	
	/**
	 * Relies on locationModel still holding the utilities from calculateTazProbabilities.
	 * getChoiceResult turns each uniform draw into an alternative that is used directly as the TAZ
	 * key and array index. It draws totalWorkers times, one person per draw, then logs the count
	 * for each TAZ from 1 to maxTaz.
	 */
	public void selectWorkers ( Household[] households ) {
		if ( workerTazMap == null ) {
			createHouseholdTazMap ( households );
		}
		tazManager = TazDataManager.getInstance( propertyMap );
		int maxTaz = tazManager.getMaxTaz();
		int workersSelected[] = new int[maxTaz+1];
		for ( int i = 0; i < totalWorkers; i++ ) {
			// Every draw may land on a TAZ with no eligible worker, or none left, which makes
			// chooseWorker throw.
			int taz = locationModel.getChoiceResult( random.nextDouble() );
			chooseWorker ( taz );
			workersSelected[taz]++;
		}
		logger.info ( "***********************");
		logger.info ( "Workers selected by TAZ");
		logger.info ("TAZ,WorkersSelected" );
		for ( int i = 1; i < workersSelected.length; i++ ) {
			logger.info ( i + "," + workersSelected[i] );
		}
	}
	
	/**
	 * Picks uniformly among the persons in the TAZ not yet flagged as university workers. It flags
	 * the pick and sets its school TAZ to the university TAZ, so the same person is not picked
	 * again. It throws when the TAZ has no list or every listed person is already flagged.
	 */
	public void chooseWorker ( int taz ) {
		if ( !( workerTazMap.containsKey( taz ) ) ) {
			logger.fatal( "Error: Attempting to choose university worker in taz " + taz + " with no relevant workers!");
			throw new RuntimeException();
		}
		ArrayList<Person> workerList = workerTazMap.get( taz );
		int numberOfAvailableWorkers = 0;
		for ( Person p : workerList ) {
			if ( !p.isMajorUniversityWorker() ) {
				numberOfAvailableWorkers += 1;
			}
		}
		if ( numberOfAvailableWorkers == 0 ) {
			logger.fatal( "Error: Attempting to choose university worker in taz " + taz + " whose relevant workers are all chosen already!");
			throw new RuntimeException();
		}
		// pick one of the not yet selected workers with equal probability
		double randomNumber = random.nextDouble();
		double cumProb = 0;
		for ( Person p : workerList ) {
			if ( p.isMajorUniversityWorker() ) {
				continue;
			}
			// Each available person adds 1/n to the running total. With 4 available the thresholds
			// are 0.25, 0.5, 0.75 and 1.0, so a draw of 0.6 selects the third available person.
			cumProb += ( 1.0 / numberOfAvailableWorkers );
			if ( randomNumber < cumProb ) {
				p.setMajorUniversityWorker( true );
				p.setSchoolTaz( universityTaz );
				return;
			}
		}
	}
	/**
	 * Replaces any existing map. It skips households with zero workers, then non-workers and
	 * university students. Each remaining person is filed under the household TAZ when their
	 * occupation matches a listed category.
	 */
	public void createHouseholdTazMap ( Household[] households ) {
		workerTazMap = new HashMap<Integer, ArrayList<Person>>();
		for ( Household household : households ) {
			if ( household.getWorkers() == 0 ) {
				continue;
			}
			int taz =  household.getTaz();
			for ( Person person : household.getPersons()  ) {
				if ( person.getWorkStatus() == Person.WORKSTATUS_NONWORKER ) {
					continue;
				}
				if ( person.isMajorUniversityStudent() ) {
					continue;
				}
				// A code listed twice adds the same person twice, so that person counts twice
				// among the available workers in chooseWorker.
				for ( int i = 0; i < workerOccupationCategories.length; i++ ) {
					int occupation = person.getOccupation();
					if ( occupation == workerOccupationCategories[i] ) {
						addWorker ( person, taz );
					}
				}
			}
		}
	}

	/**
	 * Creates the TAZ's list for its first worker, then appends in household order.
	 */
	private void addWorker( Person p, int taz ) {
		if ( workerTazMap.containsKey (taz) ) {
			ArrayList<Person> personsInTaz = workerTazMap.get(taz);
			personsInTaz.add( p );
		} else {
			ArrayList<Person> personsInTaz = new ArrayList<Person>();
			personsInTaz.add( p );
			workerTazMap.put( taz, personsInTaz );
		}
	}




}
