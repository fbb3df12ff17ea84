/*
 * Assigns a purpose to every outbound and inbound stop of a tour by a seeded random draw against
 * cumulative probability rows. The constructor reads two CSV tables, one for students and one for
 * faculty/staff, through readStopPurposeFile. That method turns each row into running sums and
 * records its row index in arrayElementMap under a code built by getKey from tour purpose,
 * direction, stop number and a multiple-stops flag. calculateStopPurposes rebuilds the same code
 * for each stop, picks the row from the table matching the person, and lets chooseFromDistribution
 * turn a uniform draw into a purpose index.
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

public class StopPurposeModel {
	private transient Logger logger = Logger.getLogger("universityModel");
	private static final String PROPERTIES_UEC_PATH                   = "uec.path";
	private static final String PROPERTIES_STOP_STUDENT_FILE          = "UniversityStopPurposeModel.student.file";
	private static final String PROPERTIES_STOP_FACULTYSTAFF_FILE     = "UniversityStopPurposeModel.facultystaff.file";
	private static final String PROPERTIES_MODEL_OFFSET               = "UniversityStopPurposeModel.RNG.offset";
	private static final String PROPERTIES_FIRST_PURPOSE_NUMBER       = "firstPurposeNumber";
	private static final String PROPERTIES_PURPOSES                   = "university.purposes";
	private Purposes purposes;
	private MersenneTwister random;
	private long randomOffset;
	/**
	 * Each row holds running sums over purposes, with the column being the purpose number minus
	 * the first purpose number; the row index comes from arrayElementMap.
	 */
	private double[][] cumProbabilityStudent;
	private double[][] cumProbabilityFacultyStaff;
	/**
	 * Both files are read into this one map, so a key found in both ends up holding the row index
	 * from the faculty/staff file, which is read last. That index is then used to look up rows of
	 * either table.
	 */
	HashMap<Integer,Integer> arrayElementMap;
	
	public StopPurposeModel(HashMap<String,String> propertyMap) {

		String uecPath                    = PropertyMap.getStringValueFromPropertyMap(propertyMap,PROPERTIES_UEC_PATH);
		String stopPurposeStudentFile     = uecPath+PropertyMap.getStringValueFromPropertyMap(propertyMap,PROPERTIES_STOP_STUDENT_FILE);
		String stopPurposeFacultyStaffFile = uecPath+PropertyMap.getStringValueFromPropertyMap(propertyMap,PROPERTIES_STOP_FACULTYSTAFF_FILE);
		int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(propertyMap,PROPERTIES_FIRST_PURPOSE_NUMBER);
		// Must be built before the tables are read, because readStopPurposeFile takes the purpose
		// count and first purpose number from it.
		purposes = new Purposes(propertyMap,PROPERTIES_PURPOSES,firstPurposeNumber);
		arrayElementMap = new HashMap<Integer,Integer>();
		cumProbabilityStudent = readStopPurposeFile(stopPurposeStudentFile);
		cumProbabilityFacultyStaff = readStopPurposeFile(stopPurposeFacultyStaffFile);
		random = new MersenneTwister();
		randomOffset = PropertyMap.getLongValueFromPropertyMap(propertyMap,PROPERTIES_MODEL_OFFSET);
	}

	private double[][] readStopPurposeFile(String fileName) {

		logger.info("Begin reading the data in file " + fileName);
		TableDataSet probabilityTable;
		try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
			probabilityTable = csvFile.readFile(new File(fileName));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
 		logger.info("End reading the data in file " + fileName);

		logger.info("Begin calculating stop purpose probability distribution");
		int rowCount        = probabilityTable.getRowCount();
		int numberOfPurposes = purposes.getNumberOfPurposes();
		int firstPurposeNumber = purposes.getFirstPurposeNumber();
 		logger.info("Number of purposes " + numberOfPurposes);
 		logger.info("First purpose number " + firstPurposeNumber);
		// The new array starts at zero, so the += below stores the running sum itself.
		double [][] cumProbability = new double[rowCount][numberOfPurposes];
		// TableDataSet rows are 1-based, hence row-1 for the array and map indices.
		for (int row=1;row<=rowCount;row++) {
			// Shifted so the first purpose number becomes 0: the key then holds the purpose index
			// that tours carry, which calculateStopPurposes looks up.
			int purpose    = ((int)probabilityTable.getValueAt(row,"Purpose"))-firstPurposeNumber;
			int inbound    = (int)probabilityTable.getValueAt(row,"Inbound");
			int stopNumber = (int)probabilityTable.getValueAt(row,"StopNumber");
			int multiple   = (int)probabilityTable.getValueAt(row,"MultipleStops");
			// The sum is kept as a float, so the stored values carry float rounding.
			float cumProb = 0;
			for (int p=0;p<numberOfPurposes;p++) {
				// With first purpose number 1 and three purposes, the columns read are StopPurp1,
				// StopPurp2 and StopPurp3.
				String label = "StopPurp"+(p+firstPurposeNumber);
				cumProb += probabilityTable.getValueAt(row,label);
				cumProbability[row-1][p] += cumProb;
			}
			// A row whose sum is off from 1 is only logged. Draws at or above the last cumulative
			// value take the row's last purpose with a share.
			if(Math.abs(cumProb-1.0)>0.00001) 
				logger.info("Cumulative probability for tour purpose " + purpose + " inbound " + inbound + " stopNumber " + stopNumber + " multiple " + multiple + " is " + cumProb);
			int key = getKey(purpose,inbound,stopNumber,multiple);
			// A later row with the same key replaces an earlier one.
			arrayElementMap.put(key,row-1);
		}
 		logger.info("End calculating stop purpose probability distribution");
		return cumProbability;
	}

	/**
	 * Packs the four values into decimal digits; purpose 2, inbound 1, stop 3, multiple 1 gives
	 * 2000+100+30+1 = 2131. Codes stay distinct only while direction, stop number and flag are
	 * each 0 to 9.
	 */
	private int getKey(int tourPurp, int isInbound, int stopNumber, int multipleStopsOnLeg) {
		return tourPurp*1000+isInbound*100+stopNumber*10+multipleStopsOnLeg;
	}

	public void calculateStopPurposes(Person person, Tour tour) {
		if (tour.getNumberOutboundStops()!=0) {
			int tourPurp  = tour.getPurpose();
			Stop[] stops = tour.getOutboundStops();
			int multiple = 0;
			// The flag is 1 when the leg has more than one stop, so single-stop legs use their own
			// rows.
			if (stops.length>1) multiple = 1;
			for (int i=0;i<stops.length;i++) {
				int key = getKey(tourPurp,0,i+1,multiple);
				// A key with no row in the file makes get return null, and unboxing it throws a
				// NullPointerException.
				int element = arrayElementMap.get(key);
				double[] cumProb;
				// Faculty/staff use their own table; everyone else uses the student table.
				if (person.isMajorUniversityWorker()) cumProb = cumProbabilityFacultyStaff[element];
				else cumProb = cumProbabilityStudent[element];
				// Outbound draws are reseeded per stop like the inbound ones below.
				random.setSeed(stops[i].getSeed()+randomOffset+53*(10*tour.getId()));
				double rn = random.nextDouble();
				int purpose = chooseFromDistribution(rn,cumProb);
				stops[i].setPurpose((byte)purpose);
			}
		}
		if (tour.getNumberInboundStops()!=0) {
			int tourPurp  = tour.getPurpose();
			Stop[] stops = tour.getInboundStops();
			int multiple = 0;
			if (stops.length>1) multiple = 1;
			for (int i=0;i<stops.length;i++) {
				int key = getKey(tourPurp,1,i+1,multiple);
				int element = arrayElementMap.get(key);
				double[] cumProb;
				if (person.isMajorUniversityWorker()) cumProb = cumProbabilityFacultyStaff[element];
				else cumProb = cumProbabilityStudent[element];
				// Same formula as outbound, adding 530 times the tour id, so each stop's draw
				// depends only on its own seed, the offset and the tour, not on earlier draws.
				long seed = stops[i].getSeed()+randomOffset+53*(10*tour.getId());
				random.setSeed(seed);
				double rn = random.nextDouble();
				int purpose = chooseFromDistribution(rn,cumProb);
				// The stored value is the purpose index from chooseFromDistribution.
				stops[i].setPurpose((byte)purpose);
			}
		}
	}

	/**
	 * Returns the first index whose cumulative value exceeds the draw; if none does (a row that
	 * sums to less than 1), the first index that reaches the row's last value.
	 */
	private int chooseFromDistribution(double random, double[] cumProb) {
		// Stays -1 only when the row is empty, since the last entry always meets the second test.
		// With {0.2, 0.5, 1.0} and a draw of 0.6, index 2 is chosen.
		int choice = -1;
		for (int i=0;i<cumProb.length;i++) {
			if (random<cumProb[i] || cumProb[i]>=cumProb[cumProb.length-1]) {
				choice = i;
				break;
			}
		}
		return choice;
	}
}
