/*
 * Reads a CSV of simulated trips and adds their expanded counts into zone-by-zone matrices. It
 * writes one set of mode-group matrices per skim period and one file of purpose-by-mode matrices.
 * The constructor reads mode lists, occupancies, names and period start boundaries from the
 * property map. It gives each mode number a group and a position within that group, then allocates
 * the purpose matrices. createTripTables reads the trip file once, then for each period rebuilds
 * the mode matrices, scans every trip row for that period and writes the result. Purpose matrices
 * are never reset and keep accumulating across all periods, so they are written once after the
 * loop.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.datafile.OLD_CSVFileReader;
import com.pb.common.datafile.TableDataSet;
import com.pb.common.matrix.Matrix;
import com.pb.common.matrix.MatrixType;
import com.pb.common.matrix.MatrixWriter;
import com.pb.common.util.PropertyMap;
import com.pb.common.util.ResourceUtil;
import com.pb.tpau.common.Purposes;
import com.pb.tpau.common.TazDataManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TripTables {
	private static Logger logger = Logger.getLogger("universityTripTables");
	
	private TableDataSet tripData;

	/**
	 * Both arrays are indexed by mode number minus one. modeIndex holds the group code (0 to 3)
	 * and matrixIndex the position inside that group's row of modeMatrix. For example, with SOV
	 * {1}, HOV {2,3} and non-motorized {4,5}, mode 4 gets modeIndex[3]=1 and matrixIndex[3]=0.
	 */
	private int [] modeIndex;
	private int [] matrixIndex;
	/**
	 * Group sizes counted in the constructor; they size the rows of modeMatrix and index the
	 * matching name arrays, so each name array needs at least this many entries.
	 */
	private int autoModes = 0;
	private int tranModes = 0;
	private int nmotModes = 0;
	private int othrModes = 0;
    private int numberOfPeriods;

    private static final String PROPERTIES_SOV_MODES = "ResidentModel.SOVModes";    
    private static final String PROPERTIES_HOV_MODES = "ResidentModel.HOVModes";    
    private static final String PROPERTIES_NMOTOR_MODES = "ResidentModel.NonMotorizedModes";
    private static final String PROPERTIES_WALKTRANSIT_MODES = "ResidentModel.WalkTransitModes";
    private static final String PROPERTIES_PNRTRANSIT_MODES = "ResidentModel.PNRTransitModes";
	private static final String PROPERTIES_KNRTRANSIT_MODES = "ResidentModel.KNRTransitModes";
	private static final String PROPERTIES_OTHER_MODES = "ResidentModel.OtherModes";
	private static final String PROPERTIES_AUTOMODE_NAMES = "ResidentModel.AutoModeNames";
	private static final String PROPERTIES_TRANSITMODE_NAMES = "ResidentModel.TransitModeNames";
	private static final String PROPERTIES_NONMOTORIZEDMODE_NAMES = "ResidentModel.NonMotorizedModeNames";
	private static final String PROPERTIES_OTHERMODE_NAMES = "ResidentModel.OtherModeNames";
	private static final String PROPERTIES_ALLMODE_NAMES = "ResidentModel.AllModeNames";

	
	private static final String PROPERTIES_MODE_OCCUPANCY	 = "ResidentModel.ModeOccupancies";

	private static final String PROPERTIES_AUTOMATRIX = "ResidentModel.output.autoTripMatrix";
	private static final String PROPERTIES_NMOTMATRIX = "ResidentModel.output.nMotTripMatrix";
	private static final String PROPERTIES_TRANMATRIX = "ResidentModel.output.tranTripMatrix";
	private static final String PROPERTIES_OTHRMATRIX = "ResidentModel.output.othrTripMatrix";
	private static final String PROPERTIES_PURPOSEMATRIX = "ResidentModel.output.purposeTripMatrix";
	private static final String PROPERTIES_MATRIXTYPE = "ResidentModel.output.matrixType";
	private static final String PROPERTIES_PURPOSES = "university.purposes";
	private static final String PROPERTIES_FIRST_PURPOSE_NUMBER = "firstPurposeNumber";
	private static final String PROPERTIES_OUTPUT_TRIP_FILE = "HouseholdManager.output.trip.file";
	
    private static final String PROPERTIES_SKIM_PERIODS = "ResidentModel.SkimStartPeriods";
    private static final String PROPERTIES_SKIM_PERIOD_NAMES = "ResidentModel.PeriodNames";

    private int [] SOVModes;
    private int [] HOVModes;
    private int [] nonMotorizedModes;
    private int [] walkTransitModes;
    private int [] PNRTransitModes;
	private int [] KNRTransitModes;
	private int [] otherModes;
	/**
	 * Indexed by mode number minus one; its length must equal the combined length of all mode
	 * lists, which the constructor checks.
	 */
	private float [] modeOccupancy;
	private String [] autoModeNames;
	private String [] nonMotorizedModeNames;
	private String [] transitModeNames;
	private String [] otherModeNames;
	private String [] allModeNames;
    
    private String [] periodNames;
    private int [] skimPeriods;
    
	/**
	 * Kept so output file names can be looked up when matrices are written.
	 */
	private HashMap<String, String> rbMap;

	/**
	 * modeMatrix is [group][position in group] and is replaced each period; purposeMatrix is
	 * [purpose][mode minus one] with one extra last row for non-home-based trips.
	 */
	private Matrix [][] modeMatrix;
	private Matrix [][] purposeMatrix;

	private TazDataManager tazManager;
	Purposes purposes;
	
	public TripTables(HashMap<String, String> propertyMap){
		
		rbMap = propertyMap;
		tazManager = TazDataManager.getInstance(propertyMap);
		int firstPurposeNumber = PropertyMap.getIntegerValueFromPropertyMap(propertyMap,PROPERTIES_FIRST_PURPOSE_NUMBER);
		
		purposes = new Purposes(propertyMap, PROPERTIES_PURPOSES, firstPurposeNumber);
        numberOfPeriods = 48;

        SOVModes = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_SOV_MODES);    
        HOVModes = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_HOV_MODES);    
        nonMotorizedModes = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_NMOTOR_MODES);
        walkTransitModes = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_WALKTRANSIT_MODES);
        PNRTransitModes = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_PNRTRANSIT_MODES);
	    KNRTransitModes = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_KNRTRANSIT_MODES);
	    
	    otherModes = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_OTHER_MODES);

	    modeOccupancy = PropertyMap.getFloatArrayFromPropertyMap(propertyMap,PROPERTIES_MODE_OCCUPANCY);
	    
	    // The classification loop assumes modes are numbered 1 to totalModes; a number missing
	    // from every list falls into the other group.
	    int totalModes = SOVModes.length+HOVModes.length+nonMotorizedModes.length+walkTransitModes.length+PNRTransitModes.length+KNRTransitModes.length+otherModes.length;

	    // Without this check, modeOccupancy[tripMode-1] in processTrips could run past the array
	    // end for higher mode numbers.
	    if(totalModes!=modeOccupancy.length){
	    	logger.error("Total modes in mode name arrays not equal to modeOccupancy");
	    	throw new RuntimeException();
	    }
	    modeIndex = new int[totalModes];
	    matrixIndex = new int[modeIndex.length];
	    
		autoModeNames = PropertyMap.getStringArrayFromPropertyMap(propertyMap,PROPERTIES_AUTOMODE_NAMES);
		transitModeNames = PropertyMap.getStringArrayFromPropertyMap(propertyMap,PROPERTIES_TRANSITMODE_NAMES);
		nonMotorizedModeNames = PropertyMap.getStringArrayFromPropertyMap(propertyMap,PROPERTIES_NONMOTORIZEDMODE_NAMES);
		otherModeNames = PropertyMap.getStringArrayFromPropertyMap(propertyMap,PROPERTIES_OTHERMODE_NAMES);
		allModeNames = PropertyMap.getStringArrayFromPropertyMap(propertyMap,PROPERTIES_ALLMODE_NAMES);

	    skimPeriods = PropertyMap.getIntegerArrayFromPropertyMap(propertyMap,PROPERTIES_SKIM_PERIODS);    
	    periodNames  = PropertyMap.getStringArrayFromPropertyMap(propertyMap,PROPERTIES_SKIM_PERIOD_NAMES);
	    
	    
	    // mode groups: 0 = auto, 1 = non-motorized, 2 = transit, 3 = other
	    for(int i=0; i < modeIndex.length; i++){
	    	// Tests run in the order auto, non-motorized, transit, other, so a mode listed in two
	    	// lists takes the first group that matches.
	    	if(getModeIsSOVOrHOV(i+1)){
	    		modeIndex[i] = 0;
	    		matrixIndex[i] = autoModes;
	    		autoModes++;
	    	}
	    	else if(getModeIsNonMotorized(i+1)){
	    		modeIndex[i] = 1;
	    		matrixIndex[i] = nmotModes;
	    		nmotModes++;
	    	}
	    	else if(getModeIsTransit(i+1)){
	    		modeIndex[i] = 2;
	    		matrixIndex[i] = tranModes;
	    		tranModes++;
	    	}
	    	else{
	    		modeIndex[i] = 3;
	    		matrixIndex[i] = othrModes;
	    		othrModes++;
	    	}
	    }
	    
	    // Needs allModeNames, so it must come after the names are read; allModeNames must have at
	    // least totalModes entries.
	    initializePurposeMatrix(totalModes);
	    
	    logger.info("There are "+autoModes+" auto modes");
	    logger.info("There are "+nmotModes+" non-motorized modes");
	    logger.info("There are "+tranModes+" transit modes");
	    logger.info("There are "+othrModes+" other mode(s)");
	    
	}
	
	/**
	 * Each of these lookups is a linear scan of the configured list, so it is cheap for the short
	 * mode lists.
	 */
	public boolean getModeIsSOV(int mode){
		for(int m: SOVModes)if(m==mode)return true;
		return false;
	}
	public boolean getModeIsHOV(int mode){
		for(int m: HOVModes)if(m==mode)return true;
		return false;
	}
	public boolean getModeIsSOVOrHOV(int mode){
		if(getModeIsSOV(mode))return true;
		return getModeIsHOV(mode);
	}
	public boolean getModeIsTransit(int mode){
		if(getModeIsWalkTransit(mode))return true;
		if(getModeIsPNRTransit(mode))return true;
		return getModeIsKNRTransit(mode);
	}
	public boolean getModeIsNonMotorized(int mode){
		for(int m: nonMotorizedModes)if(m==mode)return true;
		return false;
	}
	public boolean getModeIsWalkTransit(int mode){
		for(int m: walkTransitModes)if(m==mode)return true;
		return false;
	}
	public boolean getModeIsPNRTransit(int mode){
		for(int m: PNRTransitModes)if(m==mode)return true;
		return false;
	}
	public boolean getModeIsKNRTransit(int mode){
		for(int m: KNRTransitModes)if(m==mode)return true;
		return false;
	}
	public boolean getModeIsOther(int mode){
		for(int m: otherModes)if(m==mode)return true;
		return false;
	}

	private void initializePurposeMatrix(int totalModes){
	    int maxTaz = tazManager.getMaxTaz();
	    // Position 0 stays zero and positions 1 to maxTaz map to themselves, so cells are read and
	    // written by zone number.
	    int[] tazIndex = new int[maxTaz+1];
	    for(int i=1; i<tazIndex.length; i++)
	    	tazIndex[i] = i;

    	// One extra row past the configured purposes holds non-home-based trips.
    	int numberOfPurposes = purposes.getNumberOfPurposes()+1;
    	purposeMatrix = new Matrix[numberOfPurposes][totalModes];
    	for(int i=0; i<purposes.getNumberOfPurposes(); i++){
    		for(int j=0; j<totalModes; j++){
    			String modeName = allModeNames[j];
    			purposeMatrix[i][j] = new Matrix(purposes.getPurpose(i)+"_"+modeName,"",maxTaz, maxTaz);
    	    	purposeMatrix[i][j].setExternalNumbers(tazIndex);
    		}
    	}
		// This row index equals purposes.getNumberOfPurposes(), the value processTrips assigns
		// when neither trip end has purpose -1.
		int nhbMatrixNumber = purposes.getNumberOfPurposes();
    	for(int j=0; j<totalModes; j++){
			String modeName = allModeNames[j];
			purposeMatrix[nhbMatrixNumber][j] = new Matrix("NHB_"+modeName,"",maxTaz, maxTaz);
	    	purposeMatrix[nhbMatrixNumber][j].setExternalNumbers(tazIndex);
		}
    	
		
	}
	/**
	 * Replaces modeMatrix completely, so each period starts from zeros; the previous period's
	 * matrices must be written before this is called again.
	 */
	private void initializeMatrices(String periodName){
	    int maxTaz = tazManager.getMaxTaz();
	    int[] tazIndex = new int[maxTaz+1];
	    for(int i=1; i<tazIndex.length; i++)
	    	tazIndex[i] = i;

	    // Four groups, matching the codes 0 to 3 stored in modeIndex.
	    int numberOfModes = 4;
	    modeMatrix = new Matrix[numberOfModes][];
	    
		for(int i=0; i<numberOfModes; i++)
		{
			if(i==0){
				modeMatrix[i] = new Matrix[autoModes];
				for(int j=0; j<autoModes; j++){
	    			String modeName = autoModeNames[j];
					modeMatrix[i][j] = new Matrix(modeName+"_"+periodName,"",maxTaz, maxTaz);
					modeMatrix[i][j].setExternalNumbers(tazIndex);
				}
			}
			else if(i==1){
				modeMatrix[i] = new Matrix[nmotModes];
				for(int j=0; j<nmotModes; j++){
	    			String modeName = nonMotorizedModeNames[j];
					modeMatrix[i][j] = new Matrix(modeName+"_"+periodName,"",maxTaz, maxTaz);
					modeMatrix[i][j].setExternalNumbers(tazIndex);
				}
			}
			else if(i==2){
				modeMatrix[i] = new Matrix[tranModes];
				for(int j=0; j<tranModes; j++){
	    			String modeName = transitModeNames[j];
					modeMatrix[i][j] = new Matrix(modeName+"_"+periodName,"",maxTaz, maxTaz);
					modeMatrix[i][j].setExternalNumbers(tazIndex);
				}
			}
			else{
				modeMatrix[i] = new Matrix[othrModes];
				for(int j=0; j<othrModes; j++){
	    			String modeName = otherModeNames[j];
					modeMatrix[i][j] = new Matrix(modeName+"_"+periodName,"",maxTaz, maxTaz);
					modeMatrix[i][j].setExternalNumbers(tazIndex);
				}
			}
		}
	}

	


	public void createTripTables(MatrixType mt){
		
		
		String tripFile = PropertyMap.getStringValueFromPropertyMap(rbMap, PROPERTIES_OUTPUT_TRIP_FILE);
		tripData = openTripFile(tripFile);
		
		// Period index i must match the index returned by getSkimPeriod, so periodNames and
		// skimPeriods must be in the same order. If they also have the same length, each trip row
		// is counted in exactly one pass, so the unreset purpose matrices see each trip once.
		for(int i=0; i<periodNames.length; i++){
			initializeMatrices(periodNames[i]);
			
			processTrips(i, tripData);

			logger.info("Begin writing mode matrices");
			writeTrips(i, mt);
			logger.info("End writing mode matrices");
		
		}
		
		logger.info("Begin writing purpose matrices");
		writePurposeTrips(mt);
		logger.info("End writing purpose matrices");
	}
	
	/**
	 * An IOException is rethrown unchecked, so an unreadable trip file stops the whole run.
	 */
	public TableDataSet openTripFile(String fileName){

		logger.info("Begin reading the data in file " +fileName);
		
		TableDataSet tripData;
		try {
			OLD_CSVFileReader csvFile = new OLD_CSVFileReader();
			tripData = csvFile.readFile(new File(fileName)); 
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		logger.info("End reading the data in file " +fileName);
		
		return tripData;
	}

	public void processTrips(int timePeriod, TableDataSet tripData){
		
		logger.info("Begin processing trips for period "+periodNames[timePeriod]);

		// Rows are read from 1 to getRowCount() inclusive. Progress is logged for the first five
		// rows and every thousandth row.
		for(int i=1; i<=tripData.getRowCount(); i++){
			if(i<=5||i%1000==0)
				logger.info("Reading record "+i);

			int departTime = (int)tripData.getValueAt(i, "period");
			// Rows whose departure falls in another skim period are skipped on this pass.
			int period = getSkimPeriod(departTime);
			if(period!=timePeriod)continue;
			
			
			int originTAZ 				= (int)tripData.getValueAt(i, "originTaz");
			int destinationTAZ 			= (int)tripData.getValueAt(i, "destinationTaz");

			int originPurpose 			= (int)tripData.getValueAt(i, "originPurpose");
			int destinationPurpose 		= (int)tripData.getValueAt(i, "destinationPurpose");
			
			// A purpose of -1 marks that end as the production end. For example, originPurpose 3
			// and destinationPurpose -1 give pTAZ = destination, aTAZ = origin and purpose 3.
			// Otherwise the origin stays the production end.
			int pTAZ = originTAZ;
			int aTAZ = destinationTAZ;
			int tripPurpose = destinationPurpose;
			if(destinationPurpose==-1){
				pTAZ = destinationTAZ;
				aTAZ = originTAZ;
				tripPurpose = originPurpose;
			}
			
			// When neither end has purpose -1, the trip goes to the non-home-based row, keeping
			// origin as production.
			if(originPurpose != -1 && destinationPurpose != -1)
					tripPurpose = purposes.getNumberOfPurposes(); // all NHB

			int tripMode 	= (int)tripData.getValueAt(i, "tripMode");
			boolean inbound = (int)tripData.getValueAt(i, "inbound")!=0;
			
			float personTrips  = tripData.getValueAt(i, "expansionFactor");
			// tripMode must lie in 1 to totalModes. An expansion factor of 2.0 with occupancy 2.0
			// gives 1.0 vehicle trip.
			float occupancy = modeOccupancy[tripMode-1];
			float vehicleTrips = tripData.getValueAt(i, "expansionFactor")/occupancy;

			
			// Purpose matrices collect person trips in production-attraction orientation, summed
			// over all periods.
			float existingTrips = purposeMatrix[tripPurpose][tripMode-1].getValueAt(pTAZ, aTAZ);
 			purposeMatrix[tripPurpose][tripMode-1].setValueAt(pTAZ, aTAZ, existingTrips+personTrips);
			
			int mode = modeIndex[tripMode-1];
			int mat = matrixIndex[tripMode-1];
			// Only the auto group stores vehicle trips; the other groups store person trips, all
			// in origin-destination orientation.
			if(mode == 0){
				float value = modeMatrix[mode][mat].getValueAt(originTAZ, destinationTAZ);
				modeMatrix[mode][mat].setValueAt(originTAZ, destinationTAZ, value+vehicleTrips);
			}
			else if(mode == 1){
				float value = modeMatrix[mode][mat].getValueAt(originTAZ, destinationTAZ);
				modeMatrix[mode][mat].setValueAt(originTAZ, destinationTAZ, value+personTrips);
			}
			else if(mode == 2){
				// Inbound park-and-ride and kiss-and-ride trips are stored with their ends
				// swapped, so an inbound trip from zone B to zone A is added at cell (A,B).
				if((getModeIsPNRTransit(tripMode)||getModeIsKNRTransit(tripMode))&&inbound){
					originTAZ = (int)tripData.getValueAt(i, "destinationTaz");
					destinationTAZ = (int)tripData.getValueAt(i, "originTaz");
				}
				
				float value = modeMatrix[mode][mat].getValueAt(originTAZ, destinationTAZ);
				modeMatrix[mode][mat].setValueAt(originTAZ, destinationTAZ, value+personTrips);
			}
			else{
				float value = modeMatrix[mode][mat].getValueAt(originTAZ, destinationTAZ);
				modeMatrix[mode][mat].setValueAt(originTAZ, destinationTAZ, value+personTrips);
			}
		}
		logger.info("End processing trips for period "+periodNames[timePeriod]);

	}
	
	
	/**
	 * Each file name is a configured base plus "_" plus the period name plus ".mtx". For example,
	 * base "auto" and period "AM" give "auto_AM.mtx". Group i is written to file i, matching the
	 * modeIndex codes.
	 */
	public void writeTrips(int period, MatrixType mt){
		
		String per = periodNames[period];
		String end = "_"+per+".mtx";
			
		String [] fileName = new String[4];
		
		fileName[0] = PropertyMap.getStringValueFromPropertyMap(rbMap,PROPERTIES_AUTOMATRIX)+end;
		fileName[1] = PropertyMap.getStringValueFromPropertyMap(rbMap,PROPERTIES_NMOTMATRIX)+end;
		fileName[2] = PropertyMap.getStringValueFromPropertyMap(rbMap,PROPERTIES_TRANMATRIX)+end;
		fileName[3] = PropertyMap.getStringValueFromPropertyMap(rbMap,PROPERTIES_OTHRMATRIX)+end;
		
		for(int i=0; i<4; i++)
			writeMatrixFile(fileName[i], modeMatrix[i]);
	}

	/**
	 * Writes every purpose-by-mode matrix, including the non-home-based row, into one file.
	 */
	public void writePurposeTrips(MatrixType mt){
		String end = ".mtx";
			
		String fileName = PropertyMap.getStringValueFromPropertyMap(rbMap,PROPERTIES_PURPOSEMATRIX)+end;
		
		writeMatrixFile(fileName, purposeMatrix);
	}
	
	/**
	 * The writer is chosen by MatrixWriter.createWriter from the file name. Each matrix is saved
	 * under its own name, and its total is logged before writing.
	 */
	public void writeMatrixFile(String fileName, Matrix [] m){
		MatrixWriter writer = MatrixWriter.createWriter(fileName);
	    String [] names = new String[m.length];
	    for(int i=0; i < m.length; i++) {
	    	names[i] = m[i].getName();
	    	logger.info(m[i].getName()+" has a total of "+m[i].getSum()+" trips");
	    }
	    logger.info("Writing file "+fileName+" with "+m.length+" matrices");
	    writer.writeMatrices(names, m);
	    
	}
	/**
	 * Flattens the two-dimensional array row by row in two passes: first counting, then copying.
	 * Rows may differ in length. For example, three purposes plus the non-home-based row with ten
	 * modes give 40 matrices, ordered by purpose, then mode.
	 */
	public void writeMatrixFile(String fileName, Matrix [][] m){
		MatrixWriter writer = MatrixWriter.createWriter(fileName);
		int numberOfMatrices = 0;
		for(int i=0; i<m.length; i++){
			for(int j=0; j<m[i].length; j++){
				numberOfMatrices++;
			}
		}
		Matrix[] outMatrices = new Matrix[numberOfMatrices];
		
	    String [] names = new String[numberOfMatrices];
	    int n=0;
		for(int i=0; i<m.length; i++){
			for(int j=0; j<m[i].length; j++){
				names[n] = m[i][j].getName();
				outMatrices[n] = m[i][j];
		    	logger.info(m[i][j].getName()+" has a total of "+m[i][j].getSum()+" trips");
				n++;
			}
		}
	    logger.info("Writing file "+fileName+" with "+numberOfMatrices+" matrices");

	    writer.writeMatrices(names, outMatrices);
	    
	}	
	/**
	 * Returns the index i whose interval [skimPeriods[i], skimPeriods[i+1]) contains timePeriod,
	 * assuming the starts ascend. Any value outside the earlier intervals, including one below the
	 * first start, maps to the last index. With starts {1,7,19,37}, 10 gives 1, 40 gives 3 and 0
	 * also gives 3.
	 */
	private int getSkimPeriod(int timePeriod){
		
		for(int i=0; i<skimPeriods.length-1; i++){
			if(timePeriod>=skimPeriods[i]&&timePeriod<skimPeriods[i+1])return i;
		}
		return skimPeriods.length-1;
	}

	/**
	 * Takes the properties base name as the first argument and loads it as a resource bundle. It
	 * looks up the matrix type from the properties and builds all tables.
	 */
	public static void main(String[] args) {

		String propertiesFile = null;
		logger.info("Sample Region Tour-based Model Trip Table Generation Program");

		// With no argument, it logs an error and returns without creating anything.
		if (args.length == 0 ) {
			logger.error( String.format("no properties file base name (without .properties extension) was specified as an argument." ) );
			return;
		}
		else {
			propertiesFile = args[0];
		}
		
		HashMap<String, String> pMap = ResourceUtil.getResourceBundleAsHashMap(propertiesFile);
		
		TripTables tripTables = new TripTables(pMap);
		String matrixTypeName = PropertyMap.getStringValueFromPropertyMap(pMap,PROPERTIES_MATRIXTYPE);
		MatrixType mt = MatrixType.lookUpMatrixType(matrixTypeName);
		tripTables.createTripTables(mt);
		
				
	}
}
