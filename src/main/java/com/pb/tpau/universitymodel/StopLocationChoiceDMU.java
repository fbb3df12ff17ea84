/*
 * Holds the person, tour and stop values that a utility expression calculator reads when it scores
 * stop location alternatives, and exposes them through the VariableTable interface. A caller fills
 * the scalar fields and the per-alternative arrays through the setters, then sets index values.
 * The calculator first turns each variable name into a number with getIndexValue, then fetches
 * values with getValueForIndex, which passes that number to the matching getter. The numbers in
 * setupMethodIndexMap and the switch cases must stay in step. Size terms also depend on a
 * TazDataManager and on the stop zone held in the shared IndexValues object.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;
import com.pb.tpau.common.TazDataManager;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class StopLocationChoiceDMU implements Serializable,VariableTable {

    protected transient Logger logger = Logger.getLogger("universityModel");
    
    /**
     * Maps getter names to the case numbers of getValueForIndex; it is filled once in the
     * constructor and never changed afterwards.
     */
    private HashMap<String, Integer> methodIndexMap;
    
    /**
     * The same instance is returned by getDmuIndexValues, written by setDmuIndexValues and read by
     * getSizeTerm, so one object serves every evaluation made with this DMU.
     */
    private IndexValues dmuIndex;
    
    private int tourMode;
    private int tourPurpose;
    private int stopPurpose;
    private int isInbound;
    private int originStopPeriod;
    private int stopDestinationPeriod;
    private int stopNumber;
    private int segment;
    private int numberOfStopsOnHalfTour;
    
    private int universityWorker;
    
    private int income;
    private int age;
    private int isFemale;
    
    /**
     * Indexed by stop purpose, then segment, then alternative; getSizeTerm reads it with the
     * current stopPurpose and segment fields, so those must be set before any evaluation.
     */
    protected double[][][] sizeTerms;
    /**
     * One entry per alternative, read by position with the arrayIndex passed to getValueForIndex.
     */
    protected double[] correctionFactors;
    protected int[] sampleNumber;
    protected double[] osMcLogsumAlt;
    protected double[] sdMcLogsumAlt;
    
    /**
     * Used only by getSizeTerm when alt is 0, so it must be set before that call.
     */
    TazDataManager tazManager;
    

    /**
     * The map is built here so that getIndexValue works right after construction.
     */
    public StopLocationChoiceDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
    }

    
    public int getTourMode() {
        return tourMode;
    }

    public void setTourMode(int tourMode) {
        this.tourMode = tourMode;
    }

    public int getTourPurpose() {
        return tourPurpose;
    }

    public void setTourPurpose(int tourPurpose) {
        this.tourPurpose = tourPurpose;
    }

    public int getStopPurpose() {
        return stopPurpose;
    }

    public void setStopPurpose(int stopPurpose) {
        this.stopPurpose = stopPurpose;
    }

    public int getIsInbound() {
        return isInbound;
    }

    public void setIsInbound(int isInbound) {
        this.isInbound = isInbound;
    }

    public int getOriginStopPeriod() {
        return originStopPeriod;
    }

    public void setOriginStopPeriod(int originStopPeriod) {
        this.originStopPeriod = originStopPeriod;
    }

    public int getStopDestinationPeriod() {
        return stopDestinationPeriod;
    }

    public void setStopDestinationPeriod(int stopDestinationPeriod) {
        this.stopDestinationPeriod = stopDestinationPeriod;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getIsFemale() {
        return isFemale;
    }

    public void setIsFemale(int isFemale) {
        this.isFemale = isFemale;
    }
    
    public int getUniversityWorker() {
        return universityWorker;
    }

    public void setUniversityWorker(int universityWorker) {
        this.universityWorker = universityWorker;
    }

    public int getSegment() {
        return segment;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }
    
    public int getNumberOfStopsOnHalfTour() {
        return numberOfStopsOnHalfTour;
    }

    public void setNumberOfStopsOnHalfTour(int numberOfStopsOnHalfTour) {
        this.numberOfStopsOnHalfTour = numberOfStopsOnHalfTour;
    }   

    /**
     * There is no bounds check; an alt outside the array throws ArrayIndexOutOfBoundsException, as
     * do the other per-alternative getters.
     */
    public int getSampleNumber(int alt) {
        return sampleNumber[alt];
    }

    /**
     * Stores the caller's array itself, so later changes the caller makes to it show up in later
     * lookups.
     */
    public void setSampleNumber(int[] sampleNumber) {
        this.sampleNumber = sampleNumber;
    }
    
    public double getOsMcLogsumAlt(int alt) {
        return osMcLogsumAlt[alt];
    }

    public void setOsMcLogsumAlt(double[] osMcLogsumAlt) {
        this.osMcLogsumAlt = osMcLogsumAlt;
    }
    
    public TazDataManager getTazManager() {
        return tazManager;
    }

    public void setTazManager(TazDataManager tazManager) {
        this.tazManager = tazManager;
    }
    
    public double getSdMcLogsumAlt(int alt) {
        return sdMcLogsumAlt[alt];
    }

    public void setSdMcLogsumAlt(double[] sdMcLogsumAlt) {
        this.sdMcLogsumAlt = sdMcLogsumAlt;
    }
    
    public double getSizeTerm(int alt) {
        
        // alt 0 stands for the current stop zone; map it to its position in the size term array
        if (alt == 0) {
            // The stop zone must already be set on dmuIndex through getDmuIndexValues, because
            // setDmuIndexValues does not set it. For example, an internal element number of 4
            // gives alt 5.
            alt = tazManager.getInternalElementNumber(dmuIndex.getStopZone()) + 1;
        }
        
        // Any nonzero alt is used unchanged as the position in the last dimension.
        return sizeTerms[stopPurpose][segment][alt];
    }
    
    public void setSizeTerms(double[][][] sizeTerm) {
        this.sizeTerms = sizeTerm;
    }

    public double getCorrectionFactor(int alt) {
        return correctionFactors[alt];
    }

    public void setCorrectionFactors(double[] correctionFactors) {
        this.correctionFactors = correctionFactors;
    }

    public IndexValues getDmuIndexValues() {
        return dmuIndex;
    }


    /**
     * Sets household, zone, origin and destination on the shared index object, but leaves the stop
     * zone as it is.
     */
    public void setDmuIndexValues(int hhIndex, int zoneIndex, int origIndex, int destIndex, boolean debug) {
        dmuIndex.setHHIndex(hhIndex);
        dmuIndex.setZoneIndex(zoneIndex);
        dmuIndex.setOriginZone(origIndex);
        dmuIndex.setDestZone(destIndex);

        // Debug is cleared first so that a reused DMU does not keep the flag and label from an
        // earlier call made with debug true.
        dmuIndex.setDebug(false);
        dmuIndex.setDebugLabel("");
        
        if (debug) {
            dmuIndex.setDebug(true);
            dmuIndex.setDebugLabel("Debug stop location choice model UEC");
        }
    }

    
    private void setupMethodIndexMap() {

        // Each number here must equal the switch case in getValueForIndex that calls the same
        // getter. Adding a variable needs an entry in both places.
        methodIndexMap = new HashMap<String, Integer>();

        methodIndexMap.put("getTourMode", 0);
        methodIndexMap.put("getTourPurpose", 1);
        methodIndexMap.put("getStopPurpose", 2);
        methodIndexMap.put("getIsInbound", 3);
        methodIndexMap.put("getOriginStopPeriod", 4);
        methodIndexMap.put("getStopDestinationPeriod", 5);
        methodIndexMap.put("getStopNumber", 6);
        methodIndexMap.put("getIncome", 7);
        methodIndexMap.put("getAge", 8);
        methodIndexMap.put("getIsFemale", 9);
        methodIndexMap.put("getSizeTerm", 10);
        methodIndexMap.put("getCorrectionFactor", 11);
        methodIndexMap.put("getSampleNumber", 12);
        methodIndexMap.put("getOsMcLogsumAlt", 13);
        methodIndexMap.put("getSdMcLogsumAlt", 14);
        methodIndexMap.put("getNumberOfStopsOnHalfTour", 15);
        methodIndexMap.put("getUniversityWorker", 16);


    }


    /**
     * Int getters are widened to double. arrayIndex matters only for cases 10 to 14, which pass it
     * on as the alternative; for example, variableIndex 11 with arrayIndex 3 returns
     * correctionFactors[3].
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // Every case overwrites this value, and the default throws instead of returning it.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getTourMode();
                break;
            }

            case 1: {
                returnValue = getTourPurpose();
                break;
            }

            case 2: {
                returnValue = getStopPurpose();
                break;
            }

            case 3: {
                returnValue = getIsInbound();
                break;
            }

            case 4: {
                returnValue = getOriginStopPeriod();
                break;
            }

            case 5: {
                returnValue = getStopDestinationPeriod();
                break;
            }

            case 6: {
                returnValue = getStopNumber();
                break;
            }

            case 7: {
                returnValue = getIncome();
                break;
            }
            
            case 8: {
                returnValue = getAge(); 
                break;
            }
            
            case 9: {
                returnValue = getIsFemale();
                break;
            }
            
            case 10: {
                returnValue = getSizeTerm(arrayIndex);
                break;
            }
            
            case 11: {
                returnValue = getCorrectionFactor(arrayIndex);
                break;
            }
            
            case 12: {
                returnValue = getSampleNumber(arrayIndex);
                break;
            }

            case 13: {
                returnValue = getOsMcLogsumAlt(arrayIndex);
                break;
            }

            case 14: {
                returnValue = getSdMcLogsumAlt(arrayIndex);
                break;
            }
            
            case 15: {
                returnValue = getNumberOfStopsOnHalfTour();
                break;
            }
            
            case 16: {
                returnValue = getUniversityWorker();
                break;
            }

            // An unknown number is logged and then thrown as a RuntimeException, which ends the
            // evaluation.
            default:
                logger.error("method number = " + variableIndex
                        + " not found");
                throw new RuntimeException("method number = " + variableIndex 
                        + " not found");

        }
        
        return returnValue;

    }

    @Override
    public int getIndexValue(String variableName) {
        // An unknown name gives null from the map, and unboxing that null to int throws
        // NullPointerException.
        return methodIndexMap.get(variableName);
    }

    @Override
    public int getAssignmentIndexValue(String variableName) {
        // Name-based assignment is not supported, so any call throws.
        throw new UnsupportedOperationException();
    }

    
    // the following methods have not been implemented for this class
    
    @Override
    public double getValueForIndex(int variableIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setValue(String variableName, double variableValue) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void setValue(int variableIndex, double variableValue) {
       throw new UnsupportedOperationException();
    }



}
