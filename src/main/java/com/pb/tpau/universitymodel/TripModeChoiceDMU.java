/*
 * Holds one trip's values in plain fields: the tour it belongs to, its period and direction, stop
 * counts, person and household values, and parking values. The caller fills them through the
 * setters before each calculator run. getIndexValue maps a UEC variable name to a case number, and
 * getValueForIndex uses that number to pick the getter whose value it returns as a double. The
 * single IndexValues object is reused, so its household, zone and debug settings stay until
 * setDmuIndexValues writes them again.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies trip mode choice attributes to a UEC calculator through VariableTable. The
 * calculator resolves each name with getIndexValue, then reads values with getValueForIndex.
 * Writes through this interface are not supported.
 */
public class TripModeChoiceDMU implements Serializable,VariableTable {

    /**
     * Marked transient, so it is not written out with the object; it is used only to log an
     * unknown variable number before that number is thrown.
     */
    protected transient Logger logger = Logger.getLogger("universityModel");

    /**
     * Each key is the getter name a UEC refers to, and each value is the case number
     * getValueForIndex switches on; the two must stay in step.
     */
    private HashMap<String, Integer> methodIndexMap;

    /**
     * One object for the life of this instance: getDmuIndexValues returns it each time, so later
     * calls to setDmuIndexValues change what an earlier caller holds.
     */
    private IndexValues dmuIndex;

    /**
     * All fields start at the Java default of 0 and are stored without checks; if the object is
     * reused for the next trip, any field that is not set again keeps the previous trip's value.
     */
    private int tourMode;
    private int tourDepartPeriod;
    private int tourArrivePeriod;
    private int tripPeriod;
    private int tourPurpose;
    private int outboundStops;
    private int returnStops;
    /**
     * Kept as an int so it reads as 0 or 1 like the other flags; setIsInbound is the only setter
     * here that converts its argument.
     */
    private int isInbound;
    private int universityWorker;
    /**
     * These four are set as ints and stored as given, so any 0/1 coding is up to the caller;
     * unlike isInbound, no boolean is converted.
     */
    private int firstTrip;
    private int lastTrip;
    private int tripOrigIsTourDest;
    private int tripDestIsTourDest;
    private int income;
    private int autos;
    private int age;
    private int adults;
    /**
     * The only float field; it is widened to double when read, so a cost set as 2.5f reads as 2.5.
     */
    private float intermediateStopParkingCost;
    private int parkingLotTrip;


    public TripModeChoiceDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
    }


    public int getTourMode() {
        return tourMode;
    }

    public void setTourMode(int tourMode) {
        this.tourMode = tourMode;
    }

    public int getTourDepartPeriod() {
        return tourDepartPeriod;
    }

    public void setTourDepartPeriod(int tourDepartPeriod) {
        this.tourDepartPeriod = tourDepartPeriod;
    }

    public int getTourArrivePeriod() {
        return tourArrivePeriod;
    }

    public void setTourArrivePeriod(int tourArrivePeriod) {
        this.tourArrivePeriod = tourArrivePeriod;
    }

    public int getTripPeriod() {
        return tripPeriod;
    }

    public void setTripPeriod(int tripPeriod) {
        this.tripPeriod = tripPeriod;
    }

    public int getTourPurpose() {
        return tourPurpose;
    }

    public void setTourPurpose(int tourPurpose) {
        this.tourPurpose = tourPurpose;
    }

    public int getOutboundStops() {
        return outboundStops;
    }

    public void setOutboundStops(int outboundStops) {
        this.outboundStops = outboundStops;
    }

    public int getReturnStops() {
        return returnStops;
    }

    public void setReturnStops(int returnStops) {
        this.returnStops = returnStops;
    }

    public int getIsInbound() {
        return isInbound;
    }

    /**
     * Stored as 1 for true and 0 for false, the form the UEC reads.
     */
    public void setIsInbound(boolean isInbound) {
        // Example: setIsInbound(true) stores 1, and getValueForIndex(7, 0) then returns 1.0; false
        // gives 0.0.
        this.isInbound = isInbound ? 1 : 0;
    }

    public int getUniversityWorker() {
        return universityWorker;
    }

    public void setUniversityWorker(int universityWorker) {
        this.universityWorker = universityWorker;
    }

    public int getFirstTrip() {
        return firstTrip;
    }

    public void setFirstTrip(int firstTrip) {
        this.firstTrip = firstTrip;
    }

    public int getLastTrip() {
        return lastTrip;
    }

    public void setLastTrip(int lastTrip) {
        this.lastTrip = lastTrip;
    }

    public int getTripOrigIsTourDest() {
        return tripOrigIsTourDest;
    }

    public void setTripOrigIsTourDest(int tripOrigIsTourDest) {
        this.tripOrigIsTourDest = tripOrigIsTourDest;
    }

    public int getTripDestIsTourDest() {
        return tripDestIsTourDest;
    }

    public void setTripDestIsTourDest(int tripDestIsTourDest) {
        this.tripDestIsTourDest = tripDestIsTourDest;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getAutos() {
        return autos;
    }

    public void setAutos(int autos) {
        this.autos = autos;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAdults() {
        return adults;
    }

    public void setAdults(int adults) {
        this.adults = adults;
    }

    public float getIntermediateStopParkingCost() {
        return intermediateStopParkingCost;
    }

    public void setIntermediateStopParkingCost(float intermediateStopParkingCost) {
        this.intermediateStopParkingCost = intermediateStopParkingCost;
    }

    public int getParkingLotTrip() {
        return parkingLotTrip;
    }

    public void setParkingLotTrip(int parkingLotTrip) {
        this.parkingLotTrip = parkingLotTrip;
    }


    public IndexValues getDmuIndexValues() {
        return dmuIndex;
    }

    /**
     * Writes the four indices in place on the shared object and resets the debug flag and label,
     * so a trip that is not debugged does not inherit the flag from an earlier debugged trip.
     */
    public void setDmuIndexValues(int hhIndex, int zoneIndex, int origIndex, int destIndex, boolean debug) {
        dmuIndex.setHHIndex(hhIndex);
        dmuIndex.setZoneIndex(zoneIndex);
        dmuIndex.setOriginZone(origIndex);
        dmuIndex.setDestZone(destIndex);

        // Debug is cleared first, since the same IndexValues object is reused for every call.
        dmuIndex.setDebug(false);
        dmuIndex.setDebugLabel("");

        if (debug) {
            dmuIndex.setDebug(true);
            dmuIndex.setDebugLabel("Debug trip mode choice model UEC");
        }
    }


    /**
     * Nineteen names numbered 0 to 18 with no gaps or repeats; adding a variable needs both a new
     * number here and a case with that number below.
     */
    private void setupMethodIndexMap() {

        methodIndexMap = new HashMap<String, Integer>();

        methodIndexMap.put("getTourMode", 0);
        methodIndexMap.put("getTourDepartPeriod", 1);
        methodIndexMap.put("getTourArrivePeriod", 2);
        methodIndexMap.put("getTripPeriod", 3);
        methodIndexMap.put("getTourPurpose", 4);
        methodIndexMap.put("getOutboundStops", 5);
        methodIndexMap.put("getReturnStops", 6);
        methodIndexMap.put("getIsInbound", 7);
        methodIndexMap.put("getUniversityWorker", 8);
        methodIndexMap.put("getFirstTrip", 9);
        methodIndexMap.put("getLastTrip", 10);
        methodIndexMap.put("getTripOrigIsTourDest", 11);
        methodIndexMap.put("getTripDestIsTourDest", 12);
        methodIndexMap.put("getIncome", 13);
        methodIndexMap.put("getAutos", 14);
        methodIndexMap.put("getAge", 15);
        methodIndexMap.put("getAdults", 16);
        methodIndexMap.put("getIntermediateStopParkingCost", 17);
        methodIndexMap.put("getParkingLotTrip", 18);

    }


    /**
     * arrayIndex is not used; every value here is one per decision-maker. Integer and float
     * values are widened to double.
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // Never returned as -1: each of cases 0 to 18 assigns a value, and every other number
        // throws.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getTourMode();
                break;
            }

            case 1: {
                returnValue = getTourDepartPeriod();
                break;
            }

            case 2: {
                returnValue = getTourArrivePeriod();
                break;
            }

            case 3: {
                returnValue = getTripPeriod();
                break;
            }

            case 4: {
                returnValue = getTourPurpose();
                break;
            }

            case 5: {
                returnValue = getOutboundStops();
                break;
            }

            case 6: {
                returnValue = getReturnStops();
                break;
            }

            case 7: {
                // Reads the 0 or 1 stored by setIsInbound.
                returnValue = getIsInbound();
                break;
            }

            case 8: {
                returnValue = getUniversityWorker();
                break;
            }

            case 9: {
                returnValue = getFirstTrip();
                break;
            }

            case 10: {
                returnValue = getLastTrip();
                break;
            }

            case 11: {
                returnValue = getTripOrigIsTourDest();
                break;
            }

            case 12: {
                returnValue = getTripDestIsTourDest();
                break;
            }

            case 13: {
                returnValue = getIncome();
                break;
            }

            case 14: {
                returnValue = getAutos();
                break;
            }

            case 15: {
                returnValue = getAge();
                break;
            }

            case 16: {
                returnValue = getAdults();
                break;
            }

            case 17: {
                // The float cost is widened to double here; the integer fields in the other cases
                // become whole doubles, so an age of 35 reads as 35.0.
                returnValue = getIntermediateStopParkingCost();
                break;
            }

            case 18: {
                returnValue = getParkingLotTrip();
                break;
            }

            // getIndexValue only gives out 0 to 18, so a number outside that range did not come
            // from the name map.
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
        // A name with no entry makes get return null, and unboxing that to int throws
        // NullPointerException, so a UEC variable that is spelt wrong fails at lookup.
        return methodIndexMap.get(variableName);
    }

    @Override
    public int getAssignmentIndexValue(String variableName) {
        // No variable can be assigned through this table; a UEC assignment fails here.
        throw new UnsupportedOperationException();
    }


    // the following methods have not been implemented for this class

    @Override
    public double getValueForIndex(int variableIndex) {
        // Only the two-argument read is supported; this form and both setValue forms below throw
        // for every input.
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
