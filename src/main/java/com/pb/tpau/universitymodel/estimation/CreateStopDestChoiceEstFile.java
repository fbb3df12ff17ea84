/*
 * Builds a stop destination choice estimation CSV from a survey tour table, writing one line per
 * stop whose origin, destination and stop TAZ are all nonzero. Each row becomes a household,
 * person and tour with at most four outbound and four inbound stops. For each written stop,
 * calculateSampleData fills four reused arrays, one slot per zone, with trip mode choice logsums
 * and distances for the origin-to-stop and stop-to-destination legs. writeTour and writeStop then
 * print one line laid out like the header from createOutputFile. The constructor loads zones,
 * distances and the purpose offset, and createEstimationFile sets up the mode choice model and
 * reads the input before its loop.
 */
package com.pb.tpau.universitymodel.estimation;

import com.pb.common.datafile.OLD_CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.matrix.Matrix;
import com.pb.common.matrix.MatrixReader;
import com.pb.common.util.PropertyMap;
import com.pb.common.util.ResourceUtil;
import com.pb.tpau.common.TazDataManager;
import com.pb.tpau.universitymodel.DmuFactory;
import com.pb.tpau.universitymodel.DmuFactoryIf;
import com.pb.tpau.universitymodel.Household;
import com.pb.tpau.universitymodel.Person;
import com.pb.tpau.universitymodel.Stop;
import com.pb.tpau.universitymodel.Tour;
import com.pb.tpau.universitymodel.Trip;
import com.pb.tpau.universitymodel.TripModeChoiceModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CreateStopDestChoiceEstFile {

    /**
     * Survey table filled by readData; rows are read by column name and numbered from 1.
     */
    TableDataSet                   inputData;
    TazDataManager                 tazDataManager;
    TripModeChoiceModel            tripModeChoiceModel;
    private static Logger          logger = Logger.getLogger("universityModel");
    private HashMap<String, String> rbMap;
    String inputFile;
    String outputFile;
    /**
     * Zone numbers in a fixed order; position j here is column j+1 of every per-zone block in the
     * output and the basis of the choice index.
     */
    private int[] tazs;

    /**
     * Distance skim queried with TAZ numbers as row and column, both for the direct distance and
     * for each candidate zone.
     */
    private Matrix distance;

    /**
     * Offset subtracted from the raw tour purpose code, so a tourpurp of 3 with an offset of 1 is
     * stored as purpose 2.
     */
    private int firstPurposeNumber;

    
    public CreateStopDestChoiceEstFile(HashMap<String, String> rbMap, String inputFile, String outputFile) {
        this.rbMap = rbMap;
        this.inputFile = inputFile;
        this.outputFile = outputFile;

        // The zone list is taken here so the output header width and the per-zone arrays in
        // createEstimationFile agree on the same count.
        tazDataManager = TazDataManager.getInstance(rbMap);
        tazs = tazDataManager.getTazs();
        logger.info("Read "+tazs.length+" tazs");
        
        String distFileName = rbMap.get("databank.FileName");
        String distMatrixName = rbMap.get("databank.DistanceMatrixName");
        distance = MatrixReader.readMatrix(new File(distFileName), distMatrixName);

        firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(rbMap, "firstPurposeNumber");
    }
    
    
    private void readData(String inputFile) {
        logger.info("Begin reading the data in file "+inputFile);
        OLD_CSVFileReader csvFile = new OLD_CSVFileReader();

        try {
            inputData = csvFile.readFile(new File(inputFile));
        }
        catch (IOException e) {
            // Wrapping in an unchecked exception stops the run, because every later step needs
            // inputData.
            throw new RuntimeException(e);
        }
        logger.info("End reading the data in file "+inputFile);
    }

    private PrintWriter createOutputFile(String outputFile, int numberOfTazs) {
        PrintWriter tourWriter = null;

        try {
            tourWriter = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
        } catch (IOException e) {
            logger.fatal("Could not open file "+outputFile+" for writing\n");
            // The exception stops the run, because createEstimationFile has no writer to fall back
            // on.
            throw new RuntimeException();
        }
        
        
        // These 19 fixed columns match the 12 fields printed by writeTour followed by the 7 fixed
        // fields printed by writeStop.
        String tourHeaderString = new String("sampn,perno,tourno,income,adults,autos,age,tourDepPer,tourArrPer,tourOrigTaz,tourDestTaz,tourPurpose,stopNumber,inbound,stopPeriod,stopPurpose,stopTaz,stopChoice,distanceDirect");

        // Add the origin-to-stop logsum for each zone
        for (int i=0; i < numberOfTazs; i++) {
            // Each block is numbered 1..N in the zone list's order, so with zones {5, 8, 12} the
            // column lgsm_OS_2 belongs to TAZ 8, not to TAZ 2.
            tourHeaderString += ",lgsm_OS_"+(i+1);
        }
        // origin-to-stop distance for each zone
        for (int i=0; i < numberOfTazs; i++) {
            tourHeaderString += ",dist_OS_"+(i+1);
        }
        
        // Add the stop-to-destination logsum for each zone
        for (int i=0; i < numberOfTazs; i++) {
            tourHeaderString += ",lgsm_SD_"+(i+1);
        }
        // stop-to-destination distance for each zone
        for (int i=0; i < numberOfTazs; i++) {
            tourHeaderString += ",dist_SD_"+(i+1);
        }
        
        tourHeaderString += "\n";

        tourWriter.print(tourHeaderString);

        return tourWriter;
    }

    
    
    public void createEstimationFile() {
        DmuFactoryIf dmuFactory = new DmuFactory();
        // setup has to run before the row loop, because calculateSampleData asks this model for a
        // logsum for every candidate zone.
        tripModeChoiceModel = new TripModeChoiceModel(rbMap, dmuFactory);
        tripModeChoiceModel.setup();
        
        readData(inputFile);
        
        int nonGeocodedOutboundStops = 0;
        int nonGeocodedInboundStops = 0;
        // The four arrays are allocated once and overwritten for each stop; every slot is
        // rewritten on each call, so no values from an earlier stop remain.
        double[] logsums_OS = new double[tazs.length];
        float[] distances_OS = new float[tazs.length];
        double[] logsums_SD = new double[tazs.length];
        float[] distances_SD = new float[tazs.length];

        PrintWriter outWriter = createOutputFile(outputFile, tazs.length);
        
        
        // Data rows are numbered from 1.
        for (int i=1; i <= inputData.getRowCount(); i++) {

            //Create the objects from the data.
            Household household = createHousehold(inputData, i);
            Person person = createPerson(inputData, i);
            Tour tour = createTour(inputData, i);
            
            //connect objects
            person = insertTourIntoPerson(tour, person);
            household = insertPersonIntoHousehold(person, household);
            logger.info("Processing record: "+i);
            // Turns on choice model debugging for one specific household id; every other household
            // keeps the false set in createHousehold.
            if (household.getId() == 1012612)
                household.setDebugChoiceModels(true);
            //process stops
            
            Stop[] outStops = tour.getOutboundStops();
            // A tour with no stops in a direction has a null array, because createTour only sets
            // the arrays when the count is positive.
            if(outStops != null) {
                for (int s = 0; s < outStops.length; s++) {
                    Stop stop = outStops[s];
                    int stopTaz = stop.getTaz();
                    // The first outbound stop starts at the tour origin; later stops start at the
                    // previous stop's TAZ, while the leg always ends at the tour destination.
                    int origin = tour.getOriginTaz();
                    int destination = tour.getDestinationTaz();
                    if (s > 0) {
                        origin = outStops[s-1].getTaz();
                    }
                    // A zero TAZ means the location is missing, and such stops are counted instead
                    // of written.
                    if (!(origin==0 || destination==0 || stopTaz==0)) {
                        int choice = calculateSampleData(household, person, tour, s, true, logsums_OS, distances_OS, logsums_SD, distances_SD);
                        float directDistance = distance.getValueAt(origin, destination);
                        // The tour fields are repeated on every stop line, so a tour with three
                        // geocoded outbound stops gives three lines that share the same first 12
                        // fields.
                        writeTour(household, person, tour, outWriter);
                        writeStop(tour,s,choice,directDistance, logsums_OS, logsums_SD, distances_OS, distances_SD, true, outWriter);
                    }
                    else
                        nonGeocodedOutboundStops++;
                }
            }
            
            Stop[] inbStops = tour.getInboundStops();
            if(inbStops != null) {
                for (int s = 0; s < inbStops.length; s++) {
                    Stop stop = inbStops[s];
                    int stopTaz = stop.getTaz();
                    // Inbound legs run in reverse: the first inbound stop starts at the tour
                    // destination, and every inbound leg ends at the tour origin.
                    int origin = tour.getDestinationTaz();
                    int destination = tour.getOriginTaz();
                    if (s > 0) {
                        origin = inbStops[s-1].getTaz();
                    }
                    if (!(origin==0 || destination==0 || stopTaz==0)) {
                        int choice = calculateSampleData(household, person, tour, s, false, logsums_OS, distances_OS, logsums_SD, distances_SD);
                        float directDistance = distance.getValueAt(origin, destination);
                        writeTour(household, person, tour, outWriter);
                        writeStop(tour,s,choice,directDistance, logsums_OS, logsums_SD, distances_OS, distances_SD, false, outWriter);
                    }
                    else
                        nonGeocodedInboundStops++;
                }
            }
        } //end row loop
        outWriter.close();

        logger.info("Skipped writing "+nonGeocodedOutboundStops+" outbound stops that were not geocoded");
        logger.info("Skipped writing "+nonGeocodedInboundStops+" inbound stops that were not geocoded");
        logger.info("Complete!");
    }



    /**
     * Returns the 1-based position of the stop's TAZ in tazs, or -1 if that TAZ is not in the
     * list; the output arrays are filled as a side effect.
     */
    private int calculateSampleData(Household household, Person person, Tour tour, int stopNumber, boolean outbound, double[] logsums_OS, float[] distances_OS, double[] logsums_SD, float[] distances_SD) {
        
        Stop stop = null;
        if (outbound) {
            Stop[] stops = tour.getOutboundStops();
            stop = stops[stopNumber];
        } else {
            Stop[] stops = tour.getInboundStops();
            stop = stops[stopNumber];
        }

        // find the chosen destination TAZ for this stop
        int chosenTaz = stop.getTaz();

        // calculate the choice index
        int choice = -1;
        // Every zone is scored, not only the chosen one, so the line carries the full choice set;
        // for zones {5, 8, 12} and a chosen TAZ of 8, choice ends as 2.
        for (int j = 0; j < tazs.length; j++) {
            int tazNumber = tazs[j];
            if (chosenTaz == tazNumber) {
                choice = j+1;
            }

            // New trips are built for each candidate, so the TAZs set for one zone do not carry
            // over to the next.
            Trip trip_OS = new Trip(tour, stop, true);
            Trip trip_SD = new Trip(tour, stop, false);
            
            if (outbound) {
                // The candidate zone is the end of the first leg and the start of the second leg;
                // the second leg ends at the tour destination when outbound and at the tour origin
                // when inbound.
                trip_OS.setDestinationTaz(tazNumber);
                trip_SD.setOriginTaz(tazNumber);
                trip_SD.setDestinationTaz(tour.getDestinationTaz());
            } else {
                trip_OS.setDestinationTaz(tazNumber);
                trip_SD.setOriginTaz(tazNumber);
                trip_SD.setDestinationTaz(tour.getOriginTaz());
            }

            double logsum_OS = tripModeChoiceModel.getModeChoiceLogsum(household, person, tour, trip_OS, logger, "Trip_OS DC Logsums from TAZ "+trip_OS.getOriginTaz()+" to TAZ: "+trip_OS.getDestinationTaz(), "HH ID: "+household.getId() + " Pers ID " +  person.getId() +  " Tour ID: " + tour.getId() + " Stop "+stopNumber);
            double logsum_SD = tripModeChoiceModel.getModeChoiceLogsum(household, person, tour, trip_SD, logger, "Trip_SD DC Logsums from TAZ "+trip_SD.getOriginTaz()+" to TAZ: "+trip_SD.getDestinationTaz(), "HH ID: "+household.getId() + " Pers ID " +  person.getId() +  " Tour ID: " + tour.getId() + " Stop "+stopNumber);
            
            logsums_OS[j] = logsum_OS;
            logsums_SD[j] = logsum_SD;
            // The origin-to-stop distance uses whatever origin the Trip constructor gave trip_OS,
            // because only its destination is set here.
            distances_OS[j] = distance.getValueAt(trip_OS.getOriginTaz(),trip_OS.getDestinationTaz());
            distances_SD[j] = distance.getValueAt(trip_SD.getOriginTaz(),trip_SD.getDestinationTaz());
        }
        
        return choice;
    }


    /**
     * Create a tour object from the survey tour record (row in input table)
     */
    public Tour createTour(TableDataSet tourData, int rowNumber) {
        // load the basic tour data fields from the table

        byte id = (byte)(tourData.getValueAt(rowNumber, "tour_id"));
        int originTaz = (int)(tourData.getValueAt(rowNumber, "otaz"));
        int destinationTaz = (int)(tourData.getValueAt(rowNumber, "dtaz"));
        int departurePeriod = (int)(tourData.getValueAt(rowNumber, "tour_depart_per"));
        int arrivalPeriod = (int)(tourData.getValueAt(rowNumber, "tour_arrive_per"));
        int tourPurpose = (int)(tourData.getValueAt(rowNumber, "tourpurp"));
        // The purpose is stored relative to the configured first purpose number.
        byte purpose = (byte)(tourPurpose-firstPurposeNumber);
        byte tourMode = (byte)(tourData.getValueAt(rowNumber, "tourmode"));
            
        //instantiate the tour
        Tour tour = new Tour(id);
        tour.setOriginTaz(originTaz);
        tour.setDestinationTaz(destinationTaz);
        tour.setDepartTime((byte)departurePeriod);
        tour.setArriveTime((byte)arrivalPeriod);
        tour.setPurpose(purpose);
        tour.setTourMode(tourMode);


        //process stops outbound
        int outboundStops = (int)(Math.min(tourData.getValueAt(rowNumber, "outbound_stops"),4));
        if (outboundStops > 0) {
            Stop[] outStops = new Stop[outboundStops];
            for(int i = 0; i < outStops.length; i++) {
                // Outbound stops pass false as the third argument and inbound stops pass true; the
                // inbound column that writeStop prints comes from stop.isInbound().
                outStops[i] = new Stop(tour, i, false);
                byte stopPurpose = (byte)(tourData.getValueAt(rowNumber, "ostop_"+(i+1)+"_purp"));
                int stopTaz =  (int)(tourData.getValueAt(rowNumber, "ostop_"+(i+1)+"_taz"));
                int stopPeriod =  (int)(tourData.getValueAt(rowNumber, "ostop_"+(i+1)+"_dep_per"));
                outStops[i].setPurpose(stopPurpose);
                outStops[i].setTaz(stopTaz);
                outStops[i].setPeriod(stopPeriod);
            }
            tour.setOutboundStops(outStops);
        }

        //process stops inbound
        int inboundStops = (int)(Math.min(tourData.getValueAt(rowNumber, "inbound_stops"),4));
        if (inboundStops > 0) {
            Stop[] inStops = new Stop[inboundStops];
            for(int i = 0; i < inStops.length; i++) {
                inStops[i] = new Stop(tour, i, true);
                byte stopPurpose = (byte)(tourData.getValueAt(rowNumber, "istop_"+(i+1)+"_purp"));
                int stopTaz =  (int)(tourData.getValueAt(rowNumber, "istop_"+(i+1)+"_taz"));
                int stopPeriod =  (int)(tourData.getValueAt(rowNumber, "istop_"+(i+1)+"_dep_per"));
                inStops[i].setPurpose(stopPurpose);
                inStops[i].setTaz(stopTaz);
                inStops[i].setPeriod(stopPeriod);
            }
            tour.setInboundStops(inStops);
        }

        return tour;
    }

    /**
     * Adds the tour by copying the existing array into one that is a single slot longer; a person
     * with no tours gets a one-element array.
     */
    public Person insertTourIntoPerson(Tour tour, Person person) {

        Tour[] oldTours = person.getTours();
        if (oldTours == null) {
            int tourLength = 1;
            Tour newTours[] = new Tour[tourLength];
            newTours[0] = tour;
            person.setTours(newTours);
        }
        else {
            int tourLength = oldTours.length;
            Tour newTours[] = new Tour[tourLength+1];
            for(int i = 0; i < tourLength; i++)
                newTours[i] = oldTours[i];
            newTours[tourLength] = tour;
            person.setTours(newTours);
        }
        
        return person;
    }
    
    /**
     * Create a household object from the survey tour record (row in input table)
     */
    public Household createHousehold(TableDataSet tourData, int rowNumber) {
        
        int id = (int)(tourData.getValueAt(rowNumber, "hh_id"));
        int income = (int)(tourData.getValueAt(rowNumber, "income"));
        int taz = (int)(tourData.getValueAt(rowNumber, "HomeTAZ"));
        // The raw hhsize is increased by one before use, so a field value of 3 gives a size of 4.
        byte hhsize = (byte)(tourData.getValueAt(rowNumber, "hhsize")+1f);
        byte under18 =(byte)(tourData.getValueAt(rowNumber, "AGE18"));
        byte autos = (byte)(tourData.getValueAt(rowNumber, "hhveh"));
        byte hhdesc = (byte)(tourData.getValueAt(rowNumber, "hhdesc"));
        
        int incomeContinuous = 0;
        // Maps income categories 1 to 8 to fixed dollar values, so category 6 becomes 42500; any
        // other code gets 20000, the same value as category 3.
        switch (income) {
            case 1:  incomeContinuous = 7500; break;
            case 2:  incomeContinuous = 12500; break;
            case 3:  incomeContinuous = 20000; break;
            case 4:  incomeContinuous = 25000; break;
            case 5:  incomeContinuous = 30000; break;
            case 6:  incomeContinuous = 42500; break;
            case 7:  incomeContinuous = 62500; break;
            case 8:  incomeContinuous = 87500; break;
            default: incomeContinuous = 20000; break;
        }

        // Unless hhdesc is 5, the household is treated as one adult with no children, which makes
        // adults 1.
        if (hhdesc != 5) {
            hhsize = 1; under18 = 0;
        }

        hhsize = (byte)(Math.min(hhsize, 7))  ;
        under18 = (byte)(Math.min(under18, 7))  ;

        // Sizes are capped at 7 and at least one adult is kept: size 4 with 2 under 18 gives 2
        // adults, and size 4 with 5 under 18 gives max(-1, 1) = 1.
        byte adults = (byte)(Math.max(hhsize - under18, 1));
        

        Household household = new Household(id);
        household.setIncome(incomeContinuous);
        household.setAdults(adults);
        household.setAutos(autos);
        household.setTaz(taz);
        household.setDebugChoiceModels(false);
        
        return household;
    }
    
    public Person createPerson(TableDataSet tourData, int rowNumber) {
        float ageRaw = tourData.getValueAt(rowNumber, "AGE");
        // The age is capped at 120 before the cast to byte, so the value fits the byte range.
        byte ageCap = (byte)(Math.min(ageRaw,120));
        // Each row yields a single person, always with id 1.
        byte id = 1;
        
        Person person = new Person(id);
        person.setAge(ageCap);
        
        return person;
    }

    public Household insertPersonIntoHousehold(Person person, Household household) {

        Person[] oldPersons = household.getPersons();
        
        // A person whose id is already present is not added again, and the household is returned
        // unchanged.
        if (oldPersons != null) {
            for(int i = 0; i < oldPersons.length; i++)
                if(oldPersons[i].getId() == person.getId())
                    return household;
        }

        if (oldPersons == null) {
            int personLength = 1;
            Person newPersons[] = new Person[personLength];
            newPersons[0] = person;
            household.setPersons(newPersons);
        }
        else {
            int personLength = oldPersons.length;
            Person newPersons[] = new Person[personLength+1];
            for(int i = 0; i < personLength; i++)
                newPersons[i] = oldPersons[i];
            newPersons[personLength] = person;
            household.setPersons(newPersons);
        }
        
        return household;
    }

    /**
     * Copy a tour's data to a record in the output table. This
     * doesn't include stop data.
     *
     * @param household
     * @param person
     * @param tour
     * @param writer output PrintWriter
     */
    private void writeTour(Household household, Person person, Tour tour, PrintWriter writer) {
        
        // No newline is written here; writeStop continues the same line, starting with a comma and
        // ending with the line break.
        String record = new String(household.getId() + "," +
                                   person.getId() + "," +
                                   tour.getId() + "," +
                                   household.getIncome() + "," +
                                   household.getAdults()+ "," +
                                   household.getAutos() + "," +
                                   person.getAge() + "," +
                                   tour.getDepartTime() + "," +
                                   tour.getArriveTime() + "," +
                                   tour.getOriginTaz() + "," +
                                   tour.getDestinationTaz() + "," +
                                   tour.getPurpose());
        
        
        writer.print(record);
        // Flushing after each print pushes each partial line to the file as soon as it is written.
        writer.flush();
    }


    /**
     * Copy a stop's data to a record in the output table
     *
     * @param tour
     * @param stopNumber Stop number to write
     * @param choice Index of the chosen stop zone
     * @param directDistance Direct distance as calculated elsewhere
     * @param writer output PrintWriter
     */
    private void writeStop(Tour tour, int stopNumber, int choice, float directDistance, double[] logsums_OS, double[] logsums_SD, float[] distances_OS, float[] distances_SD, boolean outbound, PrintWriter writer) {
        
        Stop stop = null;
        if (outbound) {
            Stop[] stops = tour.getOutboundStops();
            // The stop is found again by direction and index, the same way calculateSampleData
            // finds it, so choice and the arrays refer to this stop.
            stop = stops[stopNumber];
        } else {
            Stop[] stops = tour.getInboundStops();
            stop = stops[stopNumber];
        }
        
        
        String record = new String("," +
                stopNumber + "," +
                (stop.isInbound() ? 1 : 0) + "," +
                stop.getPeriod() + "," +
                stop.getPurpose() + "," +
                stop.getTaz() + "," +
                choice + "," +
                String.format("%9.4f", directDistance));

        
        // The blocks are appended in the same order as the header: OS logsums, OS distances, SD
        // logsums, SD distances, even though the parameters are listed in a different order.
        for (int i=0; i < logsums_OS.length; i++)
            record += "," + String.format("%9.4f", logsums_OS[i]);
        
        for (int i=0; i < distances_OS.length; i++)
            record += "," + String.format("%9.4f", distances_OS[i]);
        
        for (int i=0; i < logsums_SD.length; i++)
            record += "," + String.format("%9.4f", logsums_SD[i]);
        
        for (int i=0; i < distances_SD.length; i++)
            record += "," + String.format("%9.4f", distances_SD[i]);

        record += "\n";

        writer.print(record);
        writer.flush();
    }
    
    /**
     * Main method for creating stop destination choice estimation datasets.
     */
    public static void main(String[] args) {
        String propertiesFile = null;
        logger.info("Create Stop Destination Choice Estimation File");
        // The first argument is the base name of the properties file, without its extension; with
        // no arguments the program logs an error and exits.
        if (args.length == 0) {
            logger.error(String.format("no properties file base name (without .properties extension) was specified as an argument."));
            return;
        }
        propertiesFile = args[0];

        HashMap<String, String> pMap = ResourceUtil.getResourceBundleAsHashMap(propertiesFile);
        String inputFile = null;
        String outputFile = null;

        // The flags are matched without regard to case, and each takes the following argument as
        // its value; a flag that is not given leaves its file name null.
        for (int i = 1; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-inputFile")) 
                inputFile = args[i+1];
            if (args[i].equalsIgnoreCase("-outputFile")) 
                outputFile = args[i+1];
        }

        // Construction loads zones and distances, and createEstimationFile then does the reading,
        // scoring and writing.
        CreateStopDestChoiceEstFile dcEstFile = new CreateStopDestChoiceEstFile(pMap, inputFile, outputFile);
        dcEstFile.createEstimationFile();
    }
   
}
