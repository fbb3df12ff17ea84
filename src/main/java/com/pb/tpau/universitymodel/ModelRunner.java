/*
 * Runs the university travel model as a fixed chain of stages over a synthetic population. It
 * reads households and runs worker residential location choice on all of them. On a sampled set of
 * major-university households it then runs auto ownership, mandatory work and university location
 * choice, and optionally the tour, stop and trip stages, followed by parking, output files and
 * parking prices. Each stage loops over a range of the household array and updates persons and
 * tours in place. In parallel mode, ForkJoin ModelAction chunks run whichever stage the field
 * modelComponent names, and a static counter paces progress logging.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.util.PropertyMap;
import com.pb.common.util.ResourceUtil;
import com.pb.sawdust.util.concurrent.DnCRecursiveAction;
import com.pb.tpau.common.Purposes;
import com.pb.tpau.common.TazDataManager;

import java.util.HashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This class calls what it feels like in order to run or test the University model.
 */
public class ModelRunner {

    private static Logger logger = Logger.getLogger("universityModel");

    /**
     * Property values keyed by name; every model object created in this class is given this same
     * map.
     */
    private HashMap<String, String> propertyMap;
    private int iterationNumber;
    /**
     * Fraction passed to getMajorUniversityHouseholds when the sample is drawn; main defaults it
     * to 1.0.
     */
    private float sampleRate;

    /**
     * Keys for the default periods given to the placeholder tour in mandatory location choice; the
     * values are cast to byte, so they must lie in -128..127.
     */
    private static final String PROPERTIES_DEFAULT_WORK_DEPARTURE_PERIOD = "UniversityModelRunner.defaultWorkDeparturePeriod";
    private static final String PROPERTIES_DEFAULT_WORK_ARRIVAL_PERIOD   = "UniversityModelRunner.defaultWorkArrivalPeriod";
    private static final String PROPERTIES_DEFAULT_SCHOOL_DEPARTURE_PERIOD = "UniversityModelRunner.defaultSchoolDeparturePeriod";
    private static final String PROPERTIES_DEFAULT_SCHOOL_ARRIVAL_PERIOD   = "UniversityModelRunner.defaultSchoolArrivalPeriod";
    /**
     * A value of zero here turns shadow pricing off in the constructor.
     */
    private static final String PROPERTIES_MAX_SHADOW_PRICE_ITERATIONS = "UniversityModelRunner.shadowPriceMaximumIterations";
    private static final String PROPERTIES_MAX_SHADOW_PRICE_RMSE = "UniversityModelRunner.shadowPriceMaximumRMSE";
    private static final String PROPERTIES_SHADOW_PRICE_INPUT_FILE = "UniversityModelRunner.shadowPrice.input.file";
    private static final String PROPERTIES_SHADOW_PRICE_OUTPUT_FILE = "UniversityModelRunner.shadowPrice.output.file";
    /**
     * When true, every household id is logged rather than every thousandth.
     */
    private static final String PROPERTIES_SHOW_ALL_HH_IDS = "UniversityModelRunner.showAllHouseholdIDs";
    /**
     * Flags deciding whether the tour, stop and trip stages run; the stop and trip stages read the
     * tours the tour stage builds.
     */
    private static final String PROPERTIES_RUNTHROUGH_TOURMODELS = "UniversityModelRunner.runThrough.TourModels";
    private static final String PROPERTIES_RUNTHROUGH_STOPMODELS = "UniversityModelRunner.runThrough.StopModels";
    private static final String PROPERTIES_RUNTHROUGH_TRIPMODELS = "UniversityModelRunner.runThrough.TripModels";

    /**
     * Optional keys: without the first the run is serial, and without the second the pool size is
     * the available processor count.
     */
    public static final String PROPERTIES_RUN_MODEL_PARALLEL            = "UniversityModelRunner.run.parallel";
    public static final String PROPERTIES_NUMBER_OF_THREADS             = "UniversityModelRunner.run.numberOfThreads";

    private boolean runThroughTourModels;
    private boolean runThroughStopModels;
    private boolean runThroughTripModels;
    /**
     * Current shadow-price pass, counted from 0; also printed in the mandatory-stage log line.
     */
    private int     shadowPriceIteration;

    public static final String PROPERTIES_PURPOSES = "university.purposes";
    public static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber";

    private byte defaultWorkDeparturePeriod;
    private byte defaultWorkArrivalPeriod;
    private byte defaultSchoolDeparturePeriod;
    private byte defaultSchoolArrivalPeriod;

    /**
     * Number of passes in runMandatoryLocationChoiceModels; that method sets it to 0 when no
     * shadow pricing is requested, and the 0 then stays for the life of the instance.
     */
    private int   maxShadowPriceIterations;
    /**
     * Multiplies each logged price change; the constructor sets it to 1, so the full change is
     * applied.
     */
    private float shadowPriceDampFactor;
    private float shadowPriceRMSE;
    private float maxShadowPriceRMSE;
    /**
     * Per-TAZ price table with one column per purpose, or per purpose and segment; read once,
     * updated in place each pass and handed to destination choice.
     */
    private TableDataSet shadowPriceTableData;
    /**
     * Prefix of the output file names; the pass number and .csv are appended to it.
     */
    private String shadowPriceOutputFileName;
    /**
     * True exactly when maxShadowPriceIterations was nonzero at construction; decides whether the
     * table is read and given to destination choice.
     */
    private boolean runShadowPricing;

    /**
     * Both are assigned in runModels(), so methods that use them must run after it.
     */
    private HouseholdManager householdManager;
    private TazDataManager tazManager;

    private Purposes purposes;
    /**
     * Purpose numbers looked up by name; they index the first dimension of the size-term and tally
     * arrays.
     */
    private byte workPurpose;
    private byte universityPurpose;

    /**
     * Stage that runModelComponent dispatches to, one of the byte constants below; worker threads
     * read it, so it is set before each ModelAction is created.
     */
    private byte modelComponent;

    private boolean showAllHouseholdIds;

    /**
     * Static, so the construction of any two instances is serialized on this lock.
     */
    private static final Object INITIALIZATION_LOCK = new Object();

    /**
     * Constructor.
     * @param propertyMap
     * @param iterationNumber for running model microsimulation iteratively
     */
    public ModelRunner(HashMap<String, String> propertyMap, int iterationNumber, float sampleRate) {
        this.propertyMap = propertyMap;
        this.iterationNumber = iterationNumber;
        this.sampleRate = sampleRate;
        synchronized (INITIALIZATION_LOCK) {
            defaultWorkDeparturePeriod = (byte) PropertyMap
                    .getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_DEFAULT_WORK_DEPARTURE_PERIOD);
            defaultWorkArrivalPeriod = (byte) PropertyMap
                    .getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_DEFAULT_WORK_ARRIVAL_PERIOD);
            defaultSchoolDeparturePeriod = (byte) PropertyMap
                    .getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_DEFAULT_SCHOOL_DEPARTURE_PERIOD);
            defaultSchoolArrivalPeriod = (byte) PropertyMap
                    .getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_DEFAULT_SCHOOL_ARRIVAL_PERIOD);
            maxShadowPriceIterations = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_MAX_SHADOW_PRICE_ITERATIONS);
            // A zero iteration count means no shadow pricing: the RMSE limit, damp factor and
            // price files are not read, and shadowPriceTableData stays null.
            if (maxShadowPriceIterations == 0) runShadowPricing = false;
            else {
                runShadowPricing = true;
            }

            if (runShadowPricing) {
                maxShadowPriceRMSE = PropertyMap.getFloatValueFromPropertyMap(propertyMap, PROPERTIES_MAX_SHADOW_PRICE_RMSE);
                shadowPriceDampFactor = 1;
                String shadowPriceInputFileName = PropertyMap.getStringValueFromPropertyMap(propertyMap,
                        PROPERTIES_SHADOW_PRICE_INPUT_FILE);
                // The table is read once and reused across passes; each pass adds its changes to
                // it.
                shadowPriceTableData = TableDataSet.readFile(shadowPriceInputFileName);
                shadowPriceOutputFileName = PropertyMap.getStringValueFromPropertyMap(propertyMap,
                        PROPERTIES_SHADOW_PRICE_OUTPUT_FILE);
            }

            int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_FIRST_PURPOSE_NUMBER);
            // The Work and University numbers are looked up once and cached as bytes for the
            // location and tally code.
            purposes = new Purposes(propertyMap, PROPERTIES_PURPOSES, firstPurposeNumber);
            workPurpose = (byte) purposes.getPurposeNumber("Work");
            universityPurpose = (byte) purposes.getPurposeNumber("University");

            runThroughTourModels = PropertyMap.getBooleanValueFromPropertyMap(propertyMap, PROPERTIES_RUNTHROUGH_TOURMODELS);
            runThroughStopModels = PropertyMap.getBooleanValueFromPropertyMap(propertyMap, PROPERTIES_RUNTHROUGH_STOPMODELS);
            runThroughTripModels = PropertyMap.getBooleanValueFromPropertyMap(propertyMap, PROPERTIES_RUNTHROUGH_TRIPMODELS);

            showAllHouseholdIds = PropertyMap.getBooleanValueFromPropertyMap(propertyMap, PROPERTIES_SHOW_ALL_HH_IDS);

        }
    }

    /**
     *  method for testing Workers work location methods
     */
    public void runWorkerResidentialLocationChoiceModel(){

        // Works on every household read, not only the major-university sample, and needs
        // householdManager, which runModels() sets first.
        Household[] households = householdManager.getHouseholds();
        DmuFactory dmuFactory = new DmuFactory ();
        WorkerResidentialLocationChoiceModel locationChoiceModel = new WorkerResidentialLocationChoiceModel(propertyMap, dmuFactory);
        // Order matters: setup, then the TAZ probabilities, then the worker selection that uses
        // them.
        locationChoiceModel.setup();
        locationChoiceModel.calculateTazProbabilities();
        locationChoiceModel.selectWorkers(households);

    }

    /**
     * This method runs all the models according to the properties file and command line arguments.
     *
     */
    public void runModels() {

        // Initialize the HouseholdManager.
        householdManager = new HouseholdManager(propertyMap);
        // The full population must be read before the worker residential step and before the
        // sample is drawn.
        householdManager.readSyntheticPopulation();

        runWorkerResidentialLocationChoiceModel();

        // get an array of HH objects and run each HH.
        Household[] households = householdManager.getMajorUniversityHouseholds(sampleRate);
        // tazManager supplies the TAZ list that calculateShadowPrices loops over.
        tazManager = TazDataManager.getInstance(propertyMap);

        // Parallel mode needs the key to be present and true; containsKey keeps an absent key from
        // being read.
        boolean parallel = propertyMap.containsKey(PROPERTIES_RUN_MODEL_PARALLEL) && PropertyMap.getBooleanValueFromPropertyMap(propertyMap,PROPERTIES_RUN_MODEL_PARALLEL);
        // For example, with the key absent on an 8-core machine this gives 8 threads.
        int threads = propertyMap.containsKey(PROPERTIES_NUMBER_OF_THREADS) ? PropertyMap.getIntegerValueFromPropertyMap(propertyMap,PROPERTIES_NUMBER_OF_THREADS) : Runtime.getRuntime().availableProcessors();

        if (parallel) {
            // Accessibilities are computed and written once, before any stage.
            createAccessibilities();

            // Each stage resets the shared counter, sets modelComponent, then runs a ModelAction
            // over the whole array in a fresh pool of the given size and calls getResult before
            // moving on.
            counter.set(0);
            modelComponent = AUTO_OWNERSHIP;
            ModelAction action = new ModelAction(propertyMap,households);
            new ForkJoinPool(threads).execute(action);
            action.getResult();

            counter.set(0);
            modelComponent = MANDATORY_MODELS;
            // Mandatory location choice has its own loop so shadow-price passes can repeat it;
            // that method sets modelComponent itself.
            runMandatoryLocationChoiceModels(households,runShadowPricing,parallel,threads);

            if (runThroughTourModels) {
                counter.set(0);
                modelComponent = TOUR_MODELS;
                action = new ModelAction(propertyMap,households);
                new ForkJoinPool(threads).execute(action);
                action.getResult();
            }
            if (runThroughStopModels) {
                counter.set(0);
                modelComponent = STOP_MODELS;
                action = new ModelAction(propertyMap,households);
                new ForkJoinPool(threads).execute(action);
                action.getResult();
            }
            if (runThroughTripModels) {
                counter.set(0);
                modelComponent = TRIP_MODELS;
                action = new ModelAction(propertyMap,households);
                new ForkJoinPool(threads).execute(action);
                action.getResult();
            }
        }
        else {
            // The serial path runs the same stages on the calling thread.
            runModels(households);
        }

        ParkingLotChoiceModel parkingLotChoiceModel = new ParkingLotChoiceModel(propertyMap);
        parkingLotChoiceModel.setup();
        // In simulation mode, parking is chosen here for all households after the shared
        // available-space counts are reset, and unmet demand is written. Otherwise each mandatory
        // tour already got its lot in runTourModels through setLotZone.
        if (parkingLotChoiceModel.isSimulationModel()) {
            ParkingLotDataManager.resetAvailableSpaces();
            parkingLotChoiceModel.simulateParkingChoice(households);
            parkingLotChoiceModel.writeUnmetDemand();
        }

        // create the DmuFactory and the TripModeChoiceModel
        DmuFactory dmuFactory = new DmuFactory ();
        TripModeChoiceModel tripModeChoiceModel = new TripModeChoiceModel (propertyMap, dmuFactory);
        tripModeChoiceModel.setup();

        // generate simulated round trips based upon parking chosen
        parkingLotChoiceModel.generateParkingTrips(households,tripModeChoiceModel);

        // write all output files
        householdManager.writeOutputFiles(propertyMap);
        // Only when parking was not simulated are prices recomputed; calculateParkingPrices reads
        // the file named by HouseholdManager.output.parking.file, so it runs after the outputs are
        // written.
        if (!parkingLotChoiceModel.isSimulationModel()) {
            calculateParkingPrices();
        }

        logger.info ( "Tour-based models complete!");

    }



    /**
     * Runs every stage serially over the full range. Passing true means shadow pricing then
     * depends only on maxShadowPriceIterations. The counter is reset before each stage, even for
     * stages that are skipped.
     */
    public void runModels(Household[] households) {

        createAccessibilities();
        counter.set(0);
        runAutoOwnershipModels(households,0,households.length);
        counter.set(0);
        runMandatoryLocationChoiceModels(households,true,false,0);
        counter.set(0);
        if (runThroughTourModels) runTourModels(households,0,households.length);
        counter.set(0);
        if (runThroughStopModels) runStopModels(households,0,households.length);
        counter.set(0);
        if (runThroughTripModels) runTripModels(households,0,households.length);

    }

    /**
     * Calculate the accessibilities.
     *
     */
    public void createAccessibilities() {

        Accessibilities accessibilities = new Accessibilities(propertyMap);
        accessibilities.setup();
        // The computed table is only written out; it is not stored in a field.
        TableDataSet accessibilityData = accessibilities.calculateAccessibilities();
        accessibilities.writeTable(accessibilityData);
    }

    /**
     * Run the auto ownership models.
     * @param households
     */
    public void runAutoOwnershipModels(Household[] households, long start, long end) {
        // Each call builds its own model, so parallel chunks never share model state.
        DmuFactory dmuFactory = new DmuFactory ();
        AutoOwnershipModel autoOwnershipModel = new AutoOwnershipModel(propertyMap, dmuFactory);
        autoOwnershipModel.setup();

        // start and end form a half-open index range; end is excluded.
        for (int i=(int) start; i < end; i++) {
            Household household = households[i];
            // The counter is static and shared by all threads, so in parallel runs the logged
            // household is every thousandth overall, not per chunk.
            int count = counter.incrementAndGet();
            if (count == 0 || count % 1000 == 0 || showAllHouseholdIds) {
                logger.info("Processing auto ownership for household " + household.getId() );
            }

            for (Person person : household.getPersons()) {
                // Only major-university students and workers get a choice; a household with two
                // such persons has setChoice called twice, once for each.
                if(person.isMajorUniversityStudent() || person.isMajorUniversityWorker()){
                    autoOwnershipModel.setChoice(household, person);
                }
            }
        }
    }

    /*
     * Run the tour models for a given household and corresponding persons.
     */
    public void runTourModels(Household[] households, long start, long end){

        DmuFactory dmuFactory = new DmuFactory ();

        TourFrequencyModel      tourFrequencyModel      = new TourFrequencyModel(propertyMap);
        TourTimeOfDayChoiceModel tourTimeOfDayChoiceModel = new TourTimeOfDayChoiceModel(propertyMap);
        TourModeChoiceModel     tourModeChoiceModel     = new TourModeChoiceModel(propertyMap, dmuFactory);
        tourModeChoiceModel.setup();
        ParkingLotChoiceModel   parkingLotChoiceModel   = new ParkingLotChoiceModel(propertyMap);
        parkingLotChoiceModel.setup();
        TourDestinationChoiceModel tourDestinationChoiceModel = new TourDestinationChoiceModel(propertyMap, dmuFactory);
        tourDestinationChoiceModel.setup();
        tourDestinationChoiceModel.setTourModeChoiceModel(tourModeChoiceModel);
        StopFrequencyModel stopFrequencyModel = new StopFrequencyModel(propertyMap);
        StopPurposeModel stopPurposeModel = new StopPurposeModel(propertyMap);

        // Int copies of the cached purpose numbers, compared with each tour's purpose below.
        int workPurpose = purposes.getPurposeNumber("Work");
        int universityPurpose = purposes.getPurposeNumber("University");

        for (int i=(int) start; i < end; i++) {
            Household household = households[i];
            int count = counter.incrementAndGet();
            if (count == 0 || count % 1000 == 0 || showAllHouseholdIds) {
                logger.info("Processing tour models for household " + household.getId() );
            }

            Person[] persons = household.getPersons();

            for (int p=0; p < persons.length; p++) {
                Person person = persons[p];

                if(person.isMajorUniversityStudent() || person.isMajorUniversityWorker()) {

                    // Tour frequency fills the person's tour array; that array can be null, so
                    // both loops below check for it.
                    tourFrequencyModel.calculateTourFrequency(household, person);
                    Tour[] tours = person.getTours();

                    if (tours != null) {
                        // Work tours get the work TAZ and every other purpose gets the school TAZ;
                        // for tours that are neither work nor university, destination choice below
                        // overwrites it.
                        for(Tour tour:tours) {   // add the proper location TAZ (i.e. the work or school) to each Tour
                            int purpose = tour.getPurpose();
                            if (purpose == purposes.getPurposeNumber("Work")) {
                                tour.setDestinationTaz(person.getWorkTaz());
                            } else {
                                tour.setDestinationTaz(person.getSchoolTaz());
                            }
                        }
                    }

                    tours = person.getTours();
                    if (tours != null) {
                        for (Tour tour : tours){
                            // For each tour the order is time of day, destination, parking, mode,
                            // stop frequency, then stop purposes.
                            tourTimeOfDayChoiceModel.calculateTourTOD(household, person, tour);
                            int tourPurpose = tour.getPurpose();
                            // Work and university tours keep the locations chosen in mandatory
                            // location choice.
                            if(tourPurpose != workPurpose && tourPurpose != universityPurpose){
                                tourDestinationChoiceModel.chooseDestination(household, person, tour);
                            }
                            // Reads as (student and university tour) or (worker and work tour); it
                            // is skipped in simulation mode, where runModels() picks lots later
                            // for all households.
                            if(!parkingLotChoiceModel.isSimulationModel() && (person.isMajorUniversityStudent() && tourPurpose == universityPurpose || person.isMajorUniversityWorker() && tourPurpose == workPurpose)){
                                parkingLotChoiceModel.setLotZone(household, person, tour);
                            }
                            tourModeChoiceModel.setChoice(household, person, tour);
                            stopFrequencyModel.calculateStopFrequency(household, person, tour);
                            stopPurposeModel.calculateStopPurposes(person, tour);
                        }
                    }
                }
            }
        }
    }

    /*
     * Run the stop models. Needs to be in a separate method from 'runTourModels' because of the order of
     * operation to satisfy all the dependencies (trip model operates on stops, and stops relies on tour objects for
     * destination location in its model
     */

    public void runStopModels(Household[] households, long start, long end){

        DmuFactory dmuFactory = new DmuFactory();

        StopTimeOfDayFrequencyModel stopTimeOfDayModel = new StopTimeOfDayFrequencyModel(propertyMap);
        TourDestinationChoiceModel tourDestinationChoiceModel = new TourDestinationChoiceModel(propertyMap, dmuFactory);
        tourDestinationChoiceModel.setup();
        TripModeChoiceModel tripModeChoiceModel = new TripModeChoiceModel(propertyMap, dmuFactory);
        tripModeChoiceModel.setup();
        StopLocationChoiceModel stopLocationChoiceModel = new StopLocationChoiceModel(propertyMap, dmuFactory);
        stopLocationChoiceModel.setup();
        // Stop location uses the destination model's TAZ size terms and a trip mode choice model,
        // so both are set up first.
        stopLocationChoiceModel.setTazSizeTerms(tourDestinationChoiceModel.getTazSizeTerms());
        stopLocationChoiceModel.setTripModeChoiceModel(tripModeChoiceModel);

        for (int i=(int) start; i < end; i++) {
            Household household = households[i];

            int count = counter.incrementAndGet();
            if (count == 0 || count % 1000 == 0 || showAllHouseholdIds) {
                logger.info("Processing stop models for household " + household.getId() );
            }

            Person[] persons = household.getPersons();
            for (Person person : persons) {
                if(person.isMajorUniversityStudent() || person.isMajorUniversityWorker()) {
                    Tour[] tours = person.getTours();
                    if (tours != null) {

                        for (Tour tour : tours){

                            // Outbound and inbound stops are handled alike: for each stop, in
                            // array order, time of day is chosen before location.
                            int outboundStops = tour.getNumberOutboundStops();
                            int inboundStops = tour.getNumberInboundStops();

                            if ( outboundStops > 0 ) {
                                Stop[] stops = tour.getOutboundStops();
                                for ( int j = 0; j < stops.length; j++ ) {
                                    stopTimeOfDayModel.chooseTOD(household, person, tour, stops[j]);
                                    stopLocationChoiceModel.chooseStopLocation(household, person, tour, stops[j]);
                                }
                            }
                            if ( inboundStops > 0 ) {
                                Stop[] stops = tour.getInboundStops();
                                for ( int j = 0; j < stops.length; j++ ) {
                                    stopTimeOfDayModel.chooseTOD(household, person, tour, stops[j]);
                                    stopLocationChoiceModel.chooseStopLocation(household, person, tour, stops[j]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Run the trip models.
     */

    public void runTripModels(Household[] households, long start, long end) {

        DmuFactory dmuFactory = new DmuFactory ();
        TripModeChoiceModel tripModeChoiceModel = new TripModeChoiceModel(propertyMap, dmuFactory);
        tripModeChoiceModel.setup();

        for (int i=(int) start; i < end; i++) {
            Household household = households[i];
            int count = counter.incrementAndGet();
            if (count == 0 || count % 1000 == 0 || showAllHouseholdIds) {
                logger.info("Processing trip models for household " + household.getId() );
            }

            Person[] persons = household.getPersons();
            for (Person person : persons) {
                if(person.isMajorUniversityStudent() || person.isMajorUniversityWorker()) {

                    Tour[] tours = person.getTours();
                    if (tours != null) {

                        for (Tour tour : tours) {

                            int outboundStops = tour.getNumberOutboundStops();
                            int inboundStops = tour.getNumberInboundStops();
                            int tripNumber = 0;
                            // One trip per stop plus one closing trip per direction. For example,
                            // 2 outbound stops and 1 inbound stop give 5 slots: trips 0 and 1 go
                            // to the outbound stops, trip 2 runs from the last one to the
                            // destination, trip 3 goes to the inbound stop and trip 4 returns
                            // home. With no stops there are 2 trips. The counts must equal the
                            // stop array lengths, or slots overflow or stay null.
                            Trip[] trips = new Trip[outboundStops + inboundStops + 2];

                            if ( outboundStops > 0 ) {
                                Stop[] stops = tour.getOutboundStops();
                                for ( int j = 0; j < stops.length; j++ ) {
                                    trips[tripNumber] = new Trip(tour, stops[j], true);  // second arg = stop
                                    // Trip ids equal their array index, counted from 0 within each
                                    // tour.
                                    trips[tripNumber].setId(tripNumber);
                                    tripModeChoiceModel.chooseTripMode(household, person, tour, trips[tripNumber]);
                                    tripNumber++;
                                }
                                // The closing outbound trip is built from the last stop, with
                                // false as the flag.
                                trips[tripNumber] = new Trip(tour, stops[stops.length-1], false);   // if outbound stops > 0, create last trip from last stop to work/class
                                trips[tripNumber].setId(tripNumber);
                                tripModeChoiceModel.chooseTripMode(household, person, tour, trips[tripNumber]);
                                tripNumber++;
                            } else {
                                trips[tripNumber] = new Trip(tour, true);                         // if no outbound stops create full tour trip from zone zone
                                trips[tripNumber].setId(tripNumber);
                                tripModeChoiceModel.chooseTripMode(household, person, tour, trips[tripNumber]);
                                tripNumber++;
                            }

                            if ( inboundStops > 0 ) {                                                  // if inbound stops  > 0
                                Stop[] stops = tour.getInboundStops();
                                for ( int j = 0; j < stops.length; j++ ) {
                                    trips[tripNumber] = new Trip(tour, stops[j], true);
                                    trips[tripNumber].setId(tripNumber);
                                    tripModeChoiceModel.chooseTripMode(household, person, tour, trips[tripNumber]);
                                    tripNumber++;
                                }
                                trips[tripNumber] = new Trip(tour, stops[stops.length-1], false);   // if inbound stops > 0, create last trip from last stop back to home
                                trips[tripNumber].setId(tripNumber);
                                tripModeChoiceModel.chooseTripMode(household, person, tour, trips[tripNumber]);
                                tripNumber++;
                            } else {
                                trips[tripNumber] = new Trip(tour, false);                         // if no inbound stops, create single trip from school/work back to zone
                                trips[tripNumber].setId(tripNumber);
                                tripModeChoiceModel.chooseTripMode(household, person, tour, trips[tripNumber]);
                                tripNumber++;
                            }

                            // The tour keeps the finished array, with a mode already chosen for
                            // every trip.
                            tour.setTrips(trips);

                        }
                    }
                }
            }
        }
    }

    /*
     * Run the mandatory destination choice models. These come first in the order of operation, then the rest of
     * the models. With shadow pricing, the location choice is repeated once per shadow price iteration.
     *
     */

    public void runMandatoryLocationChoiceModels(Household[] households, boolean shadowPrice, boolean parallel, int numberOfThreads) {

        // Set here so a parallel ModelAction runs this stage; the pass count restarts at 0.
        modelComponent = MANDATORY_MODELS;
        shadowPriceIteration = 0;

        // Without shadow pricing the maximum becomes 0, the do-while runs once and no prices are
        // computed. With a maximum of 3 it runs passes 0, 1 and 2 and updates the prices after
        // each.
        if (!shadowPrice) {
            maxShadowPriceIterations = 0;
            maxShadowPriceRMSE = 9999;
        }

        do {
            if (parallel) {
                ModelAction action = new ModelAction(propertyMap,households);
                new ForkJoinPool(numberOfThreads).execute(action);
                action.getResult();
            }
            else {
                runMandatoryLocationChoiceModels(households,0,households.length);
            }

            // Each later pass builds new destination models that receive the updated table, so
            // pass n+1 chooses with the prices left by pass n.
            if (maxShadowPriceIterations > 0) calculateShadowPrices(households,shadowPriceIteration);
            shadowPriceIteration++;
        } while (shadowPriceIteration < maxShadowPriceIterations);

    }


    /**
     * Chunk worker for mandatory location choice; it sets the work and school TAZ of each
     * qualifying person in the range.
     */
    public void runMandatoryLocationChoiceModels(Household[] households, long start, long end) {
        DmuFactory dmuFactory = new DmuFactory ();
        TourModeChoiceModel tourModeChoiceModel = new TourModeChoiceModel(propertyMap,dmuFactory);
        tourModeChoiceModel.setup();
        TourDestinationChoiceModel tourDestinationChoiceModel = new TourDestinationChoiceModel(propertyMap, dmuFactory);
        tourDestinationChoiceModel.setup();
        tourDestinationChoiceModel.setTourModeChoiceModel(tourModeChoiceModel);
        // Destination choice gets the price table only when shadow pricing is on; the table then
        // holds the totals from earlier passes.
        if (runShadowPricing) tourDestinationChoiceModel.setShadowPrices(shadowPriceTableData);

        // One placeholder tour with purpose 0 is reused for every person and choice; its fields
        // are overwritten before each choice and the result is copied to the person right after.
        Tour tour = new Tour((byte)0);
        // One generator per call is reseeded for every choice, so the draws do not depend on chunk
        // or thread.
        MersenneTwister random = new MersenneTwister();

        for (int i=(int) start; i < end; i++) {
            Household household = households[i];
            int count = counter.incrementAndGet();
            if (count == 0 || count % 1000 == 0 || showAllHouseholdIds) {
                logger.info("Processing mandatory location choice iteration " +
                        shadowPriceIteration + " for household " + household.getId() );
            }

            Person[] persons = household.getPersons();

            for (int p=0; p < persons.length; p++) {

                Person person = persons[p];
                if (person.isMajorUniversityStudent() || person.isMajorUniversityWorker()) {

                    // set up and calculate work destination
                    if (person.getWorkStatus() != Person.WORKSTATUS_NONWORKER) {
                        tour.setPurpose(workPurpose);
                        tour.setOriginTaz(household.getTaz());
                        tour.setDepartTime(defaultWorkDeparturePeriod);
                        tour.setArriveTime(defaultWorkArrivalPeriod);

                        // The seed is the household seed plus a fixed offset, and the school
                        // choice uses another offset, so the two draws differ but repeat on every
                        // run and in every shadow-price pass.
                        random.setSeed(household.getSeed() + 123592);

                        // nextDouble is in [0,1), so the tour seed is an int from 0 to 99,999,999.
                        int seed = (int) (random.nextDouble() * 100000000);
                        tour.setSeed(seed);
                        tourDestinationChoiceModel.chooseDestination(household, person, tour);
                        person.setWorkTaz(tour.getDestinationTaz());
                        // Free parking at work is always set to false here.
                        boolean parksFree = false;
                        person.setParksFreeAtWork(parksFree);
                    }

                    // set up and calculate school destination
                    if (person.getStudentStatus() == Person.STUDENTSTATUS_COLLEGESTUDENT) {
                        tour.setPurpose(universityPurpose);
                        random.setSeed(household.getSeed() + 12286);

                        tour.setOriginTaz(household.getTaz());
                        tour.setDepartTime(defaultSchoolDeparturePeriod);
                        tour.setArriveTime(defaultSchoolArrivalPeriod);

                        int seed = (int) (random.nextDouble() * 100000000);
                        tour.setSeed(seed);
                        tourDestinationChoiceModel.chooseDestination(household, person, tour);
                        person.setSchoolTaz(tour.getDestinationTaz());
                    }
                }
            }
        }
    }

    /*
     * Tally the modeled work and university tours by TAZ, update the shadow prices and write them out
     */
    public void calculateShadowPrices(Household[] households, int shadowPriceIteration) {

        DmuFactory dmuFactory = new DmuFactory();
        TourDestinationChoiceModel tourDestinationChoiceModel = new TourDestinationChoiceModel(propertyMap, dmuFactory);
        tourDestinationChoiceModel.setup();
        // The size terms are indexed [purpose][segment][TAZ].
        double[][][] sizeTerms = tourDestinationChoiceModel.getTazSizeTerms();

        // The tally array copies that shape exactly, so any purpose, segment and TAZ index valid
        // for the size terms is valid here too.
        double[][][] observedTours = new double[sizeTerms.length][][];
        for (int i=0; i < observedTours.length; i++) {
            observedTours[i] = new double[sizeTerms[i].length][];
            for (int j=0; j < observedTours[i].length; j++)
                observedTours[i][j] = new double[sizeTerms[i][j].length];
        }

        for ( int i = 0; i < households.length; i++ ) {

            // Each tour counts as the household's expansion factor. For example, factor 25 with
            // work TAZ 7 in segment 0 adds 25 to observedTours[workPurpose][0][7].
            int expansionFactor = households[i].getExpansionFactor() ;
            Person[] persons = households[i].getPersons();
            for(int p=0; p < persons.length; p++) {
                Person person = persons[p];
                // The tours of the major university's students and workers are tallied, the
                // persons whose locations runMandatoryLocationChoiceModels chooses.
                if(person.isMajorUniversityStudent() || person.isMajorUniversityWorker()) {

                    int workTaz = person.getWorkTaz() ;
                    int schoolTaz = person.getSchoolTaz() ;

                    int segment = 1;
                    // A TAZ of 0 or less means no location was set, so it is not tallied; school
                    // TAZs count only for college students.
                    if (workTaz > 0) {
                        segment = tourDestinationChoiceModel.getSizeTermSegment(person, workPurpose);
                        observedTours[workPurpose][segment][workTaz] += expansionFactor;
                    }
                    if (schoolTaz > 0 && person.getStudentStatus() == Person.STUDENTSTATUS_COLLEGESTUDENT) {
                        segment = tourDestinationChoiceModel.getSizeTermSegment(person, universityPurpose);
                        observedTours[universityPurpose][segment][schoolTaz] += expansionFactor;
                    }
                }
            }
        }


	    // Only the work and university purposes are priced.
	    calculateShadowPrices(workPurpose, observedTours[workPurpose], sizeTerms[workPurpose]);
	    calculateShadowPrices(universityPurpose, observedTours[universityPurpose], sizeTerms[universityPurpose]);

        // Writes a per-pass copy first; for example, prefix P and pass 2 give P2.csv. It then
        // overwrites P.csv with the same table.
        TableDataSet.writeFile(shadowPriceOutputFileName + shadowPriceIteration + ".csv", shadowPriceTableData);
        TableDataSet.writeFile(shadowPriceOutputFileName + ".csv", shadowPriceTableData);

    }

    private void calculateParkingPrices () {
        // Hands the lot, price and parking demand file names to the parking model, which does the
        // price calculation from those files.
        ParkingLotChoiceModel parkingLotChoiceModel = new ParkingLotChoiceModel(propertyMap);
        String lotFile = PropertyMap.getStringValueFromPropertyMap(propertyMap, "UniversityParkingLotChoiceModel.ParkingLots.file");
        String priceFile = PropertyMap.getStringValueFromPropertyMap(propertyMap, "UniversityParkingLotChoiceModel.ParkingPrices.file");
        String demandFile = PropertyMap.getStringValueFromPropertyMap(propertyMap,"HouseholdManager.output.parking.file");
        parkingLotChoiceModel.calculateShadowPrices(demandFile, lotFile, priceFile);
    }

    /**
     * For each segment, scales the tally so its total equals the total of the exponentiated
     * positive size terms. It then adds the log ratio of target to scaled tally, times the damp
     * factor, to each TAZ's stored price.
     */
    private void calculateShadowPrices ( int purpose, double [][] observedTours, double [][] sizeTerms ) {
        double [] totalSizeTerms = new double [sizeTerms.length];
        double [] totalObserved = new double [sizeTerms.length];

        // Both arrays must have the same number of segments, or the run stops with a fatal log and
        // an exception.
        if ( sizeTerms.length != observedTours.length ) {
            logger.fatal ( "Error:  Size term segments not equal observed tours segments for purpose " + purposes.getPurpose(purpose) );
            throw new RuntimeException();
        }

        for ( int i=0; i < sizeTerms.length; i++ ) {
            for ( int j=0; j < sizeTerms[i].length; j++ ) {
                // Only positive size terms count; a zero or negative term adds nothing to the
                // total and gets a target of 0 below.
                if ( sizeTerms[i][j] > 0 )
                {
                    totalSizeTerms[i] += Math.exp( sizeTerms[i][j] );
                }
                totalObserved[i] += observedTours[i][j];
            }
        }

        for ( int segment = 0; segment < sizeTerms.length; segment++ ) {
            String fieldName = null;
            // The column name is the purpose name alone when there is one segment, or name_segment
            // when there are several, such as name_1 for segment 1.
            if ( sizeTerms.length > 1 ) {
                fieldName = purposes.getPurpose(purpose) + "_" + segment;
            }
            else {
                fieldName = purposes.getPurpose(purpose);
            }

            // For example, a size total of 200 and a tally total of 100 give 2. A TAZ with 10
            // tours then scales to 20, and with target 30 gains ln(1.5), about 0.405. If a segment
            // tallied no tours, the factor is infinite or NaN, every model value is NaN and no
            // price changes.
            double scaleFactor = totalSizeTerms[segment]/totalObserved[segment];

            // TAZ numbers are used directly as array indexes and as table row keys.
            int[] tazs = tazManager.getTazs();
            for ( int taz : tazs ) {
                double model = observedTours[segment][taz]*scaleFactor;
                double target = 0;
                if ( sizeTerms[segment][taz] > 0.0 ) target = Math.exp( sizeTerms[segment][taz] );
                // TAZs with no scaled tours keep their price; prices build up across passes.
                if ( model > 0 ) {
                    float newPrice = (float) Math.log( target / model )*shadowPriceDampFactor;
                    float existingPrice = shadowPriceTableData.getValueAt(taz,fieldName);
                    shadowPriceTableData.setValueAt(taz,fieldName,newPrice+existingPrice);
                }
            }
        }
    }


    /**
     * Static, so it is shared across instances and threads; every stage loop increments it
     * atomically, and it is reset between stages.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Sends a household range to the stage named by modelComponent; any other value logs an error
     * and throws.
     */
    public void runModelComponent(Household[] households, long start, long end) {
        switch (modelComponent) {
            case AUTO_OWNERSHIP: {runAutoOwnershipModels(households,start,end); break; }
            case MANDATORY_MODELS: {runMandatoryLocationChoiceModels(households,start,end); break; }
            case TOUR_MODELS: {runTourModels(households,start,end); break; }
            case STOP_MODELS: {runStopModels(households,start,end); break; }
            case TRIP_MODELS: {runTripModels(households,start,end); break; }
            default: {
                logger.error("Model Component " + modelComponent + " not valid");
                throw new RuntimeException();
            }
        }
    }

    /**
     * Divide-and-conquer task over the household array. Each leaf range goes through
     * runModelComponent, so it runs whatever stage modelComponent holds when the leaf executes.
     */
    private class ModelAction extends DnCRecursiveAction {

        private final HashMap<String, String> rbMap;
        private final Household[] households;

        private ModelAction (HashMap<String, String> rbMap, Household[] households) {
            // The root task covers indexes 0 up to households.length.
            super(0,households.length);
            this.rbMap = rbMap;
            this.households = households;
        }

        private ModelAction (HashMap<String, String> rbMap, Household[] households, long start, long length, DnCRecursiveAction next) {
            super(start,length,next);
            this.rbMap = rbMap;
            this.households = households;
        }

        @Override
        protected void computeAction(long start, long length) {
            // Converts start and length into the exclusive end that the stage methods take.
            runModelComponent(households,start,start+length);
        }

        protected DnCRecursiveAction getNextAction (long start, long length, DnCRecursiveAction next) {
            return new ModelAction(rbMap,households,start,length,next);
        }

        protected boolean continueDividing (long length) {
            // Splits only while this thread has fewer than 3 more queued tasks than other workers
            // might steal, and the range is over 10000; a range of 10000 or fewer households is
            // run as one leaf.
            return getSurplusQueuedTaskCount() < 3 && length > 10000;
        }
    }

    /**
     * Stage codes for modelComponent; runModelComponent rejects 0 and any value above 5.
     */
    public static final byte   AUTO_OWNERSHIP     = 1;
    public static final byte   MANDATORY_MODELS   = 2;
    public static final byte   TOUR_MODELS        = 3;
    public static final byte   STOP_MODELS        = 4;
    public static final byte   TRIP_MODELS        = 5;

    /**
     *
     * Main method to set up run environment and call runModels
     *
     * @param args Args a base properties file, and optionally -iteration xx, where
     * the iteration number defaults to 1, and -sampleRate y,
     * where the sampling rate is y (as a fraction between 0 and 1) to sample down the synthetic population
     *
     */
    public static void main(String[] args) {
        String propertiesFile = null;

        logger.info("Running ODOT TPAU University Tour-Based Model");

        // Without a properties base name, the run stops after logging an error.
        if (args.length == 0) {
            logger.error( String.format("no properties file base name (without .properties extension) was specified as an argument.") );
            return;
        }
        else propertiesFile = args[0];

        // args[0] is a resource bundle base name, given without the .properties extension.
        HashMap<String,String> pMap = ResourceUtil.getResourceBundleAsHashMap(propertiesFile);

        // default iteration number = 1
        int iteration = 1;
        float sampleRate = 1.0f;
        // Flags match case-insensitively and take the next argument as their value; for example,
        // -sampleRate 0.25 sets the fraction passed to getMajorUniversityHouseholds.
        for (int i=1;i<args.length;i++) {
            if (args[i].equalsIgnoreCase("-iteration"))
                iteration = new Integer(args[i+1]).intValue();
            if (args[i].equalsIgnoreCase("-sampleRate"))
                sampleRate = new Float(args[i+1]).floatValue();
        }

        ModelRunner modelRunner = new ModelRunner(pMap, iteration,sampleRate);
        modelRunner.runModels();

    }

}
