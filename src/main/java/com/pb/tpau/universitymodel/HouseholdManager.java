/*
 * Loads a synthetic population of households and persons from two tables named in the property
 * map. It derives each person's work, student and person type, counts adults and workers per
 * household, then appends group quarters households and writes a file of non-student workers by
 * zone and occupation. readSyntheticPopulation must run first, since it fills the household array
 * and the ID index that readPersons and getHousehold use. The sampling methods draw from the same
 * seeded random stream: they set dropped households' expansion factors to zero and scale up the
 * kept ones. writeOutputFiles then writes only households with a non-zero factor, with their
 * persons, tours and trips, and parking demand when the parking model is on.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.TazDataManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HouseholdManager {

    private static final String PROPERTIES_INPUT_HOUSEHOLD_FILE = "HouseholdManager.input.household.file";
    private static final String PROPERTIES_INPUT_PERSON_FILE = "HouseholdManager.input.person.file";

    private static final String PROPERTIES_OUTPUT_HOUSEHOLD_FILE = "HouseholdManager.output.household.file";
    private static final String PROPERTIES_OUTPUT_PERSON_FILE = "HouseholdManager.output.person.file";
    private static final String PROPERTIES_OUTPUT_TOUR_FILE = "HouseholdManager.output.tour.file";
    private static final String PROPERTIES_OUTPUT_TRIP_FILE = "HouseholdManager.output.trip.file";
    public static final String PROPERTIES_OUTPUT_PARKING_FILE = "HouseholdManager.output.parking.file";
    private static final String PROPERTIES_OUTPUT_WORKERS_FILE = "HouseholdManager.output.workersByTAZ.file";
    private static final String PROPERTIES_HOUSEHOLD_TRACE_LIST = "HouseholdManager.debug.HouseholdIds";
	private static final String PROPERTIES_PROCESS_DEBUG_HHS_ONLY = "HouseholdManager.debug.processHouseholdsOnly";

    private static final String PROPERTIES_CPI_FACTOR = "HouseholdManager.cpiFactor";
	private static final String PROPERTIES_RUNMODEL = "UniversityParkingLotChoiceModel.RunModel";
    private static final String PROPERTIES_RNG_SEED = "HouseholdManager.randomSeed";

    private static final String PROPERTIES_UNIVERSITY_REFERENCE_TAZ = "University.referenceTaz";
    private static final String PROPERTIES_TOD_PERIODS = "university.periods";


    private transient Logger logger = Logger.getLogger( "universityModel" );

    private Household[] households;
    //  households are indexed through the householdIDIndex array for quick
    //  access to the household with a particular ID.
    private int[] householdIDIndex;

    /**
     * IDs of households to trace, filled from a comma-separated property by
     * setDebugHouseholdsFromPropertyMap before any household is read.
     */
    private HashSet<Integer> householdTraceSet;

    /**
     * One seeded stream serves household seeds, person seeds and both sampling methods, so
     * changing the number or order of draws shifts every later value.
     */
    private MersenneTwister random;
    /**
     * The default is replaced in the constructor by the configured seed.
     */
    private long randomSeed = 198761;
    /**
     * Multiplies each household's adjusted income as it is read.
     */
    private float cpiFactor = 1;

    private HashMap<String, String> propertyMap;

    /**
     * When true, readHouseholds keeps only households in householdTraceSet.
     */
    private boolean runDebugHouseholdsOnly;
    private boolean runParkingModel;
    /**
     * Zone given as school zone to major-university students and workers in readPersons.
     */
    private int universityReferenceTaz;

    //  parkingDemand[zone][spaceType][marketSegment][period]
    private float[][][][] parkingDemand;
    /**
     * Maps zone numbers to the internal element rows used to index the worker and parking arrays.
     */
    TazDataManager tazManager;

    private Modes modes;

    /**
     * Constructor of the household manager.
     *
     * @param propertyMap
     */
    public HouseholdManager( HashMap<String, String> propertyMap ) {
        this.propertyMap = propertyMap;
        // The property map must be assigned first, because the trace list is read from it.
        setDebugHouseholdsFromPropertyMap();
        runDebugHouseholdsOnly = PropertyMap.getBooleanValueFromPropertyMap( propertyMap, PROPERTIES_PROCESS_DEBUG_HHS_ONLY );
        randomSeed = PropertyMap.getLongValueFromPropertyMap( propertyMap, PROPERTIES_RNG_SEED );
        random = new MersenneTwister();
        // Seeding here, before any file is read, makes household and person seeds repeatable for a
        // given seed and input.
        random.setSeed( randomSeed );
        cpiFactor = PropertyMap.getFloatValueFromPropertyMap( propertyMap, PROPERTIES_CPI_FACTOR );
        universityReferenceTaz = PropertyMap.getIntegerValueFromPropertyMap( propertyMap, PROPERTIES_UNIVERSITY_REFERENCE_TAZ );
        tazManager = TazDataManager.getInstance( propertyMap );
        runParkingModel = PropertyMap.getBooleanValueFromPropertyMap( propertyMap, PROPERTIES_RUNMODEL );
        modes = new Modes( propertyMap );
    }


    /**
     * Set up a set of the ID's of households to use for debugging.
     */
    private void setDebugHouseholdsFromPropertyMap() {
        householdTraceSet = new HashSet<Integer>();

        final String householdTraceStringList = propertyMap.get(PROPERTIES_HOUSEHOLD_TRACE_LIST);
        if ( householdTraceStringList != null) {
            final StringTokenizer householdTokenizer = new StringTokenizer( householdTraceStringList, "," );

            while( householdTokenizer.hasMoreTokens() ) {
                final String listValue = householdTokenizer.nextToken();
                // Each token is trimmed before parsing, so "12, 40" gives IDs 12 and 40; a
                // non-numeric entry throws NumberFormatException.
                final int idValue = Integer.parseInt( listValue.trim() );
                householdTraceSet.add( idValue );
            }
        }
    }


    public void readSyntheticPopulation() {

        //  Read households and persons from synthesized population files.  These
        //  get loaded into Household and Person objects, then group quarters
        //  households are appended to the household array.
        readHouseholds();
        // Persons must follow households, since each person is placed through getHousehold, which
        // relies on the ID index built by readHouseholds.
        readPersons();
        // Adults and workers are counted before group quarters households are appended, so those
        // households keep whatever counts they were built with.
        calculateHouseholdAttributesFromPersonsInHousehold();
        addGroupQuartersPopulation();

        // Runs after group quarters are appended, so their workers are included in the summary.
        summarizeWorkersByOccupationAndTAZ( propertyMap );

    }


    private void addGroupQuartersPopulation() {
        GroupQuartersPopulation gqPopulation = new GroupQuartersPopulation( propertyMap );
        gqPopulation.createPopulation();

        // With no file households the group quarters array is used as it is.
        if ( households == null )
            households = gqPopulation.getSynthesizedHouseholds();
        else {
            Household[] gqHouseholds = gqPopulation.getSynthesizedHouseholds();

            // File households keep their positions and group quarters households follow them;
            // householdIDIndex is not extended, so it covers file households only.
            Household[] newHouseholds = new Household[households.length+gqHouseholds.length];
            for (int i=0; i < households.length; i++)
                newHouseholds[i] = households[i];

            for (int i=0; i < gqHouseholds.length; i++)
                newHouseholds[i+households.length] = gqHouseholds[i];

            households = newHouseholds;
        }
    }


    public int getNumberOfHouseholds() {
        if( households == null)
            return 0;
        return households.length;
    }

    private void calculateHouseholdAttributesFromPersonsInHousehold() {

        //  compute adults and workers
        for ( int i=0; i < households.length; i++ ) {
            Household household = households[i];
            byte adults = 0;
            byte workers = 0;

            // Every slot of the persons array must hold a person here; readPersons fills slots in
            // file order.
            Person[] persons = household.getPersons();
            for ( int j=0; j < persons.length; j++ ) {
                Person person = persons[j];
                // Persons aged 18 or over count as adults, and anyone not coded as a non-worker
                // counts as a worker.
                if ( person.getAge() > 17 )
                    adults++;
                if ( person.getWorkStatus() != Person.WORKSTATUS_NONWORKER )
                    workers++;
            }

            household.setAdults( adults );
            household.setWorkers( workers );
        }

    }


    /**
     * read synthesized population households into their object.
     *
     */
    private void readHouseholds() {
        String fileName = propertyMap.get( PROPERTIES_INPUT_HOUSEHOLD_FILE );
        TableDataSet householdTable = TableDataSet.readFile( fileName );

        // The ID column is read once here only to find the largest ID for sizing the index.
        int[] ids = householdTable.getColumnAsInt("HHID");

        //  calculate size of array needed to track index from household ID back to array index
        int maxID = 0;
        for (int i=0; i < ids.length; i++)
            maxID = Math.max( maxID, ids[i] );

        // The index is sized by the largest ID, not the row count, so the lookup is a direct array
        // access; -99 marks IDs with no household.
        householdIDIndex = new int[ maxID + 1 ];
        Arrays.fill( householdIDIndex, -99 );

        //  create the household array and populate it with household attributes from synthesized population file
        households = new Household[householdTable.getRowCount()];
        // TableDataSet rows are 1-based; kept households fill the array in row order.
        int householdsKept = 0;
        for ( int rowNumber=1; rowNumber <= householdTable.getRowCount(); rowNumber++ ) {

            // The seed is drawn before the debug filter, so every row uses one draw and a kept
            // household gets the same seed whether or not only debug households run; a draw of
            // 0.123456789 gives 12345678.
            int seed = (int) ( random.nextDouble() * 100000000 );

            int id = (int)householdTable.getValueAt( rowNumber, "HHID" );

            Household h = new Household( id );

            // When only debug households are processed, non-trace rows are skipped.
            if ( runDebugHouseholdsOnly ) {
                boolean isTrace = isTraceHousehold( id );
                if (!isTrace)
                    continue;
            }

            int size = (int)householdTable.getValueAt( rowNumber, "np" );

            //  adults and workers are computed later from the persons in the household
			byte adults = 0;
            byte workers = 0;

            // Vehicles are capped at 127 so the count fits in a byte.
            byte autos = (byte)Math.min( householdTable.getValueAt( rowNumber, "veh" ), 127 );

            //  map the bld code to a building type
            int bld = (int)householdTable.getValueAt( rowNumber, "bld" );
            byte buildingType = -99;
            if ( bld == 1 )
                buildingType = Household.BUILDINGTYPE_MOBILEHOME;
            else if ( bld == 2 )
                buildingType = Household.BUILDINGTYPE_SINGLEFAMILY;
            else if ( bld == 3 )
                buildingType = Household.BUILDINGTYPE_TOWNHOUSE;
            else if ( bld >= 4 )
                buildingType = Household.BUILDINGTYPE_APARTMENT;

            if ( buildingType > Household.BUILDINGTYPE_MAXVALUE ) {
                logger.fatal("Error:  Building type " + bld + " is greater than max value " + Household.BUILDINGTYPE_MAXVALUE +
                        " for household ID " + h.getId() );
                throw new RuntimeException();
            }
            if ( buildingType < 0 ) {
                logger.fatal("Error:  Building type " + bld + " is not defined for household ID " + h.getId() );
                throw new RuntimeException();
            }

            // Every household starts with a factor of 1, which the sampling methods later multiply
            // or set to zero.
            int expansionFactor = 1;

            // Negative incomes are clipped to 0 before the CPI factor is applied, and the product
            // is truncated: 50000 with a factor of 1.1 gives 55000.
            int income = (int)( Math.max( householdTable.getValueAt( rowNumber, "hhincAdj" ), 0 ) *
                    cpiFactor );

            int npf = (int)householdTable.getValueAt( rowNumber, "npf" );
            
            int taz = (int)householdTable.getValueAt( rowNumber, "taz" );

            boolean debugChoiceModels = isTraceHousehold( h.getId() );

            h.setSize( size );
            h.setAdults( adults );
            h.setAutos( autos );
            h.setBuildingType( buildingType );
            // A household counts as a family only when npf is above 1.
            h.setFamily( npf > 1 );
            h.setDebugChoiceModels( debugChoiceModels );
            h.setExpansionFactor( expansionFactor );
            h.setIncome( income );
            h.setSeed( seed );
            h.setTaz( taz );
            h.setWorkers( workers );


            //  store this household into the household array
            households[householdsKept] = h;
            // The index stores the position in the compacted array, not the table row, because
            // skipped rows leave no gap.
            householdIDIndex[ id ] = householdsKept++;

        }
        // Trims unused slots, which exist only when debug filtering skipped rows.
        households = Arrays.copyOf( households, householdsKept );
        //  free table memory
        householdTable = null;
    }



    /**
     * returns true if this household is eligible for debugging.
     *
     * @param householdId
     */
    public boolean isTraceHousehold( int householdId ) {

        return householdTraceSet.contains( householdId );
    }



    private void readPersons() {
        String fileName = propertyMap.get(PROPERTIES_INPUT_PERSON_FILE);
        TableDataSet personTable = TableDataSet.readFile( fileName );

        //  create the persons and populate them with person attributes from synthesized population file
        for ( int rowNumber=1; rowNumber <= personTable.getRowCount(); rowNumber++ ) {
            // Created before the household lookup, so persons of excluded households are built and
            // then dropped.
            Person person = new Person((byte)0);

            int householdId = (int)personTable.getValueAt( rowNumber, "HHID" );
            int personId = (int)personTable.getValueAt( rowNumber, "sporder" );
            int age = (int)personTable.getValueAt( rowNumber, "agep" );
            int employmentStatus = (int)personTable.getValueAt( rowNumber, "esr" );
            int gender = (int)personTable.getValueAt( rowNumber, "sex" );
            int censusOccupation = (int)personTable.getValueAt( rowNumber, "occp" );
            int schoolEnrollment = (int)personTable.getValueAt( rowNumber, "schg" );
            int workHours = (int)personTable.getValueAt( rowNumber, "wkhp" );
            int uofotag = (int)personTable.getValueAt( rowNumber, "uofotag" );

            // For an ID marked absent this logs an error and returns null, which the check below
            // treats as an excluded household.
            Household household = getHousehold( householdId );

            //  it's possible that a household referenced by a person has been excluded to reduce
            //  memory or debug a particular segment of the sample.
            if ( household != null ) {

                Person[] persons = household.getPersons();

                //  put the person into the first empty slot of the household
                for ( int i=0; i < persons.length; i++ )
                    if ( persons[i] == null ) {
                        persons[i] = person;
                        // The person ID is the sporder value cast to a byte.
                        person.setId( (byte)personId );
                        break;
                    }

                // Drawn only for persons of kept households, so in debug-only runs person seeds
                // differ from those of a full run.
                int personSeed = (int) ( random.nextDouble() * 100000000 );

                person.setSeed( personSeed );
                person.setFemale( gender == 2);
                person.setAge( (byte)Math.min( age, 127 ) );


                //  work status: 1 = more than 30 hours, 2 = otherwise employed, 0 = not working
                if ( employmentStatus == 1 || employmentStatus == 2 || employmentStatus == 4 || employmentStatus == 5 ) {
                    if ( workHours > 30 )
                        person.setWorkStatus( Person.WORKSTATUS_FULLTIMEWORKER );
                    else
                        person.setWorkStatus( Person.WORKSTATUS_PARTTIMEWORKER );
                }
                else
                    person.setWorkStatus( Person.WORKSTATUS_NONWORKER );

                // Enrollment 1 is pre-K, 2 to 5 is K-12 and 6 or more is college; with no
                // enrollment, ages 6 to 16 are still treated as K-12.
                if ( schoolEnrollment >= 1 ) {
                    if ( schoolEnrollment == 1 )
                        person.setStudentStatus( Person.STUDENTSTATUS_PREKSTUDENT );
                    else if ( schoolEnrollment >= 2 && schoolEnrollment <= 5 )
                        person.setStudentStatus( Person.STUDENTSTATUS_K12STUDENT );
                    else {
                        person.setStudentStatus( Person.STUDENTSTATUS_COLLEGESTUDENT );
                    }
                }
                else {
                    if ( person.getAge() > 5 && person.getAge() < 17 )
                        person.setStudentStatus( Person.STUDENTSTATUS_K12STUDENT );
                    else
                        person.setStudentStatus( Person.STUDENTSTATUS_NONSTUDENT );
                }

                // The first matching test wins, so a 17-year-old college student is a university
                // student, and a 70-year-old part-time worker is a part-time worker, not retired.
                if ( person.getAge() <= 5 )
                    person.setPersonType( Person.PERSONTYPE_PRESCHOOLCHILD );
                else if ( person.getStudentStatus() == Person.STUDENTSTATUS_K12STUDENT && person.getAge() < 16 )
                    person.setPersonType( Person.PERSONTYPE_PREDRIVINGAGESTUDENT );
                else if ( person.getStudentStatus() == Person.STUDENTSTATUS_K12STUDENT && person.getAge() >= 16 )
                    person.setPersonType( Person.PERSONTYPE_DRIVINGAGESTUDENT );
                else if ( person.getStudentStatus() == Person.STUDENTSTATUS_COLLEGESTUDENT )
                    person.setPersonType( Person.PERSONTYPE_UNIVERSITYSTUDENT );
                else if ( person.getWorkStatus() == Person.WORKSTATUS_FULLTIMEWORKER )
                    person.setPersonType( Person.PERSONTYPE_FULLTIMEWORKER );
                else if ( person.getWorkStatus() == Person.WORKSTATUS_PARTTIMEWORKER )
                    person.setPersonType( Person.PERSONTYPE_PARTTIMEWORKER );
                else if ( person.getAge() < 65 )
                    person.setPersonType( Person.PERSONTYPE_NONWORKINGADULT );
                else
                    person.setPersonType( Person.PERSONTYPE_RETIREDADULT );


                // Only workers get an occupation; non-workers keep whatever value Person starts
                // with.
                if ( person.getWorkStatus() != Person.WORKSTATUS_NONWORKER ) {

                    //  recode occupation 8 as occupation 3
                    if ( censusOccupation == 8 )
                        censusOccupation = 3;

                    // Occupations are stored zero-based after the recode: code 1 becomes 0 and
                    // code 8 becomes 2.
                    person.setOccupation( (byte) ( censusOccupation-1 ) );
                }

                // Any positive uofotag marks a major-university student.
                person.setMajorUniversityStudent( uofotag > 0 );
                if (person.isMajorUniversityStudent() || person.isMajorUniversityWorker() )
                    person.setSchoolTaz( universityReferenceTaz );

            }

        }
    }



    /**
     * Return the household with the specified ID.
     *
     * @param householdID
     */
    public Household getHousehold( int householdID ) {

        // The ID must lie between 0 and the largest ID read from the household file, or the lookup
        // throws; only slots holding -99 return null.
        int index = householdIDIndex[householdID];
        if ( index == -99 ) {
            logger.error( "Error: Attempting to get a non-existant household from the household array (ID: " + householdID + " )" );
            return null;
        }
        else
            return households[index];
    }



    /**
     * Return the household array.
     */
    public Household[] getHouseholds() {
        return households;
    }



    /**
     * Samples only households with a major-university student or worker, keeping each with
     * probability sampleRate; others are left unchanged.
     */
    public Household[] getMajorUniversityHouseholds( float sampleRate ) {

        LinkedHashSet<Household> householdSet = new LinkedHashSet<Household>();
        int universityHouseholds = 0;

        for ( Household household : households )
            if ( containsMajorUniversityStudent( household ) || containsMajorUniversityWorker( household ) ) {
                universityHouseholds++;
                // One draw per university household, so the result depends on household order and
                // on earlier draws from the shared stream.
                double rand = random.nextDouble();
                if ( rand > sampleRate )
                    household.setExpansionFactor( 0 );
                else
                    householdSet.add( household );
            }


        // With no sampled households the array is empty and the scaling loop does not run.
        int numberOfSampledHouseholds = householdSet.size();
        // Factors are whole numbers, so each sampled household takes its step of the rounded running
        // total: 10 households with 3 sampled give 3, 4 and 3, which add up to 10.
        double scaleFactor = universityHouseholds / (double) numberOfSampledHouseholds;

        //  convert the sampled household set into an array and adjust expansion factors
        Household[] sampleHouseholds = new Household[numberOfSampledHouseholds];
        int householdNumber = 0;

        for ( Household household : householdSet ) {
            int householdScale = (int) ( Math.round( ( householdNumber + 1 ) * scaleFactor ) - Math.round( householdNumber * scaleFactor ) );
            // The existing factor is multiplied, so sampling twice compounds the scaling.
            household.setExpansionFactor( household.getExpansionFactor() * householdScale );
            sampleHouseholds[householdNumber] = household;
            householdNumber++;
        }


        return sampleHouseholds;
    }


    private boolean containsMajorUniversityStudent( Household household ) {

        for ( Person p : household.getPersons() )
            if ( p.isMajorUniversityStudent() )
                return true;

        return false;
    }


    private boolean containsMajorUniversityWorker( Household household ) {

        for ( Person p : household.getPersons() )
            if ( p.isMajorUniversityWorker() )
                return true;

        return false;
    }


    /**
     * Samples across all households with one draw each, keeping a household when its draw is at
     * most sampleRate.
     */
    public Household[] getHouseholds ( float sampleRate ) {

        LinkedHashSet<Household> householdSet = new LinkedHashSet<Household>();

        for ( Household household : households ) {
            double rand = random.nextDouble();
            if ( rand > sampleRate )
                household.setExpansionFactor( 0 );
            else
                householdSet.add( household );
        }


        int numberOfSampledHouseholds = householdSet.size();
        int totalHouseholds = households.length;

        // Factors are whole numbers, so each sampled household takes its step of the rounded running
        // total, and the factors add up to the total households.
        double scaleFactor = totalHouseholds / (double) numberOfSampledHouseholds;

        //  convert the sampled household set into an array and adjust expansion factors
        Household[] sampleHouseholds = new Household[numberOfSampledHouseholds];
        int householdNumber = 0;

        for ( Household household : householdSet ) {
            // With 7 households and 2 sampled the scale is 3.5, so the factors are round(3.5)-0 =
            // 4 and round(7)-4 = 3, adding up to 7.
            int householdScale = (int) ( Math.round( ( householdNumber + 1 ) * scaleFactor ) - Math.round( householdNumber * scaleFactor ) );
            household.setExpansionFactor( household.getExpansionFactor() * householdScale );
            sampleHouseholds[householdNumber] = household;
            householdNumber++;
        }


        return sampleHouseholds;
    }


    /**
     * Replaces the array without rebuilding householdIDIndex, so getHousehold keeps using the
     * positions from readHouseholds.
     */
    public void setHouseholds( Household[] households ) {
        this.households = households;
    }

	public void summarizeWorkersByOccupationAndTAZ(HashMap<String, String> propertyMap) {
		
		String outFileName = PropertyMap.getStringValueFromPropertyMap( propertyMap, PROPERTIES_OUTPUT_WORKERS_FILE );
        logger.info( "Writing non-student workers to file " + outFileName );
       	PrintWriter workerWriter = createPrintWriter( outFileName );
        workerWriter.print( "TAZ" );
        // One column per occupation from 0 to Person.OCCUPATION_MAXVALUE.
        for (int occupationSegment=0; occupationSegment <= Person.OCCUPATION_MAXVALUE; occupationSegment++)
            workerWriter.print( ",Occupation_" + occupationSegment );
        workerWriter.print( "\n" );

        int[] tazs = tazManager.getTazs();
        // The table has 7 occupation columns, so stored occupations must lie from 0 to 6.
        int[][] workersByOccupationAndTAZ = new int[tazs.length][7];
        for ( Household household : households ) {

            //  tally non-students who are working, by occupation, to write to file
            int taz = household.getTaz();
            // Converts the zone number to its row in the tally table, matching the order of
            // getTazs.
            int element = tazManager.getInternalElementNumber( taz );
            Person[] persons = household.getPersons();
            for ( Person person : persons ) {
                // Major-university students are left out even when they work.
                if ( person.getWorkStatus() != Person.WORKSTATUS_NONWORKER && !person.isMajorUniversityStudent() ) {
                    int occupation = person.getOccupation();
                    workersByOccupationAndTAZ[element][occupation]++;
                }
            }
        }

        //  write non-student workers by occupation and taz
        for (int i=0; i < workersByOccupationAndTAZ.length; i++) {
            workerWriter.print( tazs[i] );
            for (int occupation=0; occupation <= Person.OCCUPATION_MAXVALUE; occupation++)
                workerWriter.print( "," + workersByOccupationAndTAZ[i][occupation] );
            workerWriter.print( "\n" );
            workerWriter.flush();
        }
        workerWriter.close();
        logger.info( "Completed writing non-student workers to file " + outFileName );

	}

	public void writeOutputFiles(HashMap<String, String> propertyMap) {


		// create household, person, tour, and trip output files
		String householdFileName = PropertyMap.getStringValueFromPropertyMap( propertyMap, PROPERTIES_OUTPUT_HOUSEHOLD_FILE );
        String personFileName = PropertyMap.getStringValueFromPropertyMap( propertyMap, PROPERTIES_OUTPUT_PERSON_FILE );
        String tourFileName = PropertyMap.getStringValueFromPropertyMap( propertyMap, PROPERTIES_OUTPUT_TOUR_FILE );
        String tripFileName = PropertyMap.getStringValueFromPropertyMap( propertyMap, PROPERTIES_OUTPUT_TRIP_FILE );
        String parkingFileName = PropertyMap.getStringValueFromPropertyMap( propertyMap, PROPERTIES_OUTPUT_PARKING_FILE );

        logger.info( "Writing households to file " + householdFileName );
        logger.info( "Writing persons to file " + personFileName );
        logger.info( "Writing tours to file " + tourFileName );
        logger.info( "Writing trips to file " + tripFileName );

        PrintWriter householdWriter = createPrintWriter( householdFileName );
        PrintWriter personWriter = createPrintWriter( personFileName );
        PrintWriter tourWriter = createPrintWriter( tourFileName );
        PrintWriter tripWriter = createPrintWriter( tripFileName );
        // The parking file is created, and so truncated, even when the parking model is off. In
        // that case it is closed empty.
        PrintWriter parkingWriter = createPrintWriter( parkingFileName );


        // Each header is followed by its own newline because writeHeader ends without one.
        Household.writeHeader( householdWriter );
        Person.writeHeader( personWriter );
        Tour.writeHeader( tourWriter );
        Trip.writeHeader( tripWriter );
        householdWriter.print( "\n" );
        personWriter.print( "\n" );
        tourWriter.print( "\n" );
        tripWriter.print( "\n" );

        if ( runParkingModel ) {
            logger.info( "Writing parking data to file " + parkingFileName );
            writeParkingFileHeader( parkingWriter );
        }

        // write the sampled households with their persons, tours and trips
        for ( Household household : households ) {

            //  write households that have been sampled
            int expansionFactor = household.getExpansionFactor();
            // Households dropped by sampling have a factor of zero and are skipped with all their
            // persons, tours and trips.
            if ( expansionFactor != 0 ) {

                household.writeHousehold( householdWriter );
                householdWriter.print( "\n" );

                int householdId = household.getId();
                Person[] persons = household.getPersons();
                for ( Person person : persons ) {

                    // The household's expansion factor goes on every person, tour and trip record,
                    // so each record carries the household's weight.
                    person.writePerson( personWriter, householdId, expansionFactor );
                    personWriter.print( "\n" );
                    int personId = person.getId();
                    Tour[] tours = person.getTours();
                    if ( tours != null )
                        for ( Tour tour : tours ) {
                            int tourId = tour.getId();

                            tour.writeTour( logger, tourWriter, householdId, personId, expansionFactor );
                            tourWriter.print( "\n" );
                            // Demand is gathered while tours are written, so it covers only
                            // sampled households.
                            if ( runParkingModel )
                                countParkingDemand( household, person, tour );

                            Trip[] trips = tour.getTrips();

                            if ( trips != null )
                                for ( Trip trip : trips ) {
                                    trip.writeTrip( tripWriter, householdId, personId, tourId, expansionFactor );
                                    tripWriter.print( "\n" );
                                }
                        }
                }

                // Flushed after each household so written records reach disk as the run goes.
                householdWriter.flush();
                personWriter.flush();
                tourWriter.flush();
                tripWriter.flush();
            }
        }

        //  close output files
        householdWriter.close();
        personWriter.close();
        tourWriter.close();
        tripWriter.close();

        // Written only after every tour has been counted, since each row holds totals.
        if ( runParkingModel )
            writeParkingDemand( parkingWriter );
        parkingWriter.close();

	}

	
    /**
     * Also allocates the demand array, so it must run before countParkingDemand; when the parking
     * model is off the array is never created.
     */
    private void writeParkingFileHeader( PrintWriter writer ) {
        String header = "TAZ,spaceType";

        int periods =  PropertyMap.getIntegerValueFromPropertyMap( propertyMap, PROPERTIES_TOD_PERIODS );

        for ( int i=0; i < ParkingLotChoiceModel.parkingSegmentNames.length; i++ ) {
            String segmentName = ParkingLotChoiceModel.parkingSegmentNames[i];

            // Columns run by segment and then by period, with periods numbered from 1, the same
            // order writeParkingDemand prints.
            for ( int j=0; j < periods; j++ )
                header += "," + segmentName + "Demand_" + (j+1);
        }


        writer.print( header );
        writer.print( "\n" );
        writer.flush();

        int[] tazs = tazManager.getTazs();
        // Space types are indexed from 0 to 126, the range of non-negative byte values.
        int maxSpaceType = 127;

        parkingDemand = new float[tazs.length][maxSpaceType][ParkingLotChoiceModel.parkingSegmentNames.length][periods];
    }


    private void countParkingDemand( Household household, Person person, Tour tour ) {
        int parkingTaz = tour.getParkingTaz();
        byte spaceType = tour.getParkingSpaceType();

        //  parking has not been chosen
        if ( parkingTaz == 0 )
            return;

        int element = tazManager.getInternalElementNumber( parkingTaz );


        int tourMode = tour.getTourMode();

        //  count only SOV and HOV tours.
        if ( !modes.getModeIsSOVOrHOV( tourMode ) )
            return;

        float occupancy = modes.getOccupancy(tourMode);
        // Demand is vehicles, not persons: a factor of 4 with occupancy 2 adds 2.
        float demand = household.getExpansionFactor() / occupancy;

        int departPeriod = tour.getDepartTime();
        int arrivePeriod = tour.getArriveTime();

        int marketSegment = 0;

        // Segment 1 is students, 0 is workers and 2 is everyone else; a student who also works
        // counts as a student.
        if ( person.isMajorUniversityStudent() )
            marketSegment = 1;
        else if ( person.isMajorUniversityWorker() ) {
            marketSegment = 0;
        }
        else {
            marketSegment = 2;
        }

        // Periods are inclusive and numbered from 1: departing in 3 and arriving in 5 adds to
        // indexes 2, 3 and 4.
        for ( int i=departPeriod; i <= arrivePeriod; i++ )
            parkingDemand[element][spaceType][marketSegment][i-1] += demand;

    }

    private void writeParkingDemand( PrintWriter writer ) {
        int[] tazs = tazManager.getTazs();

        for (int i=0; i < parkingDemand.length; i++) {
            for ( int j=0; j < parkingDemand[i].length; j++ ) {

                // Demand is summed over all segments and periods so rows with no demand can be
                // skipped.
                float lotDemand = 0;
                for ( int k=0; k < parkingDemand[i][j].length; k++ ) {
                    for ( int l=0; l < parkingDemand[i][j][k].length; l++ ) {
                        lotDemand += parkingDemand[i][j][k][l];
                    }
                }

                if ( lotDemand > 0 ) {
                    // The second field is the space type index j; the values that follow are in
                    // header column order.
                    String record = "" + tazs[i] + "," + j;
                    for ( int k=0; k < parkingDemand[i][j].length; k++ )
                        for ( int l=0; l < parkingDemand[i][j][k].length; l++ )
                            record = record + "," + parkingDemand[i][j][k][l];

                    writer.println( record );
                    writer.flush();
                }
            }
        }
    }



    /**
     * Create a PrintWriter and return to calling method.
     *
     * @param outFile
     */
    private PrintWriter createPrintWriter( String outFile ) {

        PrintWriter writer = null;

        try {
            // The writer is buffered, so text reaches the file only on flush or close.
            writer = new PrintWriter(new BufferedWriter(new FileWriter( outFile )));
        }
        catch (IOException e) {
            logger.fatal( "Could not open file " + outFile + " for writing\n" );
            // Failure to open a file logs a fatal message and stops the run with a
            // RuntimeException.
            throw new RuntimeException();
        }

        return writer;
    }



}
