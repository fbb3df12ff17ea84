/*
 * Chooses the time period of each tour stop from cumulative distributions keyed by stop number and
 * by the periods left before the tour's arrival. The constructor reads an outbound and an inbound
 * CSV table. Each row covers a range of remaining periods for one stop number, and each column
 * after the third is headed by an integer period offset. chooseTOD finds the period the stop's leg
 * departs from, looks up the row, draws a seeded random number and adds the chosen offset. For
 * outbound stops the offset is added to that departure period; for inbound stops it is added to
 * the tour arrival period. Outbound stops build on the previous outbound stop's period, and the
 * first inbound stop builds on the last outbound stop's period. Those periods must therefore be
 * set before the stops that follow them.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.OLD_CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.math.MersenneTwister;
import com.pb.common.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class StopTimeOfDayFrequencyModel {
	private transient Logger logger = Logger.getLogger("universityModel");
	private static final String PROPERTIES_UEC_PATH                   = "uec.path";
	private static final String PROPERTIES_OUTBOUND_STOP_FILE         = "UniversityStopTimeOfDayFrequencyModel.outbound.file"; 
	private static final String PROPERTIES_INBOUND_STOP_FILE          = "UniversityStopTimeOfDayFrequencyModel.inbound.file";	
	private static final String PROPERTIES_MODEL_OFFSET               = "UniversityStopTimeOfDayFrequencyModel.RNG.offset";

	/**
	 * Running sums per table row, one column per offset alternative.
	 */
	private double[][] outboundCumProbability;
	/**
	 * Period offsets parsed from the column headers, in the same order as the probability columns.
	 */
	private int[] outboundOffsets;
	private double[][] inboundCumProbability;
	private int[] inboundOffsets;

	/**
	 * Map getKey codes to 0-based table rows; one row is entered under every remaining-period
	 * value in its range.
	 */
	private HashMap<Integer,Integer> outboundElementMap;
	private HashMap<Integer,Integer> inboundElementMap;
	private MersenneTwister random;
	private long randomOffset;

	public StopTimeOfDayFrequencyModel(HashMap<String,String> propertyMap) {
		// Read straight from the map rather than through PropertyMap.
		String uecPath = propertyMap.get(PROPERTIES_UEC_PATH);
		String outboundDurationFile = uecPath+PropertyMap.getStringValueFromPropertyMap(propertyMap,PROPERTIES_OUTBOUND_STOP_FILE);
		String inboundDurationFile  = uecPath+PropertyMap.getStringValueFromPropertyMap(propertyMap,PROPERTIES_INBOUND_STOP_FILE);
		outboundElementMap = new HashMap<Integer,Integer>();
		readOutboundFile(outboundDurationFile);
		inboundElementMap = new HashMap<Integer,Integer>();
		readInboundFile(inboundDurationFile);
		random = new MersenneTwister();
		randomOffset = PropertyMap.getLongValueFromPropertyMap(propertyMap,PROPERTIES_MODEL_OFFSET);
	}

	public void readOutboundFile(String fileName) {
		TableDataSet outboundTable;
		try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
			outboundTable = csvFile.readFile(new File(fileName));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		int columns = outboundTable.getColumnCount();
		int rows    = outboundTable.getRowCount();
		// The first three columns are skipped, leaving columns-3 alternatives held at 0-based
		// positions.
		outboundCumProbability = new double[rows][columns-3];
		outboundOffsets = new int[columns-3];
		
		for (int i=4;i<=columns;i++) {
		    String offset = outboundTable.getColumnLabel(i);
		    // Each header is parsed as an integer; a header that is not a number throws
		    // NumberFormatException.
		    outboundOffsets[i-4] = new Integer(offset);
		}
		for (int row=1;row<=rows;row++) {
			int lowerBound = (int)outboundTable.getValueAt(row,"RemainingLow");
			int upperBound = (int)outboundTable.getValueAt(row,"RemainingHigh");
			int stopNumber = (int)outboundTable.getValueAt(row,"StopNumber");
			// A row whose range overlaps an earlier row's replaces it for those durations. A row
			// with a lower bound above its upper bound adds no keys.
			for (int duration=lowerBound;duration<=upperBound;duration++) {
				int key = getKey(stopNumber,duration);
				outboundElementMap.put(key,row-1);
			}
			double cumProb = 0;
			for (int col=4;col<=columns;col++) {
				// Running sum: probabilities 0.3, 0.5, 0.2 are stored as 0.3, 0.8, 1.0.
				cumProb += outboundTable.getValueAt(row,col);
				outboundCumProbability[row-1][col-4] = cumProb;
			}
		}
	}

	/**
	 * Expects the same column layout as the outbound file and fills the inbound fields.
	 */
	public void readInboundFile(String fileName) {
		TableDataSet inboundTable;
		try {
            OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
			inboundTable = csvFile.readFile(new File(fileName));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		int columns = inboundTable.getColumnCount();
		int rows    = inboundTable.getRowCount();
		inboundCumProbability = new double[rows][columns-3];
		inboundOffsets = new int[columns-3];

		for (int i=4;i<=columns;i++) {
		    String offset = inboundTable.getColumnLabel(i);
		    inboundOffsets[i-4] = new Integer(offset);
		}
		for (int row=1;row<=rows;row++) {
			int lowerBound = (int)inboundTable.getValueAt(row,"RemainingLow");
			int upperBound = (int)inboundTable.getValueAt(row,"RemainingHigh");
			int stopNumber = (int)inboundTable.getValueAt(row,"StopNumber");
			for (int duration=lowerBound;duration<=upperBound;duration++) {
				int key = getKey(stopNumber,duration);
				inboundElementMap.put(key,row-1);
			}
			double cumProb = 0;
			for (int col=4;col<=columns;col++) {
				cumProb += inboundTable.getValueAt(row,col);
				inboundCumProbability[row-1][col-4] = cumProb;
			}
		}
	}

	/**
	 * Stop 2 with 7 periods remaining gives 72; codes stay distinct only for stop numbers 0 to 9.
	 */
	private int getKey(int stopNumber, int periodsRemaining) {
		return periodsRemaining*10+stopNumber;
	}

	public void chooseTOD(Household household, Person person, Tour tour, Stop stop) {
		boolean inbound = stop.isInbound();
		// Stop ids are 0-based; the tables use 1-based stop numbers.
		int stopNumber  = stop.getId()+1;
		int arrivalPeriod = tour.getArriveTime();
		if (!inbound) {
            int departPeriod = 0;
            // The first outbound stop starts from the tour departure; later ones start from the
            // previous outbound stop's chosen period.
            if (stop.getId()==0) departPeriod = tour.getDepartTime();
            else {
                Stop[] stops = tour.getOutboundStops();
                departPeriod = stops[stop.getId()-1].getPeriod();
            }
            int periodsRemaining = arrivalPeriod-departPeriod;
            int key = getKey(stopNumber,periodsRemaining);
            // A missing key is only logged; the get below then returns null and intValue throws a
            // NullPointerException.
            if (!outboundElementMap.containsKey(key)) {
                logger.fatal("Trying to get key for household "+household.getId()+" person "+person.getId()+" tour "+tour.getId()+" outbound stop "+stop.getId());
                logger.fatal("Depart period "+departPeriod+" Arrival period "+arrivalPeriod+" Remaining "+periodsRemaining);
            }
            int element = outboundElementMap.get(key).intValue();
            double[] cumProb = outboundCumProbability[element];
            // The seed adds the stop's purpose, so the draw depends on the purpose already set on
            // the stop. Outbound adds 54 per purpose plus 100 and inbound adds 44 per purpose, so
            // for a non-negative purpose the two directions get different seeds from the same
            // inputs.
            long seed = stop.getSeed()+randomOffset+54L*stop.getPurpose()+10L*stop.getId()+100L;
            random.setSeed(seed);
            double rn = random.nextDouble();
            if (household.getDebugChoiceModels()) {
            	logger.info("Stop TOD Choice Model for household "+household.getId()+" person "+person.getId()+" tour "+tour.getId()+" outbound stop "+stop.getId());
            	logger.info("Departure period "+departPeriod+" Arrival period "+arrivalPeriod+" Periods remaining "+periodsRemaining);
            	logger.info("Random number " +rn);
            }

            // The first alternative whose running sum exceeds the draw wins; departure 10 with
            // offset 3 gives period 13. If the draw is at or above the last sum, the stop's period
            // is left unchanged.
            for (int i=0;i<cumProb.length;i++) {
                if (rn<cumProb[i]) {
                    int offset=outboundOffsets[i];
                    int period = departPeriod+offset;
                    stop.setPeriod(period);
                    if (household.getDebugChoiceModels()) {
                    	logger.info("***");
                    	logger.info("Chose alt "+i+" offset "+offset+" from depart period "+departPeriod);
                    	logger.info("Stop period is "+stop.getPeriod());
                    }
                    return;
                }
            }
		}
		else {
            int departPeriod = 0;
            // The first inbound stop starts from the last outbound stop's period when the tour has
            // an outbound stop array, otherwise from the tour departure.
            if (stop.getId()==0) {
                if (tour.getOutboundStops()!=null) {
                    Stop[] outboundStops = tour.getOutboundStops();
                    departPeriod = outboundStops[outboundStops.length-1].getPeriod();
                }
                else departPeriod = tour.getDepartTime();
            }
            else {
                Stop[] stops = tour.getInboundStops();
                departPeriod = stops[stop.getId()-1].getPeriod();
            }
		    int periodsRemaining = arrivalPeriod-departPeriod;
		    int key = getKey(stopNumber,periodsRemaining);
		    if (!inboundElementMap.containsKey(key)) {
                logger.fatal("Trying to get key for household "+household.getId()+" person "+person.getId()+" tour "+tour.getId()+" inbound stop "+stop.getId());
                logger.fatal("Depart period "+departPeriod+" Arrival period "+arrivalPeriod+" Remaining "+periodsRemaining);
		    }
		    int element = inboundElementMap.get(key).intValue();
		    double[] cumProb = inboundCumProbability[element];
            long seed = stop.getSeed()+randomOffset+44L*stop.getPurpose()+10L*stop.getId();
            random.setSeed(seed);
            double rn = random.nextDouble();

            if (household.getDebugChoiceModels()) {
            	logger.info("Stop TOD Choice Model for household "+household.getId()+" person "+person.getId()+" tour "+tour.getId()+" inbound stop "+stop.getId());
            	logger.info("Departure period "+departPeriod+" Arrival period "+arrivalPeriod+" Periods remaining "+periodsRemaining);
            	logger.info("Random number "+rn);
            }

            for (int i=0;i<cumProb.length;i++) {
                if (rn<cumProb[i]) {
                    int offset=inboundOffsets[i];
                    int arrivePeriod = tour.getArriveTime();
                    // Inbound offsets count from the tour arrival, not from the departure period
                    // used for the lookup; arrival 20 with offset -2 gives 18.
                    int period = arrivePeriod+offset;
                    stop.setPeriod(period);
                    if (household.getDebugChoiceModels()) {
                    	logger.info("***");
                    	logger.info("Chose alt "+i+" offset "+offset+" from arrive period "+arrivePeriod);
                    	logger.info("Stop period is "+stop.getPeriod());
                    }
                    break;
                }
            }
		}
	}
}
