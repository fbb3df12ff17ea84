package com.pb.tpau.universitymodel;

import com.pb.common.datafile.OLD_CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.util.PropertyMap;
import com.pb.tpau.common.Purposes;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Samples an outbound and return period pair for each tour from cumulative diurnal tables, one for
 * students and one for faculty and staff, each indexed by purpose relative to the first purpose
 * number.
 */
public class TourTimeOfDayChoiceModel {

    private transient Logger logger = Logger.getLogger("universityModel");

    private static final String PROPERTIES_UEC_PATH = "uec.path";
    private static final String PROPERTIES_PURPOSES = "university.purposes";
    private static final String PROPERTIES_TOD_PERIODS = "university.periods";
    private static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber";
    private static final String PROPERTIES_TOD_STUDENT_FILE = "UniversityTourTimeOfDayChoiceModel.student.file";
    private static final String PROPERTIES_TOD_FACULTYSTAFF_FILE = "UniversityTourTimeOfDayChoiceModel.facultystaff.file";

    private static final String PROPERTIES_MODEL_OFFSET = "UniversityTourTimeOfDayChoiceModel.RNG.offset";

    private double[][] cumStudentProbability;
    private double[][] cumFacultyStaffProbability;
    private int[][] outboundPeriod;
    private int[][] returnPeriod;
    private int periods;
    private Purposes purposes;

    private MersenneTwister random;

    private long randomOffset;

    public TourTimeOfDayChoiceModel(HashMap<String, String> propertyMap) {

        String uecPath = propertyMap.get(PROPERTIES_UEC_PATH);
        String studentDiurnalFile = uecPath + PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_TOD_STUDENT_FILE);
        String facultyStaffDiurnalFile = uecPath + PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_TOD_FACULTYSTAFF_FILE);

        int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap( propertyMap, PROPERTIES_FIRST_PURPOSE_NUMBER );

        purposes = new Purposes( propertyMap, PROPERTIES_PURPOSES, firstPurposeNumber );
        periods = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_TOD_PERIODS);
        cumStudentProbability = readTODFile(studentDiurnalFile);
        cumFacultyStaffProbability = readTODFile(facultyStaffDiurnalFile);

        random = new MersenneTwister();

        randomOffset = PropertyMap.getLongValueFromPropertyMap(propertyMap, PROPERTIES_MODEL_OFFSET);

    }

    /**
     * read the university TOD CSV columnar file into a 2D array indexed by purpose number relative to the
     * first purpose number and by the 0-relative index of the valid outbound/return period combination
     *
     * @param fileName
     * @return a double[][] array with the cumulative probability of each TOD starting with [purpose-firstPurposeNumber][0]
     */
    private double[][] readTODFile(String fileName) {

        logger.info("Begin reading the data in file " + fileName);
        TableDataSet probabilityTable;
        try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
            probabilityTable = csvFile.readFile(new File(fileName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        logger.info("End reading the data in file " + fileName);
        logger.info("Begin calculating tour TOD probability distribution");

        int numberOfPurposes = purposes.getNumberOfPurposes();
        // number of combinations of two periods with the second period being the same or greater
        // than the first period
        int periodCombinations = periods * (periods + 1) / 2;

        // set up the returning array.  Since the CSV file is a series of combinations of purpose, outbound period
        // and return period, we need to peel out the specific cumulative percentage for the requested outbound and
        // return period pair.
        double[][] cumProbability = new double[numberOfPurposes][periodCombinations];
        // The period lookup arrays are shared by both tables and rewritten on each read, so the
        // faculty and staff file read last defines them. Both files must list their valid pairs in
        // the same order for the student probabilities to line up with these periods.
        outboundPeriod = new int[numberOfPurposes][periodCombinations];
        returnPeriod = new int[numberOfPurposes][periodCombinations];

        // work through the input table, storing data into the 2d arrays.  Note that
        // some combinations of outbound and return periods are not possible, so need to handle those.
        // Since these are the higher numbered return periods, can let the array defaults work for those cases.
        int rowCount = probabilityTable.getRowCount();
        int lastPurpose = -99;
        double cumProb = 0.0;
        int alt = 0;
        int firstPurposeNumber = purposes.getFirstPurposeNumber();

        // TableDataSet rows are 1-based here. Rows for one purpose must be contiguous, because a
        // purpose that reappears later restarts its sum and overwrites from slot 0.
        for (int row = 1; row <= rowCount; row++) {

            // Purpose numbers in the file must fall in firstPurposeNumber through
            // firstPurposeNumber plus the purpose count minus 1, or the array index fails.
            int purpose = (int) probabilityTable.getValueAt(row, "Purpose") - firstPurposeNumber;
            int outPer = (int) probabilityTable.getValueAt(row, "EntryPeriod");
            int retPer = (int) probabilityTable.getValueAt(row, "ReturnPeriod");

            // make sure that return period is valid
            if (retPer >= outPer) {

                // test first if have a new purpose
                if (purpose != lastPurpose) {
                    // then this is a new purpose, reset stuff
                    // first, log the last cumulative probability
                    if (lastPurpose != -99)
                        logger.info("Cumulative probability for purpose " + lastPurpose + " is " + cumProb);

                    cumProb = 0.0;
                    alt = 0;
                }
                // Percent values are summed as given, so they must total 1.0 per purpose for a
                // uniform draw in [0,1) to cover every alternative. The logged totals let this be
                // checked.
                cumProb += probabilityTable.getValueAt(row, "Percent");
                cumProbability[purpose][alt] = cumProb;
                outboundPeriod[purpose][alt] = outPer;
                returnPeriod[purpose][alt] = retPer;
                alt++;
                lastPurpose = purpose;
            }
        }
        logger.info("End calculating tour TOD probability distribution");
        return cumProbability;
    }

    /**
     * the main method for this class, determines the outbound and return periods for the specified tour.
     * Since the TOD choice depends on purpose, the array index used to store the probability table is the
     * purpose number.  However, for debugging purposes, the purpose number is relative to the first purpose.
     *
     * @param tour
     */
    public void calculateTourTOD(Household household, Person person, Tour tour) {

        int purpose = tour.getPurpose();

        // The seed depends only on tour data and the configured offset, so rerunning the same tour
        // reproduces the same choice regardless of processing order. The offset lets this model
        // draw different numbers from other models seeded by the same tour.
        long seed = tour.getSeed() + randomOffset + 23*purpose + 10*tour.getId();
        random.setSeed(seed);

        double rn = random.nextDouble();

        if ( household.getDebugChoiceModels() ) {
            logger.info( "Choosing tour time of day for purpose " + purposes.getPurpose(purpose) + " using random number " + rn );
            household.logObject(logger,100);
            person.logObject(logger,100);
            tour.logObject(logger,100,purposes);
        }

        double[][] cumProbability;
        // Faculty and staff use their own table; everyone else, not only students, uses the
        // student table.
        if (person.isMajorUniversityWorker())
            cumProbability = cumFacultyStaffProbability;
        else
            cumProbability = cumStudentProbability;

        // Picks the first alternative whose cumulative probability exceeds rn. Slots never filled
        // by the file stay at 0.0 and can never match. If the purpose's cumulative total ends
        // below rn, no alternative matches and the tour's depart and arrive times are left
        // unchanged.
        for (int i = 0; i < cumProbability[purpose].length; i++) {
            if (rn < cumProbability[purpose][i]) {

                int depart = outboundPeriod[purpose][i];
                int arrive = returnPeriod[purpose][i];

                // Periods are narrowed to byte, so period numbers above 127 would wrap.
                tour.setDepartTime((byte) depart);
                tour.setArriveTime((byte) arrive);
                break;
            }
        }

        if ( household.getDebugChoiceModels() ) {
            logger.info("");
            logger.info("Chose depart period " + tour.getDepartTime() + " and arrival period " + tour.getArriveTime() );
            logger.info("");
        }

    }

}
