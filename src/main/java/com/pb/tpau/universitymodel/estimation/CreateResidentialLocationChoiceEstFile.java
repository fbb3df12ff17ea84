package com.pb.tpau.universitymodel.estimation;

import com.pb.common.datafile.OLD_CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.matrix.Matrix;
import com.pb.common.matrix.MatrixReader;
import com.pb.common.util.PropertyMap;
import com.pb.common.util.ResourceUtil;
import com.pb.tpau.common.TazDataManager;
import com.pb.tpau.universitymodel.Accessibilities;
import com.pb.tpau.universitymodel.DmuFactory;
import com.pb.tpau.universitymodel.DmuFactoryIf;
import com.pb.tpau.universitymodel.Household;
import com.pb.tpau.universitymodel.Person;
import com.pb.tpau.universitymodel.Tour;
import com.pb.tpau.universitymodel.TourModeChoiceModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CreateResidentialLocationChoiceEstFile {

	
	TableDataSet inputData;
	TazDataManager tazDataManager;
	TourModeChoiceModel tourModeChoiceModel;	
	private static Logger logger = Logger.getLogger("universityModel");
	
	private HashMap<String, String> rbMap;
	
	String inputFile;
	String outputFile;
	
	private int universityTaz;
	private int firstPurposeNumber;						//for setting the purpose value
	private Accessibilities accessibilities;
	float[] modeLogsums;

	Matrix distance;

	
	/*
	 * constructor
	 */
	public CreateResidentialLocationChoiceEstFile ( HashMap<String, String> rbMap, String inputFile, String outputFile ) {
		this.rbMap = rbMap;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		// TazDataManager is obtained through getInstance instead of being constructed here.
		tazDataManager = TazDataManager.getInstance( rbMap );
		
		universityTaz = PropertyMap.getIntegerValueFromPropertyMap( rbMap, "University.referenceTaz" );
		
		firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap( rbMap, "firstPurposeNumber" );
		
		accessibilities = new Accessibilities( rbMap );
		
		// setup must run before getNumberOfModes is used to size modeLogsums.
		accessibilities.setup();
		modeLogsums = new float[accessibilities.getNumberOfModes()];
		

	}
	
    private void readData(String inputFile) {
    	
        logger.info("Begin reading the data in file " + inputFile);
        try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
            inputData = csvFile.readFile(new File(inputFile));
        } 
        catch (IOException e) {
            // The checked IOException is rethrown unchecked, so a missing input file stops the
            // run.
            throw new RuntimeException(e);
        }
        logger.info("End reading the data in file " + inputFile);
    }
    
    private PrintWriter createOutputFile(String outputFile, int numberOfTazs) {
    	PrintWriter tourWriter = null;
        try {
        	tourWriter = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
        }
        catch (IOException e) {
            logger.fatal("Could not open file " + outputFile + " for writing\n");
            throw new RuntimeException();
        }
        
    	//write header record
        String tourHeaderString = new String( "hhid,perid,tourid,income,adults,autos,age,departTime,arriveTime,originTaz,destinationTaz,purpose,choiceNumber" );
        for (int i=0; i < numberOfTazs; i++) {
        	tourHeaderString += ",lgsm_" + (i+1);
        }
        for (int i=0; i < numberOfTazs; i++) {
        	tourHeaderString += ",dist_" + (i+1);
        }

        //add some accessibility measures
        tourHeaderString += ",sovLogsum,walkTransitLogsum,universityDistance,nonMotorFactor,autoDependency"; 
        
		tourHeaderString += "\n";

        tourWriter.print( tourHeaderString );
        
        return tourWriter;
    }

    
    /*
     * createEstimationFile
     * 
     * sets up DmuFactory, TourModeChoiceModel, TazData, household objs
     * sets up output file
     * goes through each record of input file and: 
     * 		creates household, person, tour objs
     * 		runs model for each taz and captures Logsums 
     * 		determines selected TazChoice value
     * 		writes Logsums, choice information to file
     */
	
	public void createEstimationFile () {
		
		//create needed obj to get logsums from model dmu
		DmuFactoryIf dmuFactory = new DmuFactory();
		tourModeChoiceModel = new TourModeChoiceModel( rbMap, dmuFactory );
		// The mode choice model must be set up before any getLogsum call in the record loop.
		tourModeChoiceModel.setup();
		
		readData( inputFile );
		
		//set up for outdata files
		int[] tazs = tazDataManager.getTazs();
		double[] logsums = new double[tazs.length];
		float[] distances = new float[tazs.length];

		// The header gets one lgsm_ and one dist_ column per TAZ. Its count must stay equal to the
		// logsums and distances lengths that writeTour prints.
		PrintWriter outWriter = createOutputFile ( outputFile, logsums.length );
		
		String distFileName = rbMap.get( "databank.FileName" );			
		String distMatrixName = rbMap.get( "databank.DistanceMatrixName" );
	    // The distance matrix is read once here and shared by the TAZ loop and
	    // appendAccessibilities.
	    distance = MatrixReader.readMatrix( new File( distFileName ), distMatrixName ); 		
		
		//iterate through records in data file and get needed information
		for (int i = 1; i <= inputData.getRowCount(); i++) {
		    
			Household household = createHousehold ( inputData, i );
			Person person = createPerson ( inputData, i );
			Tour tour = createTour ( inputData, i );
			person = insertTourIntoPerson ( tour, person );
			household = insertPersonIntoHousehold ( person, household );

			logger.info("Processing record: " + i);
			
			//will only debug first record
			if (i == 1) {
				household.setDebugChoiceModels( true );
			}
		
			//need to know the selected taz for the record
			int chosenTaz = household.getTaz();
			int choice = -1;
			
			//go through all tazs and get Logsums for each
			for (int j = 0; j < tazs.length; j++) {
				
				//get logsum for taz
				int tazNumber = tazs[j];
				// The origin is moved through every TAZ to get a logsum per candidate home
				// location, so the tour's real origin is overwritten inside this loop.
				tour.setOriginTaz(tazNumber);
				
				if (chosenTaz == tazNumber)
					//need to make sure choice matches the column number of the choice report
						choice = j + 1;
				
				double logsum = tourModeChoiceModel.getLogsum( household, person, tour, logger, "Tour MC Logsums from TAZ " + tour.getOriginTaz() +
						" to TAZ: " + tour.getDestinationTaz(), "HH ID: "+household.getId()+" Pers ID "+person.getId()+" Tour ID: "+tour.getId() );
				logsums[j] = logsum;
				
				//grab the distance from the taz to the university
				distances[j] = distance.getValueAt( tour.getOriginTaz(), tour.getDestinationTaz() );
			}
			
			//reset the origin taz back to the chosen taz
			tour.setOriginTaz(chosenTaz);
			
			//write tour data to file
			writeTour( household, person, tour, choice, logsums, distances, outWriter ); 
		}
		
		//flush and close the writer
		outWriter.flush();
		outWriter.close();
		
		logger.info("Complete!");
		
	}
	
	/*
	 * createTour
	 * 
	 * creates and returns a Tour and sets univ tazNumber as destination and
	 * home Taz as origin
	 */
	
	public Tour createTour( TableDataSet tourData, int rowNumber ) {
		
		// Tour and person ids are fixed at 1, so each household built here carries one person with
		// one tour.
		byte id = 1;
		int originTaz = (int)tourData.getValueAt ( rowNumber, "HomeTAZ" );
		int destinationTaz = universityTaz;		//set univ taz
		int departurePeriod = 11;
		int arrivalPeriod = 29;
		// Purpose is stored relative to firstPurposeNumber, and writeTour adds firstPurposeNumber
		// back, so the file always shows purpose 1. For example, with firstPurposeNumber 1 the
		// tour holds 0 and the record writes 1.
		byte purpose = (byte)(1-firstPurposeNumber);
		
		Tour tour = new Tour(id);
		tour.setOriginTaz( originTaz );
		tour.setDestinationTaz( destinationTaz );
		tour.setDepartTime( (byte)departurePeriod );
		tour.setArriveTime( (byte)arrivalPeriod );
		tour.setPurpose( purpose );
		
		return tour;
	}

	/*
	 * insertTourIntoPerson
	 * 
	 * appends tour to the tours of a person obj 
	 */
	
	public Person insertTourIntoPerson( Tour tour, Person person ) {

		//copy old tours into array
		Tour[] oldTours = person.getTours();
		
		//if no old tours, create new array
		if (oldTours == null) {
			int tourLength = 1;
			Tour[] newTours = new Tour[tourLength];
			newTours[0] = tour;
			person.setTours( newTours );
		}
		else {
			// The array is copied into one slot larger, so appended tours keep their order.
			int tourLength = oldTours.length;
			Tour[] newTours = new Tour[tourLength+1];
			
			//copy existing tour to new array
			for (int i=0; i < tourLength; i++) {
				newTours[i] = oldTours[i];
			}
			
			//add new tour to array
			newTours[tourLength] = tour;
			person.setTours( newTours );
		}
		return person;
	}
	
	/*
	 * createHousehold
	 * 
	 * read tourData
	 * creates and returns Household with needed information
	 */
	
	public Household createHousehold( TableDataSet tourData, int rowNumber ) {
		
		int id = (int)tourData.getValueAt ( rowNumber, "SAMPN" );
		int income = (int)tourData.getValueAt ( rowNumber, "income" );
		int taz = (int)tourData.getValueAt ( rowNumber, "HomeTAZ" );
		// hhsize is the input value plus one before the caps below.
		byte hhsize = (byte)(tourData.getValueAt ( rowNumber, "hhsize" )+1);
		byte under18 = (byte)tourData.getValueAt ( rowNumber, "AGE18" );
		byte autos = (byte)tourData.getValueAt ( rowNumber, "hhveh" );
		
		//household desc
		byte hhdesc = (byte)tourData.getValueAt ( rowNumber, "hhdesc" );
		
		//get continuous income from the income category
		int incomeContinuous = 0;
		switch ( income ) {
		case 1: incomeContinuous = 7500;
				break;
		case 2: incomeContinuous = 12500;
				break;
		case 3: incomeContinuous = 20000;
				break;
		case 4: incomeContinuous = 25000;
				break;
		case 5: incomeContinuous = 30000;
				break;
		case 6: incomeContinuous = 42500;
				break;
		case 7: incomeContinuous = 62500;
				break;
		case 8: incomeContinuous = 87500;
				break;
	    // Any income category outside 1-8 falls back to 20000.
	    default: incomeContinuous = 20000;
		}
		
		//if not a family, there are no under 18 at home
		if ( hhdesc != 5) {
			// A non-family household is treated as one adult with no children, whatever hhsize
			// says.
			hhsize = 1;
			under18 = 0;
		}
		
		hhsize = (byte)Math.min(hhsize, 7);
		under18 = (byte)Math.min(under18, 7);
		// Both counts are capped at 7 and adults is at least 1. For example, hhsize 4 with under18
		// 2 gives 2 adults, and under18 above hhsize still gives 1.
		byte adults = (byte)Math.max(hhsize-under18, 1);
		
		Household household = new Household(id);
		household.setIncome( incomeContinuous );
		household.setAdults( adults );
		household.setAutos( autos );
		household.setTaz( taz );
		household.setDebugChoiceModels( false );
		
		
		return household;
	}   
	
	/*
	 * createPerson
	 * 
	 * creates and returns a Person with needed information 
	 */
	
	public Person createPerson ( TableDataSet tourData, int rowNumber ) {
		
		float ageRaw = tourData.getValueAt( rowNumber, "AGE" );
		// Capping at 120 keeps the age within the byte range before the cast.
		byte ageCap = (byte)Math.min( ageRaw, 120 );
		byte id = 1;
		
		Person person = new Person(id);
		person.setAge( ageCap );
		
		return person;
	}
	
	/*
	 * insertPersonIntoHousehold
	 * 
	 * inserts person obj into household unless a person with the same id is already there
	 */
	
	public Household insertPersonIntoHousehold( Person person, Household household ) {
		
		//copy old persons into array
		Person[] oldPersons = household.getPersons();
		
		if (oldPersons != null) {
	    	for (int i=0; i < oldPersons.length; i++) {
	    		// A person whose id is already present leaves the household unchanged and
	    		// unappended.
	    		if (oldPersons[i].getId() == person.getId()) {
	    			return household;
	    		}
	    	}
			
		}
		
		//if no old persons
		if (oldPersons == null) {
			int personLength = 1;
			Person[] newPersons = new Person[personLength];
			newPersons[0] = person;
			household.setPersons( newPersons );
		}
		else {
			int personLength = oldPersons.length;
			Person[] newPersons = new Person[personLength+1];
			
			for (int i=0; i < personLength; i++) {
				newPersons [i] = oldPersons[i];
			}
			
			//add new person to array
			newPersons[personLength] = person;
			household.setPersons ( newPersons );
		}
		return household;
	}
	
	
	/*
	 * writeTour
	 * 
	 * writes tour data and model data to writer
	 */


	private void writeTour( Household household, Person person, Tour tour, int choice, double[] logsums, float[] distances, PrintWriter writer ) {

	    String record =  new String( household.getId() + "," + person.getId() + "," + tour.getId() + "," + 
	    		household.getIncome() + "," + household.getAdults() + "," + household.getAutos() + "," + person.getAge() + "," +  
	    		tour.getDepartTime() + "," + tour.getArriveTime() + "," + tour.getOriginTaz() + "," + tour.getDestinationTaz() + "," +
	    		(tour.getPurpose()+firstPurposeNumber) + "," + choice );
	    
	    for (int i=0; i < logsums.length; i++) {
	    	// Each value is printed with a width of 9 and 4 decimals, so short numbers carry
	    	// leading spaces inside the CSV field.
	    	record += "," + String.format("%9.4f", logsums[i]);
	    }

	    for (int i=0; i < distances.length; i++) {
	    	record += "," + String.format("%9.4f", distances[i]);
	    }
	    
	    //add additional accessibilities/auxilary data 
	    record = appendAccessibilities( record, tour.getOriginTaz(), tour.getDestinationTaz() );
	    
	    record += "\n";
	    
	    writer.print( record );
	}

	/*
	 * appends to the record, for the household taz and university taz pair:
	 * logsumSov = sov mode logsum
	 * logsumWalkTransit = walk transit mode logsum
	 * distance = distance from household taz to university taz
	 * nonMotorFactor = 0 at 1.0 or less distance, rising to 1 at 3.0 or more distance
	 * autoDependency = min(max(0, sovLog - walkLog) / 3.0, 1) * nonMotorFactor
	 */
	
	public String appendAccessibilities ( String record, int householdTaz, int universityTaz ) {

		//calculate and return the mode choice logsums
		modeLogsums = accessibilities.calculateModeLogsums(householdTaz, universityTaz, modeLogsums, false);
		
		//set out values to local variables for convenience
		float logsumSOV = modeLogsums[0];
		// Index 0 is read as SOV and index 2 as walk transit, in the order of the header columns
		// sovLogsum and walkTransitLogsum.
		float logsumWalkTransit = modeLogsums[2];
		float universityDistance = distance.getValueAt( householdTaz, universityTaz );
		
		//non motorized factor from the distance, bounded between 1.0 and 3.0
		float nonMotorFactor = (float)(0.5*Math.min(Math.max(universityDistance,1.0),3.0) - 0.5);

		float logsumDiff = 0.0f;
	    // A walk-transit logsum above the SOV logsum leaves the difference at 0, so autoDependency
	    // is never negative.
	    if (logsumSOV>=logsumWalkTransit){
	   		logsumDiff = logsumSOV-logsumWalkTransit;
	    }
	    // The difference is scaled by 3 and capped at 1, then weighted. For example, SOV -1.0 and
	    // walk-transit -4.0 give 3.0/3 = 1, and with nonMotorFactor 0.5 the result is 0.5.
	    logsumDiff = (float)(Math.min(logsumDiff/3.0,1.0)*nonMotorFactor);
		
	    //append to record
		record += ("," + String.format("%9.4f", logsumSOV));
		record += ("," + String.format("%9.4f", logsumWalkTransit));
		record += ("," + String.format("%9.4f", universityDistance));
		record += ("," + String.format("%9.4f", nonMotorFactor));
		record += ("," + String.format("%9.4f", logsumDiff));
		
		return record;
	}

	
	public static void main(String[] args) {
	    String propertiesFile = null;

	    logger.info( "Create Residential Location Choice Estimation File");

	    if (args.length == 0) {
	        logger.error(String.format("no properties file base name (without .properties extension) was specified as an argument."));
	        return;
	    }

	    propertiesFile = args[0];

	    // The properties base name is given without the .properties extension.
	    HashMap<String, String> pMap = ResourceUtil
	            .getResourceBundleAsHashMap(propertiesFile);

	    String inputFile = null;
	    String outputFile = null;
	    // Options are read as flag/value pairs after the properties name. An option that is absent
	    // leaves its file name null.
	    for (int i = 1; i < args.length; i++) {
	        if (args[i].equalsIgnoreCase("-inputFile")) {
	            inputFile = args[i + 1];
	        }
	        if (args[i].equalsIgnoreCase("-outputFile")) {
	            outputFile = args[i + 1];
	        }
	    }
	    
	    CreateResidentialLocationChoiceEstFile rlcEstFile = new CreateResidentialLocationChoiceEstFile( pMap, inputFile, outputFile );
	    rlcEstFile.createEstimationFile();
	}
	
}
