/*
 * Decides, for a person in a university household, whether an auto is available, by applying a
 * logit choice model defined in a UEC spreadsheet. Each evaluation fills the model's DMU with the
 * person's auto dependency and with household and person attributes. Auto dependency comes from
 * the SOV and walk-transit mode logsums of an Accessibilities instance and from the zone-to-zone
 * distance matrix between home and school. setup must run after construction and before getLogsum
 * or setChoice. The DMU and the mode-logsum array are held by the instance and reused on every
 * call. Draws are seeded from the household seed plus a configured offset, so a rerun repeats the
 * same choice.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.math.MersenneTwister;
import com.pb.common.matrix.Matrix;
import com.pb.common.matrix.MatrixReader;
import com.pb.common.newmodel.ChoiceModelApplication;
import com.pb.common.util.PropertyMap;

import java.io.File;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class AutoOwnershipModel {
    
    private static final String PROPERTIES_UEC_PATH                               = "uec.path";

    private static final String PROPERTIES_DISTANCEFILENAME                       = "databank.FileName";
    private static final String PROPERTIES_DISTANCEMATRIXNAME                     = "databank.DistanceMatrixName";

    private static final String PROPERTIES_UEC_FILE                               = "UniversityAutoOwnershipModel.UEC.file";
    private static final String PROPERTIES_UEC_DATA_SHEET                         = "UniversityAutoOwnershipModel.UEC.dataPage";
    private static final String PROPERTIES_UEC_MODEL_SHEET                        = "UniversityAutoOwnershipModel.UEC.modelPage";

    private static final String PROPERTIES_MODEL_OFFSET                           = "UniversityAutoOwnershipModel.RNG.offset";

	private ChoiceModelApplication aoModel;
	private AutoOwnershipDMU aoDmu;

    private HashMap<String, String> propertyMap;

    private transient Logger           logger                                = Logger.getLogger("universityModel");

    
    /**
     * The initial value is always replaced in the constructor by the configured offset property.
     */
    private long randomOffset = 110001;
    private MersenneTwister random;

    private Accessibilities accessibilities;
    /**
     * Sized in setup to the accessibility mode count and overwritten in place on every person
     * evaluated.
     */
    float[] modeLogsums;
    Matrix distance;
   
	public AutoOwnershipModel(HashMap<String, String> propertyMap, DmuFactoryIf dmuFactory) {
        this.propertyMap = propertyMap;
        aoDmu = dmuFactory.getAutoOwnershipDMU();

        randomOffset = PropertyMap.getLongValueFromPropertyMap( propertyMap, PROPERTIES_MODEL_OFFSET);
        random = new MersenneTwister(); // we will set the seed below
	}

    /**
     * Loads the choice model, builds and sets up its own Accessibilities instance, and reads the
     * distance matrix named in the properties.
     */
    public void setup() {
        // create an aoModel based on the following properties

        logger.info(String.format("Setting up auto ownership choice model."));
        
        String uecPath = propertyMap.get( PROPERTIES_UEC_PATH );
        String aoUECFileName = uecPath + propertyMap.get( PROPERTIES_UEC_FILE );
        int dataPage = new Integer( propertyMap.get( PROPERTIES_UEC_DATA_SHEET ) );
        int modelPage = new Integer( propertyMap.get( PROPERTIES_UEC_MODEL_SHEET ) );

        aoModel = new ChoiceModelApplication(aoUECFileName, modelPage, dataPage, propertyMap, aoDmu);
        aoModel.setDebugLogger( logger );
        aoModel.setLogger( logger );

        accessibilities = new Accessibilities(propertyMap);
        accessibilities.setup();

        modeLogsums = new float[accessibilities.getNumberOfModes()];

        String distFileName = propertyMap.get( PROPERTIES_DISTANCEFILENAME );
        String distMatrixName = propertyMap.get( PROPERTIES_DISTANCEMATRIXNAME );
        distance = MatrixReader.readMatrix(new File(distFileName),distMatrixName);

        logger.info(String.format("Finished setting up auto ownership choice model."));
    }
    
    /**
     * Evaluates the utilities for this person without drawing a choice and returns the model's
     * logsum across the alternatives.
     */
    public double getLogsum(Household household, Person person, Logger modelLogger, String choiceModelDescription, String decisionMakerLabel) {

        setDmuAttributes(household, person);

        if ( household.getDebugChoiceModels() ) {
        	aoModel.choiceModelUtilityTraceLoggerHeading( choiceModelDescription, decisionMakerLabel );
        }

        aoModel.computeUtilities(aoDmu, aoDmu.getDmuIndexValues());
        double logsum = aoModel.getLogsum();

        if ( household.getDebugChoiceModels() ) {

        	String loggingHeader = String.format( "%s   %s", choiceModelDescription, decisionMakerLabel);
        	aoModel.logUECResults( modelLogger, loggingHeader );
        	aoModel.logLogitCalculations( choiceModelDescription, decisionMakerLabel );

        	modelLogger.info( choiceModelDescription + " Logsum value: " +  logsum );
        	modelLogger.info( "" );
        	modelLogger.info( "" );

        }
        
        return logsum;
        
    }
 
    private void setDmuAttributes(Household household, Person person){
    	
    	int householdTaz = household.getTaz();
        float autoDependency = 0f;
    	int schoolTaz = person.getSchoolTaz();
    	
        modeLogsums = accessibilities.calculateModeLogsums(householdTaz, schoolTaz, modeLogsums, household.getDebugChoiceModels());
        float logsumSOV = modeLogsums[Accessibilities.ACCESSIBILITIES_SOV];
        float logsumWalkTransit = modeLogsums[Accessibilities.ACCESSIBILITIES_WALKTRAN];

        // The distance matrix is read with the same zone numbers used for the accessibility calls.
        float distanceToUniversity = distance.getValueAt(householdTaz, schoolTaz);

        // Distance is clamped to the range 1 to 3, which maps the factor to the range 0 to 1. A
        // distance of 1 or less gives 0 and so no auto dependency.
        float nonMotorFactor = (float) (0.5*Math.min(Math.max(distanceToUniversity,1),3)-0.5);
        // Only the amount by which SOV beats walk transit counts, scaled by a third and capped at
        // 1. Example: SOV 4.5, walk transit 3.0 and distance 2 give min(1.5 / 3, 1) × 0.5 = 0.25.
        float logsumDiff = 0;
        if (logsumSOV >= logsumWalkTransit)
            logsumDiff = logsumSOV - logsumWalkTransit;
        autoDependency = (float) (Math.min(logsumDiff / 3.0,1)*nonMotorFactor);

        // The household zone is passed in all three zone positions, so the utilities are evaluated
        // from the home zone.
        aoDmu.setDmuIndexValues(household.getId(), householdTaz, householdTaz, householdTaz, household.getDebugChoiceModels());
        aoDmu.setIncome(household.getIncome());
        aoDmu.setAutoDependency(autoDependency);
        aoDmu.setAge(person.getAge());
        // building type 4 is group quarters
        aoDmu.setGroupQuartersHousehold(household.getBuildingType()==Household.BUILDINGTYPE_GQ ? 1 : 0);
        aoDmu.setFamilyHousehold(household.isFamily() ? 1 : 0);
        aoDmu.setUniversityWorker(person.isMajorUniversityWorker() ? 1 : 0);

    }
    
    public void setChoice(Household household, Person person) {

    	// Alternative index 1, the second alternative, means an auto is available. Any other index
    	// leaves the person without one.
    	byte autos = (byte)getChoice(household, person);
    	person.setAutoAvailable(autos==1);

    }
    
    /**
     * Returns the 0-based index of the chosen alternative. If no alternative is available, it logs
     * the case and throws a RuntimeException.
     */
    private int getChoice( Household household, Person person ) {

        String choiceModelDescription = "";
        String decisionMakerLabel = "";
        String loggingHeader = "";
        String separator = "";

		if ( household.getDebugChoiceModels() ) {

    		household.logObject( logger, 100 );
    		logger.info( "Logging auto ownership choice model" );

    	}

    	setDmuAttributes(household, person);

        aoModel.computeUtilities(aoDmu, aoDmu.getDmuIndexValues());

        if ( household.getDebugChoiceModels() ) {
    	    
    	    aoModel.logUECResults( logger, "Auto ownership choice model" );

        }

    	// The random draw depends only on the household seed and the configured offset, so the
    	// same household gets the same number on every run.
    	long seed = household.getSeed()+ randomOffset;
    	random.setSeed( seed );
    	double rn = random.nextDouble();
        
        if ( aoModel.getAvailabilityCount() > 0 ) {
            
            // getChoiceResult returns a 1-based alternative number, and subtracting 1 converts it
            // to an array index.
            int chosen = aoModel.getChoiceResult( rn ) - 1;

            if ( household.getDebugChoiceModels() ) {
        		
        		double[] utilities = aoModel.getUtilities();
        		double[] probabilities = aoModel.getProbabilities();
        		boolean[] availabilities = aoModel.getAvailabilities();
        		String[] altNames = aoModel.getAlternativeNames();
        			
        		logger.info( "Household Id: " + household.getId() );
        		logger.info( "Alternative                    Utility       Probability           CumProb" );
        		logger.info( "--------------------    --------------    --------------    --------------" );
 
        		double cumProb = 0.0D;
        		// The cumulative probability column shows the interval the random number falls in
        		// to select each alternative.
        		for ( int k=0; k < aoModel.getNumberOfAlternatives(); k++ ) {
        			
        			cumProb+=probabilities[k];
        			
        			String altString = String.format( "%-3d  %s", k+1, altNames[k] );
            		logger.info( String.format( "%-20s%15s%18.6e%18.6e%18.6e", altString, availabilities[k+1], utilities[k], probabilities[k], cumProb ) );      			
        			
        		}
        		
        		logger.info( " " );
    			String altString = String.format( "%-3d  %s", chosen, altNames[chosen] );
        		logger.info( String.format( "Choice: %s, with rn=%.8f", altString, rn ) );
        		logger.info( separator );
        		logger.info( "" );
        		logger.info( "" );

        		aoModel.logAlternativesInfo( choiceModelDescription, decisionMakerLabel );
        		aoModel.logSelectionInfo( choiceModelDescription, decisionMakerLabel, rn, chosen );
        		aoModel.logLogitCalculations( choiceModelDescription, decisionMakerLabel );
        		
           	}
            

            return chosen;
            
        }
        else {
        	        	
        	logger.error(  String.format( "Exception caught for HHID=%d, no available auto ownership alternatives to choose from in choiceModelApplication.", household.getId()) );
        	household.logObject( logger, loggingHeader.length() );
        	aoModel.logUECResults( logger, loggingHeader );
        	logger.info( "" );
        	logger.info( "" );

        	throw new RuntimeException();
        	
        }
        
    }

}
