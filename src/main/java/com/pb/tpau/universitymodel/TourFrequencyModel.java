/*
 * Assigns each person a list of tours by drawing one row from a tour-frequency table picked by the
 * person's segment and expanding that row's per-purpose counts into one purpose index per tour.
 * The constructor reads four CSV tables and the purpose list from the property map.
 * calculateTourFrequency reseeds the shared generator from the person's seed, so the tours a
 * person gets depend only on that seed and the configured offset. Each tour then takes its own
 * seed from the same generator, in tour order.
 */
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

public class TourFrequencyModel {
    private transient Logger logger = Logger.getLogger("universityModel");

    /**
     * Every draw follows the setSeed in calculateTourFrequency, so the seed given in the
     * constructor never reaches the output.
     */
    private MersenneTwister random;

    /**
     * Added to each person's seed, so changing it shifts every person's random stream.
     */
    private long randomOffset;

    private Purposes purposes;

    // property file keys
    private static final String PROPERTIES_UEC_PATH = "uec.path";
    private static final String PROPERTIES_FS_TOUR_FREQUENCY_FILE = "UniversityTourFrequencyModel.FacultyStaff.file";
    private static final String PROPERTIES_GQ_TOUR_FREQUENCY_FILE = "UniversityTourFrequencyModel.GQ.file";
    private static final String PROPERTIES_NF_TOUR_FREQUENCY_FILE = "UniversityTourFrequencyModel.NonFamily.file";
    private static final String PROPERTIES_FM_TOUR_FREQUENCY_FILE = "UniversityTourFrequencyModel.Family.file";
    private static final String PROPERTIES_MODEL_OFFSET = "UniversityTourFrequencyModel.RNG.offset";
    private static final String PROPERTIES_PURPOSES = "university.purposes";
    private static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber";

    /**
     * Each table has a workStatus column (0 and 1 are tested), a Percent column, and one
     * tour-count column per purpose.
     */
    TableDataSet tourFrequencyFacultyStaff;
    TableDataSet tourFrequencyGQ;
    TableDataSet tourFrequencyNonFamily;
    TableDataSet tourFrequencyFamily;

    int tourCount = 0;

    public TourFrequencyModel( HashMap<String, String> rbMap )
    {
        String uecPath = PropertyMap.getStringValueFromPropertyMap( rbMap, PROPERTIES_UEC_PATH );

        // The file names are appended directly to uec.path, so that prefix must end with its own
        // path separator.
        String tourFileFacultyStaff = uecPath + PropertyMap.getStringValueFromPropertyMap( rbMap, PROPERTIES_FS_TOUR_FREQUENCY_FILE );
        String tourFileGQ = uecPath + PropertyMap.getStringValueFromPropertyMap( rbMap, PROPERTIES_GQ_TOUR_FREQUENCY_FILE );
        String tourFileNonFamily = uecPath + PropertyMap.getStringValueFromPropertyMap( rbMap, PROPERTIES_NF_TOUR_FREQUENCY_FILE );
        String tourFileFamily = uecPath + PropertyMap.getStringValueFromPropertyMap( rbMap, PROPERTIES_FM_TOUR_FREQUENCY_FILE );

        randomOffset = PropertyMap.getLongValueFromPropertyMap( rbMap, PROPERTIES_MODEL_OFFSET );
        random = new MersenneTwister( randomOffset );

        tourFrequencyFacultyStaff = readFile( tourFileFacultyStaff );
        tourFrequencyGQ = readFile( tourFileGQ );
        tourFrequencyNonFamily = readFile( tourFileNonFamily );
        tourFrequencyFamily = readFile( tourFileFamily );

        int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap( rbMap, PROPERTIES_FIRST_PURPOSE_NUMBER);

        // The purpose count set here fixes the length of the per-purpose arrays in simulateTours.
        purposes = new Purposes( rbMap, PROPERTIES_PURPOSES, firstPurposeNumber);
    }

    public void calculateTourFrequency( Household household, Person person )
    {
        int[] tourPurposes = null;
        // Any status other than non-worker counts as a worker and selects the workStatus 1 rows.
        boolean worker = person.getWorkStatus() != Person.WORKSTATUS_NONWORKER;

        // For example, a person seed of 1000 and an offset of 5 give a seed of 1572.
        long seed = person.getSeed() + randomOffset + 567;
        random.setSeed( seed );

        // The order of these tests decides precedence, so a university worker living in group
        // quarters uses the faculty/staff table.
        if ( person.isMajorUniversityWorker() ) {
            tourPurposes = simulateTours( tourFrequencyFacultyStaff, worker );
        }
        else if ( household.getBuildingType() == Household.BUILDINGTYPE_GQ )
            tourPurposes = simulateTours( tourFrequencyGQ, worker );
        else if ( household.isFamily() ) {
            tourPurposes = simulateTours( tourFrequencyFamily, worker );
        }
        else
            tourPurposes = simulateTours( tourFrequencyNonFamily, worker );

        Tour[] tours = new Tour[tourPurposes.length];
        

        int tazNumber = household.getTaz();

        for (int k =0; k < tourPurposes.length; k++) {
            // Tour ids start at 1 in purpose order, and the byte cast would wrap past 127 tours.
            Tour tour = new Tour( (byte)(k+1) );
            
            // nextDouble is in [0,1), so the seed runs from 0 to 99,999,999 and fits an int; a
            // draw of 0.25 gives 25,000,000.
            int tourSeed = (int)( random.nextDouble() * 100000000 );
            tour.setSeed( tourSeed );
            tour.setOriginTaz( tazNumber );
            tour.setPurpose( (byte) tourPurposes[k] );
            tours[k] = tour;
        }

        person.setTours( tours );
    }

    private int[] simulateTours( TableDataSet tourFrequency, boolean worker )
    {
        int totalTours = 0;
        int[] toursByPurpose = new int[purposes.getNumberOfPurposes()];

        // Only rows whose workStatus matches the person are summed, so the Percent values within
        // each work-status group should add up to 1.
        double rand = random.nextDouble();
        double cumProb = 0;
        int row = -1;

        for (int i = 0; i < tourFrequency.getRowCount(); i++)
        {
            // TableDataSet rows are 1-based here, hence i+1. A workStatus other than 0 or 1 is
            // skipped by neither test, so such a row counts for both groups.
            int workStatus = (int)tourFrequency.getValueAt( i+1, "workStatus" );
            if ( worker && workStatus == 0)
                continue;
            else if ( !worker && workStatus == 1)
                continue;

            float percent = tourFrequency.getValueAt( i+1, "Percent" );
            cumProb += percent;
            // Strict less-than means a row with zero percent is never chosen. A draw above a sum
            // that falls short of 1 keeps the group's last row with a percent.
            if ( percent > 0 )
                row = i+1;
            // With group percents 0.2, 0.5 and 0.3 and a draw of 0.6, the running sum is 0.2 and
            // then 0.7, so the second row is chosen.
            if ( rand < cumProb ) {
                break;
            }
        }

        for (int i = 0; i < purposes.getNumberOfPurposes(); i++)
        {
            // Row stays -1 only when the group has no row with a percent, and that value is passed
            // straight into the lookup here; the table must have one column named for each purpose.
            int numberOfToursForPurpose = (int) tourFrequency.getValueAt( row, purposes.getPurpose( i ) );
            toursByPurpose[i] = numberOfToursForPurpose;
            totalTours += numberOfToursForPurpose;
        }

        // internal representation of a tour purpose is the row number from the purposes file (0 based as opposed to 1 based in
        // the file)
        int[] tours = new int[totalTours];
        // Tours come out grouped by purpose in purpose order; counts {2,0,1} give {0,0,2}.
        int tourNumber = 0;
        for (int i = 0; i < purposes.getNumberOfPurposes(); i++) {
            for (int j = 0; j < toursByPurpose[i]; j++) {
                tours[tourNumber] = i;
                tourNumber++;
            }
        }

        return tours;
    }

    /**
     * Any IOException is rethrown unchecked, so a missing or unreadable table stops construction.
     */
    private TableDataSet readFile( String fileName )
    {
        logger.info( "Begin reading the data in file " + fileName);

        TableDataSet data;

        try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
            data = csvFile.readFile( new File( fileName ) );
        } catch ( IOException e )
        {
            throw new RuntimeException( e );
        }

        logger.info( "End reading the data in file " + fileName);
        return data;
    }
}
