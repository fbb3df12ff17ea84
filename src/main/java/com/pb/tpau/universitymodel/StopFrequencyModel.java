/*
 * Reads two CSV tables of stop-frequency alternatives, one for students and one for faculty and
 * staff, into per-purpose cumulative probabilities and duration bands. For each tour,
 * calculateStopFrequency draws one random number seeded from the tour and picks a table by the
 * person's university-worker flag. It then scans the tour purpose's alternatives whose duration
 * band holds the tour duration and takes the first one whose cumulative probability exceeds the
 * draw. The chosen outbound and inbound counts, capped per mode, become Stop arrays on the tour.
 * The reader fills shared band fields as a side effect, and one generator is reseeded per tour and
 * then supplies each stop's seed in turn.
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

public class StopFrequencyModel {

    private transient Logger logger = Logger.getLogger("universityModel");
    
    private static final String PROPERTIES_UEC_PATH = "uec.path"; 
    private static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber"; 
    private static final String PROPERTIES_PURPOSES = "university.purposes";
    private static final String PROPERTIES_STOP_STUDENT_FILE = "UniversityStopFrequencyModel.student.file";
    private static final String PROPERTIES_STOP_FACULTYSTAFF_FILE = "UniversityStopFrequencyModel.facultystaff.file";
    private static final String PROPERTIES_MAXSTOPS = "UniversityStopFrequencyModel.maxStopsByMode";
    private static final String PROPERTIES_MODEL_OFFSET = "UniversityStopFrequencyModel.RNG.offset"; 
    
    
    private double [][] cumStudentProbability;
    private double [][] cumFacultyStaffProbability;
    /**
     * The duration bounds and stop counts of the file read last. The constructor keeps each
     * file's four arrays, in this order, in studentBands and facultyStaffBands.
     */
    private int [][] lowerBoundDurationHours;
    private int [][] upperBoundDurationHours;
    private int [][] outboundStops;
    private int [][] inboundStops;
    private int [][][] studentBands;
    private int [][][] facultyStaffBands;
    private Purposes purposes;
    /**
     * Shared by all tours; calculateStopFrequency reseeds it before any draw for a tour.
     */
    private MersenneTwister random;
    private long randomOffset;
    private int[] maxStopsByMode;


    

    /**
     * File names are built by appending each file property straight onto the uec.path string. Each
     * read overwrites the four band fields, so each table's bands must be captured right after its
     * own read; reordering these lines would pair a table with the other table's bands.
     */
    public StopFrequencyModel(HashMap<String, String> propertyMap) {
        
        String uecPath = propertyMap.get(PROPERTIES_UEC_PATH);
        String stopFrequencyStudentFile = uecPath + PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_STOP_STUDENT_FILE);
        String stopFrequencyFacultyStaffFile = uecPath + PropertyMap.getStringValueFromPropertyMap(propertyMap, PROPERTIES_STOP_FACULTYSTAFF_FILE);
        int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(propertyMap, PROPERTIES_FIRST_PURPOSE_NUMBER);
        purposes = new Purposes (propertyMap, PROPERTIES_PURPOSES, firstPurposeNumber);
        random = new MersenneTwister();
        randomOffset = PropertyMap.getLongValueFromPropertyMap(propertyMap, PROPERTIES_MODEL_OFFSET);
        // Indexed by tour mode minus one, so mode 1 uses the first entry.
        maxStopsByMode = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_MAXSTOPS);
        
        cumStudentProbability = readStopFrequencyFile (stopFrequencyStudentFile);
        studentBands = new int[][][] {lowerBoundDurationHours, upperBoundDurationHours, outboundStops, inboundStops};
        cumFacultyStaffProbability = readStopFrequencyFile (stopFrequencyFacultyStaffFile);
        facultyStaffBands = new int[][][] {lowerBoundDurationHours, upperBoundDurationHours, outboundStops, inboundStops};
    }
    
    
    /**
     * Returns per-purpose cumulative probabilities and, as a side effect, replaces the four band
     * fields with arrays of the same shape.
     */
    private double[][] readStopFrequencyFile(String fileName) {
    	
    	logger.info ("Begin reading the data in file " + fileName);
    	
    	TableDataSet probabilityTable;
    	
    	try {
    		OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
    		probabilityTable = csvFile.readFile(new File(fileName));
    	} catch (IOException e) {
    		throw new RuntimeException(e);
    	}
    	logger.info ("End reading the data in file " + fileName);
    	
    	logger.info ("Begin calculating stop frequency probability distribution");
    	
    	int numberOfPurposes = purposes.getNumberOfPurposes();
    	int firstPurposeNumber = purposes.getFirstPurposeNumber();
    	
    	// Counts rows per purpose so each purpose's arrays can be sized exactly before the second
    	// pass fills them.
    	int[] alts = new int[ numberOfPurposes ];
    	
    	int rowCount = probabilityTable.getRowCount();
        
    	// Scan the file to get a count of the number of alternatives per purpose.
    	for(int row = 1; row <= rowCount; row++)
    	{
    		// Table rows are numbered from 1. Subtracting firstPurposeNumber gives a zero-based
    		// index, so Purpose 3 with firstPurposeNumber 1 maps to slot 2; a Purpose outside the
    		// configured range fails with an index error.
    		int purpose = (int)probabilityTable.getValueAt(row, "Purpose")-	firstPurposeNumber;
    		alts[purpose]++;
    	}
    	
    	double[][] cumProbability = new double[numberOfPurposes][];
    	lowerBoundDurationHours = new int [numberOfPurposes][];
    	upperBoundDurationHours = new int [numberOfPurposes][];
    	outboundStops = new int[numberOfPurposes][];
    	inboundStops = new int[numberOfPurposes][];

    	
    	for(int i = 0; i < numberOfPurposes; i++)
    	{
    		cumProbability[i] = new double[ alts[i] ];
    		lowerBoundDurationHours[i] = new int[ alts[i] ];
    		upperBoundDurationHours[i] = new int[ alts[i] ];
    		outboundStops[i] = new int[ alts[i] ];
    		inboundStops[i] = new int[ alts[i] ];
    	}
    	
    	
    	// Now scan the file again and store the data.
    	int purpose, lowerBound, upperBound, outStops, inbStops;
    	
    	// Starting at purpose 0 and lower bound 0 means a first row with those values does not log
    	// an empty group.
    	int lastPurpose = 0;
    	int lastLowerBound = 0;
    	
    	double cumProb  = 0.0;
    	
    	int alt = 0;
    	for(int row = 1; row <= rowCount; row++)
    	{
    		purpose = (int)probabilityTable.getValueAt (row, "Purpose")-firstPurposeNumber;
    		lowerBound = (int)probabilityTable.getValueAt (row, "DurationLo");
    		upperBound = (int)probabilityTable.getValueAt (row, "DurationHi");
    		outStops = (int)probabilityTable.getValueAt (row, "Outbound");
    		inbStops = (int)probabilityTable.getValueAt (row, "Inbound");
    		
    		// The running sum restarts whenever purpose or lower bound changes, so each purpose
    		// and duration band gets its own cumulative distribution; the message reports the
    		// group just finished. A band with Percent 0.5, 0.3, 0.2 stores 0.5, 0.8, 1.0.
    		if (purpose != lastPurpose || lowerBound != lastLowerBound) {
    		    logger.info ("Cumulative probability for purpose " + purpose + " lower bound " + lowerBound + " is " + cumProb);
    		    cumProb = 0.0;
    		}

    		// alt restarts only for a new purpose, so all bands of one purpose sit in consecutive
    		// slots. This relies on each purpose's rows being contiguous in the file, so that the
    		// slots line up with the counts in alts.
    		if (purpose != lastPurpose) {
    			alt = 0;
    		}
    		
    		// Percent values are summed as given and compared with a draw in [0, 1), so they act
    		// as fractions of one.
    		cumProb += probabilityTable.getValueAt(row,"Percent");
    		cumProbability[purpose][alt] = cumProb;
    		lowerBoundDurationHours[purpose][alt] = lowerBound;
    		upperBoundDurationHours[purpose][alt] = upperBound;
    		outboundStops[purpose][alt] = outStops;
    		inboundStops[purpose][alt] = inbStops;
    		
    		alt++;

    		lastPurpose = purpose;
    		lastLowerBound = lowerBound;
    	}
    	
    	logger.info ("End calculating stop frequency probability distribution");
        
        for (int purp = 0; purp < numberOfPurposes; purp++) {
            for (int a = 0; a < cumProbability[purp].length; a++) 
                logger.info ("Purpose " + purp + " lower " + lowerBoundDurationHours[purp][a] + " upper " + 
                        upperBoundDurationHours[purp][a] + " cumProb " + cumProbability[purp][a]);
        }


    	return cumProbability;
    }


	public void calculateStopFrequency(Household household,Person person, Tour tour) {
		
		int purpose = tour.getPurpose();
		// The seed depends only on the tour and the configured offset, so the same tour gets the
		// same draw on every run. With tour seed 1000, offset 500, purpose 2 and id 1, the seed is
		// 1000+500+66+10=1576.
		long seed = tour.getSeed() + randomOffset + 33 * purpose + 10 * tour.getId();
		random.setSeed(seed);
		
		double rn = random.nextDouble();
		
		int tourMode = tour.getTourMode();
		int maxStops = maxStopsByMode[tourMode-1];
		
		if (household.getDebugChoiceModels()) {
		    logger.info ("Choosing stop frequency for purpose " + purposes.getPurpose(purpose) + " using random number " + rn);
			logger.info ("Maximum stops for mode " + tourMode + " is " + maxStops);
			tour.logObject (logger, 100, purposes);
		}

		double[][] cumProbability;
		int[][][] bands;
		// Anyone flagged as a major-university worker uses the faculty and staff table; everyone
		// else uses the student table, even if also flagged as a student.
		if (person.isMajorUniversityWorker()) {
			cumProbability = cumFacultyStaffProbability;
			bands = facultyStaffBands;
		}
		else {
			cumProbability = cumStudentProbability;
			bands = studentBands;
		}
		// The loop below reads the bands and stop counts of the person's own table.
		int[][] lowerBoundDurationHours = bands[0], upperBoundDurationHours = bands[1], outboundStops = bands[2], inboundStops = bands[3];

		// Only alternatives whose duration band contains the tour's duration are tested. Because
		// cumulative sums restart per band, the first in-range alternative with rn below its value
		// is chosen. If none qualifies, the method returns without setting any stops.
		for (int i=0; i < cumProbability[purpose].length; i++) {
			if (tourIsInRange (tour, lowerBoundDurationHours[purpose][i], upperBoundDurationHours[purpose][i])) {

			    if (household.getDebugChoiceModels())
			        logger.info ("lower bound " + lowerBoundDurationHours[purpose][i] + " upper bound " + upperBoundDurationHours[purpose][i]);

			    if (rn < cumProbability[purpose][i]) {
					// Table counts are capped per direction, so 3 outbound stops with maxStops 2
					// yields 2.
					int outStops = Math.min (outboundStops[purpose][i], maxStops);
					int inbStops = Math.min (inboundStops[purpose][i], maxStops);
					
					// Outbound stops are generated before inbound ones, and both draw seeds from
					// the same generator, so this order fixes every stop's seed.
					if (outStops > 0) {
						Stop[] stops = generateOutboundStops (tour, outStops);
						tour.setOutboundStops(stops);
					}

					if (inbStops > 0) {
						Stop[] stops = generateInboundStops (tour, inbStops);
						tour.setInboundStops(stops);
					}

		            if (household.getDebugChoiceModels()) {
			            logger.info ("");
		            	logger.info ("Chose " + outStops + " outbound stops and  " + inbStops + " inbound stops" );
			            logger.info ("");
		            }
		            return;
		        		
				}
			}
		}
	}


	/**
	 * Depart and arrive are period numbers; the arrival period counts in full and each period
	 * counts as half an hour, so depart 10 and arrive 13 give 4 periods, or 2.0 hours. Both bounds
	 * are inclusive, so a duration on a shared boundary lies in two bands.
	 */
	private boolean tourIsInRange(Tour tour, int lowerBound, int upperBound) {
		
		float depart = tour.getDepartTime();
		float arrive = tour.getArriveTime();
		
		float halfHours = (arrive+1) - depart;
		
		float tourDurationInHours = halfHours * 0.5f;
		
		if (tourDurationInHours >= lowerBound && tourDurationInHours <= upperBound) {
			return true;
		}
				
		return false;
	}
	
	
	/**
	 * Stop ids run from 0 to numberOfStops-1. Each seed is the next draw scaled to an int from 0
	 * to 99,999,999, continuing the generator seeded for this tour, so the seeds repeat across
	 * runs.
	 */
	private Stop[] generateOutboundStops (Tour tour, int numberOfStops) {

		Stop[] stops = new Stop[numberOfStops];

		for (int i=0; i < stops.length; i++) {
			Stop stop = new Stop (tour, i, false);
			stops[i] = stop;
			stop.setInbound(false);
			stop.setParentTour(tour);
			double rn = random.nextDouble();
			int seed = (int) (rn * 100000000);
			stop.setSeed(seed);
		}

		return stops;

	}
	

	/**
	 * Mirrors generateOutboundStops for inbound stops; its draws come after the outbound ones.
	 */
	private Stop[] generateInboundStops (Tour tour, int numberOfStops) {
			
		Stop[] stops = new Stop[numberOfStops];
		
		for (int i=0; i < stops.length; i++) {
			Stop stop = new Stop (tour, i, true);
			stops[i] = stop;
			stop.setInbound(true);
			stop.setParentTour(tour);
			double rn = random.nextDouble();
			int seed = (int) (rn * 100000000);
			stop.setSeed(seed);
		}
		
		return stops;
		
	}
	
}
