package com.pb.tpau.universitymodel;

import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.Purposes;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Chooses a parking lot for university tours by car. A lot is weighted by its spaces times the
 * exponent of its lot-to-destination utility plus its shadow price. Without simulation the lot is
 * chosen for each tour while the tour models run, and shadow prices are updated from the parking
 * demand after the run; with simulation the lots are chosen after the tour models, in household
 * order, taking the spaces of each lot period by period. With the model off every method leaves
 * households and files as they are.
 */
public class ParkingLotChoiceModel {

    private static Logger logger = Logger.getLogger("universityModel");

    private static final String PROPERTIES_RUNMODEL        = "UniversityParkingLotChoiceModel.RunModel";
    private static final String PROPERTIES_SIMULATIONMODEL = "UniversityParkingLotChoiceModel.SimulationModel";
    private static final String PROPERTIES_MODEL_OFFSET    = "UniversityParkingLotChoiceModel.RNG.offset";
    private static final String PROPERTIES_LOTS_FILE       = "UniversityParkingLotChoiceModel.ParkingLots.file";
    private static final String PROPERTIES_PRICES_FILE     = "UniversityParkingLotChoiceModel.ParkingPrices.file";
    private static final String PROPERTIES_UNMETDEMAND_FILE = "UniversityParkingLotChoiceModel.UnmetDemand.file";
    private static final String PROPERTIES_SPACETYPES      = "UniversityParkingLotChoiceModel.spaceTypes.";
    private static final String PROPERTIES_TOD_PERIODS     = "university.periods";
    private static final String PROPERTIES_PURPOSES        = "university.purposes";
    private static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber";

    /**
     * Parking segments: 0 university workers, 1 university students, 2 everyone else.
     */
    public static String[] parkingSegmentNames = {"universityWorkers", "universityStudents", "others"};

    private HashMap<String, String> propertyMap;

    private boolean runModel;
    private boolean simulationModel;
    private long randomOffset;
    private int periods;
    private String lotFile;
    private String priceFile;
    private String unmetDemandFile;

    // space types each segment may use, by segment
    private int[][] segmentSpaceTypes;

    private int workPurpose;
    private int universityPurpose;

    private Modes modes;
    private Accessibilities accessibilities;
    private ParkingLotDataManager lotManager;
    private MersenneTwister random;

    // vehicles that found no lot, by segment and period (slot 0 is period 1)
    private float[][] unmetDemand;

    public ParkingLotChoiceModel(HashMap<String, String> propertyMap) {
        this.propertyMap = propertyMap;
        runModel = PropertyMap.getBooleanValueFromPropertyMap(propertyMap, PROPERTIES_RUNMODEL);
        // With the model off nothing else is read, so the other properties need not exist and
        // every field below keeps its default.
        if (!runModel)
            return;

        simulationModel = PropertyMap.getBooleanValueFromPropertyMap(propertyMap, PROPERTIES_SIMULATIONMODEL);
        randomOffset = PropertyMap.getLongValueFromPropertyMap(propertyMap, PROPERTIES_MODEL_OFFSET);
        periods = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_TOD_PERIODS);
        lotFile = PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_LOTS_FILE);
        priceFile = PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_PRICES_FILE);
        unmetDemandFile = PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_UNMETDEMAND_FILE);

        // Indexed by segment number, in the order of parkingSegmentNames.
        segmentSpaceTypes = new int[parkingSegmentNames.length][];
        for (int i=0; i < parkingSegmentNames.length; i++)
            segmentSpaceTypes[i] = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap, PROPERTIES_SPACETYPES + parkingSegmentNames[i]);

        int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_FIRST_PURPOSE_NUMBER);
        Purposes purposes = new Purposes(propertyMap, PROPERTIES_PURPOSES, firstPurposeNumber);
        workPurpose = purposes.getPurposeNumber("Work");
        universityPurpose = purposes.getPurposeNumber("University");

        modes = new Modes(propertyMap);
        random = new MersenneTwister();
        // Zeroed here and only added to by simulateParkingChoice, so a second simulation in the
        // same object adds to the first.
        unmetDemand = new float[parkingSegmentNames.length][periods];
    }

    /**
     * Reads the lots (and, outside simulation, the prices when the price file exists) into the
     * shared data manager, once per run, and sets up the accessibility calculator used for the
     * lot-to-destination utilities.
     */
    public void setup() {
        if (!runModel)
            return;

        // Simulation passes no price file, so only outside simulation are prices read into the
        // lots.
        lotManager = ParkingLotDataManager.getInstance(lotFile, simulationModel ? null : priceFile, periods);

        accessibilities = new Accessibilities(propertyMap);
        accessibilities.setup();
    }

    public boolean isSimulationModel() {
        return runModel && simulationModel;
    }

    /**
     * The data manager read by setup, or null when no setup has read the lots.
     */
    public static ParkingLotDataManager getParkingLotDataManager() {
        return ParkingLotDataManager.getInstance();
    }

    /**
     * Chooses a lot for the tour and sets the tour's parking TAZ and space type; both are 0 when
     * no lot the person's segment may use has spaces.
     */
    public void setLotZone(Household household, Person person, Tour tour) {
        if (!runModel)
            return;

        ParkingLot lot = chooseLot(household, person, tour, getSegment(person));
        if (lot == null) {
            tour.setParkingTaz(0);
            tour.setParkingSpaceType((byte) 0);
        }
        else {
            tour.setParkingTaz(lot.getTaz());
            tour.setParkingSpaceType(lot.getSpaceType());
        }
    }

    /**
     * ln of the sum of the exponents of the walk and walk-transit logsums from the lot to the
     * destination.
     */
    public double getLotToDestinationUtility(int lotTaz, int destinationTaz, boolean debug) {
        if (!runModel)
            return 0;

        double walkTransit = accessibilities.calculateModeLogsum(lotTaz, destinationTaz, Accessibilities.ACCESSIBILITIES_WALKTRAN, debug);
        double walk = accessibilities.calculateModeLogsum(lotTaz, destinationTaz, Accessibilities.ACCESSIBILITIES_WALK, debug);
        // Example: walk logsum 0 and walk-transit logsum 0 give ln(2) = 0.693, which is never
        // below the larger of the two.
        double utility = Math.log(Math.exp(walk) + Math.exp(walkTransit));
        if (debug)
            logger.info("Lot " + lotTaz + " to destination " + destinationTaz + " utility " + utility);
        return utility;
    }

    /**
     * The lot's spaces; in simulation, those still free in the tour's departure period.
     */
    public double getParkingSpaces(ParkingLot lot, Person person, Tour tour) {
        if (isSimulationModel())
            return lot.getAvailableSpaces(tour.getDepartTime());
        return lot.getSpaces();
    }

    /**
     * The spaces-weighted mean of lot-to-destination utility plus shadow price in the period,
     * over the lots the segment may use; 0 where there is none.
     */
    public double getParkingPenalty(int destinationTaz, int period, int segment, boolean debug) {
        if (!runModel)
            return 0;

        double totalSpaces = 0;
        double total = 0;
        for (ParkingLot lot : lotManager.getParkingLots()) {
            // Lots with no spaces would add nothing to the spaces-weighted mean, so they are
            // skipped before any logsum is computed.
            if (!canUseLot(segment, lot) || lot.getSpaces() <= 0)
                continue;
            double utility = getLotToDestinationUtility(lot.getTaz(), destinationTaz, debug) + lot.getShadowPrice(period);
            totalSpaces += lot.getSpaces();
            // Example: 100 spaces at utility -1 and 300 at -2 give (-100 - 600) / 400 = -1.75.
            total += lot.getSpaces() * utility;
        }

        double penalty = 0;
        // With no usable lot the penalty stays 0 instead of dividing by zero.
        if (totalSpaces > 0)
            penalty = total / totalSpaces;
        if (debug)
            logger.info("Parking penalty for destination " + destinationTaz + " period " + period + " segment " + segment + ": " + penalty);
        return penalty;
    }

    /**
     * Chooses lots for the University tours of university students and the Work tours of
     * university workers by an SOV or HOV mode, in household order. A tour takes its vehicles
     * (expansion factor / occupancy) from the chosen lot in every period from departure to
     * arrival; a tour that finds no lot with free spaces adds them to the unmet demand.
     */
    public void simulateParkingChoice(Household[] households) {
        if (!isSimulationModel())
            return;

        logger.info("Simulating parking lot choice");
        for (Household household : households) {
            for (Person person : household.getPersons()) {
                Tour[] tours = person.getTours();
                if (tours == null)
                    continue;

                for (Tour tour : tours) {
                    int purpose = tour.getPurpose();
                    // && binds tighter than ||, so this reads (student and University tour) or
                    // (worker and Work tour).
                    if (!(person.isMajorUniversityStudent() && purpose == universityPurpose
                            || person.isMajorUniversityWorker() && purpose == workPurpose))
                        continue;
                    int tourMode = tour.getTourMode();
                    if (!modes.getModeIsSOVOrHOV(tourMode))
                        continue;

                    int segment = getSegment(person);
                    // Example: an expansion factor of 10 and an occupancy of 2 give 5 vehicles.
                    float vehicles = household.getExpansionFactor() / modes.getOccupancy(tourMode);
                    ParkingLot lot = chooseLot(household, person, tour, segment);
                    if (lot != null) {
                        tour.setParkingTaz(lot.getTaz());
                        tour.setParkingSpaceType(lot.getSpaceType());
                        // The arrival period is included. Only the departure period was checked
                        // for free spaces, so later periods may go below 0.
                        for (int period=tour.getDepartTime(); period <= tour.getArriveTime(); period++)
                            lot.takeSpaces(period, vehicles);
                    }
                    else {
                        for (int period=tour.getDepartTime(); period <= tour.getArriveTime(); period++)
                            unmetDemand[segment][period-1] += vehicles;
                    }
                }
            }
        }
    }

    /**
     * Writes the unmet demand of the simulation, a row per segment and a column per period.
     */
    public void writeUnmetDemand() {
        if (!isSimulationModel())
            return;

        logger.info("Writing unmet parking demand to file " + unmetDemandFile);
        PrintWriter writer = createPrintWriter(unmetDemandFile);
        String header = "segment";
        // Columns UnmetDemand_1 to UnmetDemand_n, with n the periods property.
        for (int period=1; period <= periods; period++)
            header += ",UnmetDemand_" + period;
        writer.println(header);
        for (int segment=0; segment < parkingSegmentNames.length; segment++) {
            String record = parkingSegmentNames[segment];
            for (int period=1; period <= periods; period++)
                record += "," + unmetDemand[segment][period-1];
            writer.println(record);
        }
        writer.close();
    }

    /**
     * For each tour with a parking TAZ and an SOV or HOV tour mode, the outbound trip into the
     * tour destination ends at the lot and is followed by a new trip from the lot to the
     * destination; the inbound trip out of the destination starts at the lot and follows a new
     * trip from the destination to the lot. The new trips are parking lot trips with the period
     * and purposes of the trip they split, and a mode from trip mode choice. Trip ids are
     * renumbered in order.
     */
    public void generateParkingTrips(Household[] households, TripModeChoiceModel tripModeChoiceModel) {
        if (!runModel)
            return;

        logger.info("Generating parking lot trips");
        for (Household household : households) {
            for (Person person : household.getPersons()) {
                Tour[] tours = person.getTours();
                if (tours == null)
                    continue;

                for (Tour tour : tours) {
                    int parkingTaz = tour.getParkingTaz();
                    Trip[] trips = tour.getTrips();
                    if (parkingTaz == 0 || trips == null || !modes.getModeIsSOVOrHOV(tour.getTourMode()))
                        continue;

                    ArrayList<Trip> tripList = new ArrayList<Trip>();
                    ArrayList<Trip> lotTrips = new ArrayList<Trip>();
                    for (Trip trip : trips) {
                        // The lot trip must be built before the trip's destination is overwritten,
                        // since it is given the tour destination read here.
                        if (!trip.isInbound() && trip.isDestinationIsTourDestination()) {
                            Trip lotTrip = createLotTrip(trip, parkingTaz, trip.getDestinationTaz());
                            lotTrip.setDestinationIsTourDestination(true);
                            trip.setDestinationTaz(parkingTaz);
                            trip.setDestinationIsTourDestination(false);
                            tripList.add(trip);
                            tripList.add(lotTrip);
                            lotTrips.add(lotTrip);
                        }
                        else if (trip.isInbound() && trip.isOriginIsTourDestination()) {
                            // The lot trip must be built before the trip's origin is overwritten,
                            // since it starts at the tour destination read here.
                            Trip lotTrip = createLotTrip(trip, trip.getOriginTaz(), parkingTaz);
                            lotTrip.setOriginIsTourDestination(true);
                            trip.setOriginTaz(parkingTaz);
                            trip.setOriginIsTourDestination(false);
                            // Inbound, the walk from the destination to the lot comes before the
                            // drive out of the lot.
                            tripList.add(lotTrip);
                            tripList.add(trip);
                            lotTrips.add(lotTrip);
                        }
                        else {
                            tripList.add(trip);
                        }
                    }

                    trips = tripList.toArray(new Trip[tripList.size()]);
                    // Ids become 0 to n-1 in the new order, so ids of later trips shift by one for
                    // each lot trip inserted before them.
                    for (int i=0; i < trips.length; i++)
                        trips[i].setId(i);
                    tour.setTrips(trips);

                    // modes are chosen after renumbering, since the trip id seeds the draw
                    for (Trip lotTrip : lotTrips)
                        tripModeChoiceModel.chooseTripMode(household, person, tour, lotTrip);
                }
            }
        }
    }

    /**
     * For every lot and period with demand in the parking demand file, the new price is
     * min(0, old price + ln(spaces / demand)); other prices stay. Writes the price file with a row
     * for every lot of the lot file. Only outside simulation.
     */
    public void calculateShadowPrices(String demandFile, String lotFile, String priceFile) {
        if (!runModel || simulationModel)
            return;

        // Keys are "TAZ,spaceType", for example TAZ 12 and space type 3 give "12,3". If the lot
        // file repeats a key, its later row wins.
        TableDataSet lotData = TableDataSet.readFile(lotFile);
        int lots = lotData.getRowCount();
        HashMap<String, Integer> lotRows = new HashMap<String, Integer>();
        // Prices start at 0 for lots that have no row in the price file.
        float[][] prices = new float[lots][periods];
        for (int row=1; row <= lots; row++)
            lotRows.put(getLotKey(lotData, row), row - 1);

        if (new File(priceFile).exists()) {
            TableDataSet priceData = TableDataSet.readFile(priceFile);
            for (int row=1; row <= priceData.getRowCount(); row++) {
                Integer lot = lotRows.get(getLotKey(priceData, row));
                // Price rows naming a lot that is not in the lot file are dropped.
                if (lot == null)
                    continue;
                for (int period=1; period <= periods; period++)
                    prices[lot][period-1] = priceData.getValueAt(row, "Price_" + period);
            }
        }

        TableDataSet demandData = TableDataSet.readFile(demandFile);
        for (int row=1; row <= demandData.getRowCount(); row++) {
            Integer lot = lotRows.get(getLotKey(demandData, row));
            // Demand rows naming a lot that is not in the lot file are ignored.
            if (lot == null)
                continue;
            // TableDataSet rows count from 1, hence lot + 1.
            float spaces = lotData.getValueAt(lot + 1, "spaces");
            for (int period=1; period <= periods; period++) {
                float demand = 0;
                for (String segmentName : parkingSegmentNames)
                    demand += demandData.getValueAt(row, segmentName + "Demand_" + period);
                // Example: 100 spaces and a demand of 200 with an old price of 0 give ln(0.5) =
                // -0.693. 200 spaces and a demand of 100 with an old price of -0.5 give 0.193,
                // which is capped at 0. A demand of 0 leaves the price as it was.
                if (demand > 0)
                    prices[lot][period-1] = (float) Math.min(0, prices[lot][period-1] + Math.log(spaces / demand));
            }
        }

        logger.info("Writing parking prices to file " + priceFile);
        PrintWriter writer = createPrintWriter(priceFile);
        String header = "TAZ,spaceType";
        for (int period=1; period <= periods; period++)
            header += ",Price_" + period;
        writer.println(header);
        for (int row=1; row <= lots; row++) {
            // Written as ints, so getLotKey matches these rows when the file is read back.
            String record = (int) lotData.getValueAt(row, "TAZ") + "," + (int) lotData.getValueAt(row, "spaceType");
            for (int period=1; period <= periods; period++)
                record += "," + prices[row-1][period-1];
            writer.println(record);
        }
        writer.close();
    }

    /**
     * Draws one lot the segment may use, weighted by its spaces times the exponent of its
     * lot-to-destination utility plus its shadow price in the departure period; lots without
     * spaces are skipped. Returns null when there is none.
     */
    private ParkingLot chooseLot(Household household, Person person, Tour tour, int segment) {
        boolean debug = household.getDebugChoiceModels();
        int period = tour.getDepartTime();
        int destinationTaz = tour.getDestinationTaz();

        ArrayList<ParkingLot> lots = new ArrayList<ParkingLot>();
        ArrayList<Double> weights = new ArrayList<Double>();
        double total = 0;
        for (ParkingLot lot : lotManager.getParkingLots()) {
            if (!canUseLot(segment, lot))
                continue;
            double spaces = getParkingSpaces(lot, person, tour);
            if (spaces <= 0)
                continue;
            // Example: 50 spaces with a utility of -1 and a shadow price of 0 give 50 * e^-1 =
            // 18.4.
            double weight = spaces * Math.exp(getLotToDestinationUtility(lot.getTaz(), destinationTaz, debug) + lot.getShadowPrice(period));
            lots.add(lot);
            weights.add(weight);
            total += weight;
        }

        // Also covers lots whose weights all underflow to 0.
        if (total <= 0) {
            if (debug)
                logger.info("Household " + household.getId() + " person " + person.getId() + " tour " + tour.getId() + ": no parking lot available");
            return null;
        }

        // The draw depends only on the tour seed and the offset, so the same tour gets the same
        // lot on a rerun.
        random.setSeed(tour.getSeed() + randomOffset);
        double rn = random.nextDouble();
        // the last lot is taken when rounding leaves the draw above every cumulative share
        ParkingLot chosen = lots.get(lots.size() - 1);
        double cumulative = 0;
        for (int i=0; i < lots.size(); i++) {
            // Example: weights 1 and 3 give shares of 0.25 and 0.75; a draw of 0.3 picks the
            // second lot.
            cumulative += weights.get(i) / total;
            if (rn < cumulative) {
                chosen = lots.get(i);
                break;
            }
        }

        if (debug) {
            for (int i=0; i < lots.size(); i++)
                logger.info("Parking lot " + lots.get(i).getTaz() + " space type " + lots.get(i).getSpaceType() + " probability " + weights.get(i) / total);
            logger.info("Household " + household.getId() + " person " + person.getId() + " tour " + tour.getId() +
                    ": chose parking lot " + chosen.getTaz() + " space type " + chosen.getSpaceType() + " with rn=" + rn);
        }
        return chosen;
    }

    /**
     * A parking lot trip between the two zones, with the direction, period and purposes of the
     * trip it splits; neither the first nor the last trip of the tour.
     */
    private Trip createLotTrip(Trip trip, int originTaz, int destinationTaz) {
        Trip lotTrip = new Trip();
        lotTrip.setOriginTaz(originTaz);
        lotTrip.setDestinationTaz(destinationTaz);
        lotTrip.setOriginPurpose(trip.getOriginPurpose());
        lotTrip.setDestinationPurpose(trip.getDestinationPurpose());
        lotTrip.setPeriod(trip.getPeriod());
        // The lot trip keeps the direction of the trip it splits, so it is counted in that half of
        // the tour.
        lotTrip.setInbound(trip.isInbound());
        lotTrip.setParkingLotTrip(true);
        return lotTrip;
    }

    /**
     * Segment 1 for university students, 0 for university workers, 2 for everyone else, as the
     * parking demand is counted.
     */
    private int getSegment(Person person) {
        // The student test comes first, so a person who is both a student and a worker falls in
        // segment 1.
        if (person.isMajorUniversityStudent())
            return 1;
        if (person.isMajorUniversityWorker())
            return 0;
        return 2;
    }

    private boolean canUseLot(int segment, ParkingLot lot) {
        // A lot is usable only if its space type is listed for the segment; an empty list admits
        // no lot.
        for (int spaceType : segmentSpaceTypes[segment])
            if (spaceType == lot.getSpaceType())
                return true;
        return false;
    }

    private String getLotKey(TableDataSet table, int row) {
        // Casting to int truncates, so files must give TAZ and spaceType as whole numbers for keys
        // to match.
        return (int) table.getValueAt(row, "TAZ") + "," + (int) table.getValueAt(row, "spaceType");
    }

    private PrintWriter createPrintWriter(String outFile) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
        }
        catch (IOException e) {
            // A file that cannot be opened stops the run instead of skipping the output.
            logger.fatal("Could not open file " + outFile + " for writing\n");
            throw new RuntimeException(e);
        }
        return writer;
    }
}
