/*
 * Builds a per-person CSV of work and school accessibility measures from a survey file.
 * createEstimationFile sets up the tour mode choice model and Accessibilities, reads the input
 * rows and opens the output. The header needs the mode names, so Accessibilities must already be
 * set up at that point. It then loads a distance skim. For each row it builds a minimal household
 * and person and adds a fixed-period work tour, school tour or both, one for each nonzero
 * destination TAZ. It writes the mode choice logsum, the skim distance and the per-mode logsums
 * for each tour. main takes the properties base name and the input and output paths from the
 * command line.
 */
package com.pb.tpau.universitymodel.estimation;

import com.pb.common.datafile.OLD_CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.matrix.Matrix;
import com.pb.common.matrix.MatrixReader;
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
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CreateMandatoryLogsumFile {
	/**
	 * Input rows, filled by readData and read by row number starting at 1.
	 */
	TableDataSet inputData;
	TazDataManager tazDataManager;
	TourModeChoiceModel tourModeChoiceModel;
	Accessibilities accessibilities;
	private static Logger logger = Logger.getLogger( "universityModel" );
	private HashMap<String,String> rbMap;
	String inputFile;
	String outputFile;


	/**
	 * Only stores the settings and paths; the models are built later in createEstimationFile.
	 */
	public CreateMandatoryLogsumFile ( HashMap<String,String> rbMap, String inputFile, String outputFile ) {
		this.rbMap = rbMap;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		tazDataManager = TazDataManager.getInstance( rbMap );
	}
	
 	
	/**
	 * An IOException is rethrown unchecked, which ends the run.
	 */
	private void readData ( String inputFile ) {

		logger.info("Begin reading the data in file " + inputFile);

		try
		{
			OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
			inputData = csvFile.readFile(new File(inputFile));
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException(e);
		}

		logger.info("End reading the data in file " + inputFile);

	}

	/**
	 * Writes the header at once: eight fixed columns, then one wrkls_ column per mode, then one
	 * schls_ column per mode, in mode order. For example, two modes a and b give
	 * ...,wrkls_a,wrkls_b,schls_a,schls_b. writeTour emits its values in this same order.
	 */
	private PrintWriter createOutputFile ( String outputFile ) {
		PrintWriter tourWriter = null;
		try {
			tourWriter = new PrintWriter ( new BufferedWriter ( new FileWriter (outputFile ) ) );
		} catch ( IOException e ) {
			logger.fatal( "Could not open file " + outputFile + " for writing\n");
			throw new RuntimeException();
		}
		String tourHeaderString = new String ("sampn,perno,workTaz,workLogsum,workDistance,schoolTaz,schoolLogsum,schoolDistance");
		String[] modeNames = accessibilities.getModeNames();
		for (int i=0; i < modeNames.length; i++) {
			tourHeaderString = tourHeaderString + ",wrkls_" + modeNames[i];
		}
		for (int i=0; i < modeNames.length; i++) {
			tourHeaderString = tourHeaderString + ",schls_" + modeNames[i];
		}
		tourHeaderString += "\n";
		tourWriter.print(tourHeaderString);


		return tourWriter;

	}
	public void createEstimationFile(){
		DmuFactoryIf dmuFactory = new DmuFactory();
		tourModeChoiceModel = new TourModeChoiceModel( rbMap, dmuFactory );
		tourModeChoiceModel.setup();
	    accessibilities = new Accessibilities( rbMap );
	    accessibilities.setup();
		readData ( inputFile );
		PrintWriter outWriter = createOutputFile( outputFile );
	    // The skim file and matrix name come from the properties; distances are looked up by
	    // origin TAZ and destination TAZ.
	    String distFileName        = rbMap.get( "matrix.DistanceFileName" );
	    String distMatrixName      = rbMap.get( "matrix.DistanceMatrixName" );
	    Matrix distance = MatrixReader.readMatrix(new File(distFileName), distMatrixName);

		// Rows are numbered from 1.
		for ( int i = 1; i <= inputData.getRowCount(); i++ ) {
			logger.info("Processing record: " + i);
			Household household = createHousehold( inputData, i );
			Person person = createPerson( inputData, i );
			Tour tour = null;
			// Only the first record runs the choice models in debug mode.
			if ( i==1 ) household.setDebugChoiceModels( true );
			int workTaz = (int) inputData.getValueAt( i, "wtaz" );
			int schoolTaz = (int) inputData.getValueAt( i, "staz" );
			// -999 marks a missing work or school tour in the output; in that case the per-mode
			// logsums stay zero.
			double workLogsum = -999;
			double workDistance = -999;
			double schoolLogsum = -999;
			double schoolDistance = -999;
			float[] workModeLogsums = new float[accessibilities.getNumberOfModes()];
			float[] schoolModeLogsums = new float[accessibilities.getNumberOfModes()];
			Arrays.fill(workModeLogsums, 0.0f);
			Arrays.fill(schoolModeLogsums, 0.0f);
			// A TAZ of 0 means the person has no tour of that kind.
			if ( workTaz != 0 ) {
				tour = createWorkTour ( inputData, i );
				person = insertTourIntoPerson( tour, person );
				household = insertPersonIntoHousehold ( person, household );
				workLogsum = tourModeChoiceModel.getLogsum(household, person, tour, logger,
						"Tour DC Logsums from TAZ " + tour.getOriginTaz() + " to TAZ: " + workTaz,
						"HH ID: " + household.getId() + " Pers ID " + person.getId() + " Tour ID: " + tour.getId() );
				workDistance = distance.getValueAt( tour.getOriginTaz(), workTaz );
				workModeLogsums = accessibilities.calculateModeLogsums( tour.getOriginTaz(), workTaz, workModeLogsums, household.getDebugChoiceModels() );
			}
			if ( schoolTaz != 0 ) {
				// When both TAZs are set, the person already holds the work tour. The school tour
				// is therefore appended as the second tour. The household keeps a single copy of
				// the person, because insertPersonIntoHousehold skips a matching id.
				tour = createSchoolTour ( inputData, i );
				person = insertTourIntoPerson( tour, person );
				household = insertPersonIntoHousehold ( person, household );
				schoolLogsum = tourModeChoiceModel.getLogsum(household, person, tour, logger,
						"Tour DC Logsums from TAZ " + tour.getOriginTaz() + " to TAZ: " + schoolTaz,
						"HH ID: " + household.getId() + " Pers ID " + person.getId() + " Tour ID: " + tour.getId() );
				schoolDistance = distance.getValueAt( tour.getOriginTaz(), schoolTaz );
				schoolModeLogsums = accessibilities.calculateModeLogsums( tour.getOriginTaz(), schoolTaz, schoolModeLogsums, household.getDebugChoiceModels() );
			}

			writeTour ( household, person, workTaz, workLogsum, workDistance, schoolTaz, schoolLogsum, schoolDistance, workModeLogsums, schoolModeLogsums, outWriter );

		}
		// Closing flushes the buffered writer; before this, rows may not be fully written to disk.
		outWriter.close();
		logger.info ( "Complete!");
	}

	/**
	 * Builds a work tour with id 1 and purpose 1 from the home TAZ to wtaz. Departure and arrival
	 * periods are fixed at 6 and 29 for every record.
	 */
	public Tour createWorkTour ( TableDataSet tourData, int rowNumber ) {
		byte id = 1;
		int originTaz = (int) tourData.getValueAt( rowNumber, "taz");
		int destinationTaz = (int) tourData.getValueAt( rowNumber, "wtaz");
		int departurePeriod = 6;
		int arrivalPeriod = 29;
		Tour tour = new Tour( id );
		tour.setOriginTaz( originTaz );
		tour.setDestinationTaz( destinationTaz);
		tour.setDepartTime( (byte) departurePeriod);
		tour.setArriveTime( (byte) arrivalPeriod);
		tour.setPurpose( (byte) 1 );

		return tour;

	}
	/**
	 * Uses the same fixed periods as the work tour, with id 2 and destination staz. The purpose is
	 * 2 when pertype is below 5 and 3 otherwise; for example, pertype 4 gives 2 and pertype 5
	 * gives 3.
	 */
	public Tour createSchoolTour ( TableDataSet tourData, int rowNumber ) {
		byte id = 2;
		int originTaz = (int) tourData.getValueAt( rowNumber, "taz");
		int destinationTaz = (int) tourData.getValueAt( rowNumber, "staz");
		int departurePeriod = 6;
		int arrivalPeriod = 29;
		int ptype = (int) tourData.getValueAt( rowNumber, "pertype");
		Tour tour = new Tour ( id );
		tour.setOriginTaz( originTaz );
		tour.setDestinationTaz( destinationTaz );
		tour.setDepartTime( (byte) departurePeriod );
		tour.setArriveTime( (byte) arrivalPeriod );
		if ( ptype < 5 ) {
			tour.setPurpose( (byte) 2 );
		} else {
			tour.setPurpose( (byte) 3 );
		}
		return tour;
	}

	/**
	 * Appends by copying the tours into an array one element longer; a person with no tour array
	 * gets a one-element array. The same person object is changed and returned.
	 */
	public Person insertTourIntoPerson ( Tour tour, Person person  ) {
		Tour[] oldTours = person.getTours();
		if ( oldTours == null ) {
			int tourLength = 1;
			Tour[] newTours = new Tour[tourLength];
			newTours[0] = tour;
			person.setTours( newTours );
		} else {
			int tourLength = oldTours.length;
			Tour[] newTours = new Tour[tourLength+1];
			for ( int i = 0; i < tourLength; i++ ) {
				newTours[i] = oldTours[i];
			}
			newTours[tourLength] = tour;
			person.setTours( newTours );
		}


		return person;

	}

	/**
	 * Sets only the id, income, adults (hh16up) and autos (hhveh). The two counts are cast to
	 * byte, and debug output starts off.
	 */
	public Household createHousehold( TableDataSet tourData, int rowNumber ) {
		int id = (int) tourData.getValueAt( rowNumber, "sampn" );
		int income = (int) tourData.getValueAt( rowNumber, "income" );
		byte adults = (byte) tourData.getValueAt( rowNumber, "hh16up" );
		byte autos = (byte) tourData.getValueAt( rowNumber, "hhveh" );
		Household household = new Household( id );
		household.setIncome( income );
		household.setAdults( adults );
		household.setAutos( autos );
		household.setDebugChoiceModels( false );
		return household;
	}

	public Person createPerson ( TableDataSet tourData, int rowNumber ) {
		float ageRaw = tourData.getValueAt( rowNumber, "age" );
		// Capping at 120 keeps the age within byte range before the cast; for example, a raw age
		// of 130 is stored as 120.
		byte ageCap = (byte) Math.min( ageRaw, 120 );
		byte id = (byte) tourData.getValueAt( rowNumber, "perno" );
		Person person = new Person( id );
		person.setAge( ageCap );
		return person;
	}

	/**
	 * Returns the household unchanged when a person with the same id is already present. Otherwise
	 * it appends the person into a copy one element longer.
	 */
	public Household insertPersonIntoHousehold ( Person person, Household household ) {
		Person[] oldPersons = household.getPersons();
		if ( oldPersons != null ) {
			for ( int i = 0; i < oldPersons.length; i++ ) {
				if ( oldPersons[i].getId() == person.getId() ) { return household; } 
			}
		}
		if ( oldPersons == null ) {
			int personLength = 1;
			Person[] newPersons = new Person[personLength];
			newPersons[0] = person;
			household.setPersons( newPersons );
		} else {
			int personLength = oldPersons.length;
			Person[] newPersons = new Person[personLength+1];
			for ( int i = 0; i < personLength; i++ ) {
				newPersons[i] = oldPersons[i];
			}
			newPersons[personLength] = person;
			household.setPersons( newPersons );
		}

		return household;

	}

	/**
	 * Numbers use Java's default double and float formatting, so -999 is written as -999.0.
	 */
	private void writeTour ( Household household, Person person, int workTaz, double workLogsum, double workDistance, int schoolTaz, double schoolLogsum, double schoolDistance, float[] workModeLogsums, float[] schoolModeLogsums, PrintWriter writer ) {
		String record = new String( household.getId() + "," + person.getId() + "," + workTaz + "," + workLogsum + "," + workDistance + "," + schoolTaz + "," + schoolLogsum + "," + schoolDistance );
		for (int i=0; i < workModeLogsums.length; i++) {
			record += "," + workModeLogsums[i];		}
		for (int i=0; i < schoolModeLogsums.length; i++) {
			record += "," + schoolModeLogsums[i];		}
		record += "\n";
		writer.print( record );
	}

	/**
	 * Expects the properties base name (without extension) first, followed by the -inputFile and
	 * -outputFile flags in any order.
	 */
	public static void main(String[] args)
	{
		String propertiesFile         = null;
		logger.info ( "Create Mandatory Tour Logsum File" );
		if (args.length == 0)
		{
		  logger.error ( String.format ( "no properties file base name (without .properties extension) was specified as an argument." ) );
		  return;
		}
		else propertiesFile = args[0];


		HashMap<String, String> pMap = ResourceUtil.getResourceBundleAsHashMap(propertiesFile);

		String inputFile = null;
		String outputFile = null;
	
		// Flags match case-insensitively, and the argument after each flag is taken as its value.
		for (int i=1; i < args.length; i++)
		{
			if ( args[i].equalsIgnoreCase( "-inputFile" )) inputFile = args[i+1];
			if ( args[i].equalsIgnoreCase( "-outputFile" )) outputFile = args[i+1];
		}


		CreateMandatoryLogsumFile dcEstFile = new CreateMandatoryLogsumFile ( pMap, inputFile, outputFile );

		dcEstFile.createEstimationFile();
	}

}
