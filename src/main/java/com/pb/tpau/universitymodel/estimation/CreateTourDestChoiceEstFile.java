/*
 * Builds a destination-choice estimation CSV from a tour survey file. Each input row becomes a
 * household holding one person with one tour. For every zone, the tour's destination is set to
 * that zone in turn so the mode choice model can return a logsum, and the origin-to-zone and
 * university-to-zone distances are read from a skim matrix. The constructor reads settings from
 * the property map. createEstimationFile then sets up the mode choice model, reads the input,
 * writes the header and writes one wide record per row. The header and writeTour must keep the
 * same column order: thirteen fixed fields, then logsums, distances and distances to the
 * university, each with one column per zone in the order getTazs returns.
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
import com.pb.tpau.universitymodel.Tour;
import com.pb.tpau.universitymodel.TourModeChoiceModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class CreateTourDestChoiceEstFile {

    /**
     * Holds the survey rows loaded by readData; it stays null until createEstimationFile calls
     * readData.
     */
    TableDataSet inputData;
    TazDataManager tazDataManager;
    /**
     * Built and set up in createEstimationFile rather than the constructor, so getLogsum is only
     * available during that run.
     */
    TourModeChoiceModel tourModeChoiceModel; 
    private static Logger logger = Logger.getLogger("universityModel");
    private HashMap<String,String>rbMap;
    
    String inputFile;
    String outputFile;
    /**
     * Reference zone from which the third block of distance columns is measured.
     */
    int universityTaz;
    
    /**
     * Offset subtracted from each row's tourpurp; with an offset of 1, an input purpose of 3 is
     * stored as 2.
     */
    private int firstPurposeNumber;
    
    /**
     * Stores the file paths and reads the zone manager, purpose offset and university zone from
     * the property map; no file is touched until createEstimationFile runs.
     */
    public CreateTourDestChoiceEstFile(HashMap<String, String> rbMap, String inputFile, String outputFile) {

        this.rbMap = rbMap;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        
        
        tazDataManager = TazDataManager.getInstance(rbMap);
        

        firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(
                rbMap, "firstPurposeNumber");
        universityTaz = PropertyMap.getIntegerValueFromPropertyMap(
                rbMap, "University.referenceTaz");

    }

    /**
     * Loads the whole CSV into memory and wraps any IOException in a RuntimeException, so a
     * missing file stops the run.
     */
    private void readData(String inputFile) {
        logger.info("Begin reading the data in file " + inputFile);
        try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
            inputData = csvFile.readFile(new File(inputFile));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("End reading the data in file " + inputFile);
    }

    /**
     * Opens the writer and prints the header; with 3 zones the header gets lgsm_1..3, dist_1..3
     * and distToUniv_1..3, giving 13 + 9 = 22 columns. The suffixes are 1-based positions in the
     * zone list, not TAZ numbers.
     */
    private PrintWriter createOutputFile(String outputFile, int numberOfTazs) {

        PrintWriter tourWriter = null;

        try {
            tourWriter = new PrintWriter(new BufferedWriter(new FileWriter(
                    outputFile)));
        } catch (IOException e) {
            logger.fatal("Could not open file " + outputFile
                    + " for writing\n");
            throw new RuntimeException();
        }

        String tourHeaderString = new String(
                "hh_id,per_id,tour_id,income,adults,autos,"
                        + "age,departTime,arriveTime,"
                        + "originTaz,destinationTaz,purpose,choiceNumber");

        for (int i = 0; i < numberOfTazs; i++) {
            tourHeaderString += ",lgsm_" + (i + 1);
        }

        for (int i = 0; i < numberOfTazs; i++) {
            tourHeaderString += ",dist_" + (i + 1);
        }

        for (int i = 0; i < numberOfTazs; i++) {
            tourHeaderString += ",distToUniv_" + (i + 1);
        }
        
        tourHeaderString += "\n";

        tourWriter.print(tourHeaderString);

        return tourWriter;
    }

    /**
     * Drives the run: model setup, input read, header, matrix load, then one record per row, each
     * holding a logsum and two distances for every zone.
     */
    public void createEstimationFile() {

        DmuFactoryIf dmuFactory = new DmuFactory();
        tourModeChoiceModel = new TourModeChoiceModel(rbMap,dmuFactory);
        tourModeChoiceModel.setup();//Prepares the mode choice model so we can calculate mode choice logsums
        
        
        Household household;
        Person person;
        Tour tour;

        readData(inputFile);
        // These arrays are sized once to the zone count and overwritten for each row, so every
        // record has the same width as the header.
        int[] tazs = tazDataManager.getTazs();
        double[] logsums = new double[tazs.length];
        float[] distances = new float[tazs.length];
        float[] distanceToUniversity = new float[tazs.length];

        // Passing logsums.length makes the header's per-zone column count equal the number of
        // values writeTour prints.
        PrintWriter outWriter = createOutputFile(outputFile, logsums.length);
        
        //Read in the distance matrix
        String distFileName = rbMap.get("databank.FileName");
        String distMatrixName = rbMap.get("databank.DistanceMatrixName");
        // The distance matrix is looked up by TAZ number through getValueAt, not by array
        // position.
        Matrix distance = MatrixReader.readMatrix(new File(distFileName),
                distMatrixName);
        
        // Rows are numbered from 1; every row becomes one household, one person and one tour
        // with no carry-over between rows.
        for (int i = 1; i <= inputData.getRowCount(); i++) {

            
            // Fresh objects are built for each row, so the insert calls below always produce
            // one-element person and tour arrays.
            household = createHousehold(inputData, i);
            person = createPerson(inputData, i);
            tour = createTour(inputData, i);
            
            person = insertTourIntoPerson(tour, person);
            
            household = insertPersonIntoHousehold(person, household);
            
            logger.info("Processing record: " + i);
            
            // Only the first record turns on the choice models' debug output; createHousehold sets
            // it off for every other row.
            if (i == 1) {
                household.setDebugChoiceModels(true);
            }
            
            // The observed destination is saved before the loop overwrites the tour's destination
            // with each candidate zone.
            int chosenTaz = tour.getDestinationTaz();
            // Holds the 1-based position of the chosen zone; if the chosen zone is third in the
            // list, the value is 3, matching column lgsm_3. It stays -1 when the observed zone is
            // not in the zone list.
            int choice = -1;
            
            for (int j = 0; j < tazs.length; j++) {
                int tazNumber = tazs[j];
                tour.setDestinationTaz(tazNumber);
                if (chosenTaz == tazNumber) {
                    //This is the chosen location
                    choice = j + 1;
                }
                // The logsum is evaluated for the candidate destination just set on the tour, not
                // the observed one.
                double logsum = tourModeChoiceModel.getLogsum(household,
                        person,
                        tour,
                        logger,
                        "Tour DC Logsums from TAZ " + tour.getOriginTaz() + " to TAZ: " + tazNumber,
                        "HH ID: " + household.getId() + " Pers ID " + person.getId() +" Tour ID: " + tour.getId());
                
                logsums[j] = logsum;
                distances[j] = distance.getValueAt(tour.getOriginTaz(), tazNumber);

                
                distanceToUniversity[j] = distance.getValueAt(universityTaz, tazNumber);
            }
            
            // Restores the observed destination so the written record shows the surveyed zone
            // rather than the last candidate.
            tour.setDestinationTaz(chosenTaz);
            writeTour(household, person, tour, choice, logsums, distances,
                    distanceToUniversity, outWriter);
        }

        // Closing flushes the buffered writer; records still held in the buffer are written at
        // this point.
        outWriter.close();

        logger.info("Complete!");
    }

    /**
     * Builds a tour from one row; the id, departure and arrival periods, and purpose are narrowed
     * to byte.
     */
    public Tour createTour(TableDataSet tourData, int rowNumber){
        byte id = (byte) tourData.getValueAt(rowNumber, "tour_id");
        int originTaz = (int) tourData.getValueAt(rowNumber, "otaz");
        int destinationTaz = (int) tourData.getValueAt(rowNumber, "dtaz");
        int departurePeriod = (int) tourData.getValueAt(rowNumber, "tour_depart_per");
        int arrivalPeriod = (int) tourData.getValueAt(rowNumber, "tour_arrive_per");
        
        int tourPurpose = (int) tourData.getValueAt(rowNumber, "tourpurp");
        
        // Shifts the survey purpose code by the configured offset before storing it.
        byte purpose = (byte) (tourPurpose - firstPurposeNumber);
        
        Tour tour = new Tour(id);

        tour.setOriginTaz(originTaz);
        tour.setDestinationTaz(destinationTaz);
        tour.setDepartTime((byte) departurePeriod);
        tour.setArriveTime((byte) arrivalPeriod);
        tour.setPurpose(purpose);
        return tour;
        
    }
    /**
     * Appends the tour by copying into a new array one slot longer; a null tour array becomes a
     * one-element array.
     */
    public Person insertTourIntoPerson(Tour tour, Person person){
        
        Tour[] oldTours = person.getTours();
        
        if(oldTours == null){
            int tourLength = 1;
            Tour[] newTours = new Tour[tourLength];
            newTours[0] = tour;
            person.setTours(newTours);
        }else{
            int tourLength = oldTours.length;
            Tour newTours[] = new Tour[tourLength + 1];
            for(int i = 0; i < tourLength; i++){
                newTours[i] = oldTours[i];
            }
            newTours[tourLength] = tour;
            person.setTours(newTours);
        }
        
        
        return person;
    }
    
    
    
    /**
     * Builds a household from one row and turns categorical inputs into the values the choice
     * models read.
     */
    public Household createHousehold(TableDataSet tourData, int rowNumber) {

        int id = (int) tourData.getValueAt(rowNumber, "hh_id");
        int income = (int) tourData.getValueAt(rowNumber, "income");
        int taz = (int) tourData.getValueAt(rowNumber, "HomeTAZ");
        // One is added to the input household size before the caps below are applied.
        byte hhsize = (byte) (tourData.getValueAt(rowNumber, "hhsize") + 1);
        byte under18 = (byte) tourData.getValueAt(rowNumber, "AGE18");
        byte autos = (byte) tourData.getValueAt(rowNumber, "hhveh");
        byte hhdesc = (byte) tourData.getValueAt(rowNumber,
                "hhdesc");

        /*
         * Converts the income category into a continuous income value.
         */

        int incomeContinuous = 0;
        // Categories 1 to 8 map to fixed dollar values; any other code gets 20000, the same value
        // as category 3.
        switch (income) {
        case 1:
            incomeContinuous = 7500;
            break;
        case 2:
            incomeContinuous = 12500;
            break;
        case 3:
            incomeContinuous = 20000;
            break;
        case 4:
            incomeContinuous = 25000;
            break;
        case 5:
            incomeContinuous = 30000;
            break;
        case 6:
            incomeContinuous = 42500;
            break;
        case 7:
            incomeContinuous = 62500;
            break;
        case 8:
            incomeContinuous = 87500;
            break;
        default:
            incomeContinuous = 20000;
            break;
        }

        // Any household description other than 5 is treated as a single person with no children.
        if (hhdesc != 5) {
            hhsize = 1;
            under18 = 0;
        }

        hhsize = (byte) Math.min(hhsize, 7); // cap off at 7
        under18 = (byte) Math.min(under18, 7); // cap off at 7
        // Example: a size of 9 is capped to 7, and with 3 under 18 this gives 4 adults; if under18
        // reaches or exceeds hhsize, adults becomes 1.
        byte adults = (byte) Math.max(hhsize - under18, 1); // don't allow zero
        // adults

        Household household = new Household(id);
        household.setIncome(incomeContinuous);
        household.setAdults(adults);
        household.setAutos(autos);
        household.setTaz(taz);
        household.setDebugChoiceModels(false);

        return household;

    }

    /**
     * Builds a person carrying only an age; the id is always 1, so insertPersonIntoHousehold sees
     * the same id for every row.
     */
    public Person createPerson(TableDataSet tourData, int rowNumber) {

        float ageRaw = tourData.getValueAt(rowNumber, "AGE");
        // Ages above 120 become 120, and fractional ages are truncated by the byte cast.
        byte ageCap = (byte) Math.min(ageRaw, 120); // cap off at 120 yrs of
        // age
        byte id = 1 ;
        Person person = new Person(id);
        person.setAge(ageCap);

        return person;

    }
    
    /**
     * Appends the person unless one with the same id is already present, in which case the
     * household is returned unchanged.
     */
    public Household insertPersonIntoHousehold(Person person, Household household){
        Person[] oldPersons = household.getPersons();
        
        //See if person is already inserted
        if(oldPersons != null){
            for(int i = 0; i < oldPersons.length; i++){
                if(oldPersons[i].getId() == person.getId()){
                    return household;
                }
            }
        }
        
        if(oldPersons == null){
            int personLength = 1;
            Person[] newPersons = new Person[personLength];
            newPersons[0] = person;
            household.setPersons(newPersons);
        }else{
            int personLength = oldPersons.length;
            Person newPersons[] = new Person[personLength + 1];
            for(int i = 0; i < personLength; i++){
                newPersons[i] = oldPersons[i];
            }
            newPersons[personLength] = person;
            household.setPersons(newPersons);
        }
        
        return household;
    }

    /**
     * Writes one record in header order; %9.4f pads each value to width 9, so numeric fields can
     * carry leading spaces.
     */
    private void writeTour(Household household, Person person, Tour tour,
            int choiceNumber, double[] logsums, float[] distances,
            float[] distanceToUniv, PrintWriter writer) {

        String record = new String(household.getId() + "," + person.getId() + ","
                + tour.getId() + "," + household.getIncome() + ","
                + household.getAdults() + "," + household.getAutos() + ","
                + person.getAge()
                + "," + tour.getDepartTime() + "," + tour.getArriveTime()
                + "," + tour.getOriginTaz() + "," + tour.getDestinationTaz() + ","
                + tour.getPurpose() + "," + choiceNumber);

        for (int i = 0; i < logsums.length; i++) {
            record += "," + String.format("%9.4f", logsums[i]);
        }

        for (int i = 0; i < distances.length; i++) {
            record += "," + String.format("%9.4f", distances[i]);
        }

        for (int i = 0; i < distanceToUniv.length; i++) {
            record += "," + String.format("%9.4f", distanceToUniv[i]);
        }

        record += "\n";

        writer.print(record);
    }

    /**
     * The first argument is the properties base name; -inputFile and -outputFile options follow,
     * each taking the next argument as its value.
     */
    public static void main(String[] args) {
        String propertiesFile = null;

        logger.info("Create Destination Choice Estimation File");
        if(args.length == 0){

            logger.error(String.format("no properties file base name (without .properties extension) was specified as an argument."));
            return;

        }else{

            propertiesFile = args[0];

        }
        
        HashMap<String,String> pMap = ResourceUtil.getResourceBundleAsHashMap(propertiesFile);
        
        String inputFile = null;
        String outputFile = null;
        
        // Scanning starts at index 1 because index 0 is the properties name; the flags are matched
        // without regard to case.
        for(int i = 1; i < args.length; i++){
            if(args[i].equalsIgnoreCase("-inputFile")){
                inputFile = args[i+1];
            }
            
            if(args[i].equalsIgnoreCase("-outputFile")){
                outputFile = args[i+1];
            }
        }

        CreateTourDestChoiceEstFile dcEstFile = new CreateTourDestChoiceEstFile(
                pMap,inputFile,outputFile);
        dcEstFile.createEstimationFile();

    }

}
