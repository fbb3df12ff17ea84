/*
 * Holds one tour's person, household and parking values in plain fields that the caller fills
 * through the setters before each calculator run. getIndexValue turns a UEC variable name into a
 * case number, and getValueForIndex reads the matching field by that number. The one IndexValues
 * object is reused, so its household, zone, debug and stop-zone settings stay from one tour to the
 * next until they are overwritten.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies tour mode choice attributes, including the parking lot values, to a UEC calculator
 * through VariableTable. The calculator resolves each name with getIndexValue, then reads
 * values with getValueForIndex. Writes through this interface are not supported.
 */
public class TourModeChoiceDMU implements Serializable,VariableTable {

    /**
     * Marked transient, so it is not written out when the object is serialized; it is used only to
     * report an unknown variable number.
     */
    protected transient Logger logger = Logger.getLogger("universityModel");

    /**
     * The numbers here must match the case numbers in getValueForIndex, since the calculator reads
     * whichever field sits under the number it was given for a name.
     */
    private HashMap<String, Integer> methodIndexMap;

    /**
     * Created once and handed out as the same object by getDmuIndexValues, so the calculator sees
     * every later change made through setDmuIndexValues or setDmuIndexStopTaz.
     */
    private IndexValues dmuIndex;

    /**
     * None of these values is checked: each setter stores what it is given and its getter returns
     * it unchanged, so ranges and codings are whatever the caller and the UEC agree on.
     */
    private int tourDepartPeriod;
    private int tourArrivePeriod;
    private int tourPurpose;
    private int income;
    private int autos;
    private int adults;
    private int age;
    private int parksFreeAtWork;
    private int universityWorker;
    /**
     * The four parking values start at 0 and are read by the calculator as doubles; if the object
     * is reused, a tour that does not set them again reads the values left by the one before.
     */
    private float lotToDestinationLogsum;
    private float parkingShadowPrice;
    private float parkingSpaces;
    private float parkingDestinationPenalty;


    public TourModeChoiceDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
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

    public int getTourPurpose() {
        return tourPurpose;
    }

    public void setTourPurpose(int tourPurpose) {
        this.tourPurpose = tourPurpose;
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

    public int getAdults() {
        return adults;
    }

    public void setAdults(int adults) {
        this.adults = adults;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getParksFreeAtWork() {
        return parksFreeAtWork;
    }

    public void setParksFreeAtWork(int parksFreeAtWork) {
        this.parksFreeAtWork = parksFreeAtWork;
    }

    public int getUniversityWorker() {
        return universityWorker;
    }

    public void setUniversityWorker(int universityWorker) {
        this.universityWorker = universityWorker;
    }

    public float getLotToDestinationLogsum() {
        return lotToDestinationLogsum;
    }

    public void setLotToDestinationLogsum(float lotToDestinationLogsum) {
        this.lotToDestinationLogsum = lotToDestinationLogsum;
    }

    public float getParkingShadowPrice() {
        return parkingShadowPrice;
    }

    public void setParkingShadowPrice(float parkingShadowPrice) {
        this.parkingShadowPrice = parkingShadowPrice;
    }

    public float getParkingSpaces() {
        return parkingSpaces;
    }

    public void setParkingSpaces(float parkingSpaces) {
        this.parkingSpaces = parkingSpaces;
    }

    public float getParkingDestinationPenalty() {
        return parkingDestinationPenalty;
    }

    public void setParkingDestinationPenalty(float parkingDestinationPenalty) {
        this.parkingDestinationPenalty = parkingDestinationPenalty;
    }

    /**
     * Sets the stop zone of the index values, the parking lot TAZ (or the destination where the
     * tour has no lot). setDmuIndexValues does not change it.
     */
    public void setDmuIndexStopTaz(int stopTaz) {
        dmuIndex.setStopZone(stopTaz);
    }


    public IndexValues getDmuIndexValues() {
        return dmuIndex;
    }

    /**
     * Overwrites the four indices in place; the stop zone is left as it was, so it needs its own
     * call to setDmuIndexStopTaz for each tour.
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
            dmuIndex.setDebugLabel("Debug tour mode choice model UEC");
        }
    }


    /**
     * Numbers run 0 to 12 with no gaps or repeats; a new variable needs both an entry here and a
     * case with the same number below.
     */
    private void setupMethodIndexMap() {

        methodIndexMap = new HashMap<String, Integer>();

        methodIndexMap.put("getTourDepartPeriod", 0);
        methodIndexMap.put("getTourArrivePeriod", 1);
        methodIndexMap.put("getTourPurpose", 2);
        methodIndexMap.put("getIncome", 3);
        methodIndexMap.put("getAutos", 4);
        methodIndexMap.put("getAdults", 5);
        methodIndexMap.put("getAge", 6);
        methodIndexMap.put("getParksFreeAtWork", 7);
        methodIndexMap.put("getUniversityWorker", 8);
        methodIndexMap.put("getLotToDestinationLogsum", 9);
        methodIndexMap.put("getParkingShadowPrice", 10);
        methodIndexMap.put("getParkingSpaces", 11);
        methodIndexMap.put("getParkingDestinationPenalty", 12);

    }


    /**
     * arrayIndex is not used; every value here is one per decision-maker. Integer and float
     * values are widened to double.
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // The -1 is never returned: every case from 0 to 12 assigns a value and any other number
        // throws.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getTourDepartPeriod();
                break;
            }

            case 1: {
                returnValue = getTourArrivePeriod();
                break;
            }

            case 2: {
                returnValue = getTourPurpose();
                break;
            }

            case 3: {
                returnValue = getIncome();
                break;
            }

            case 4: {
                returnValue = getAutos();
                break;
            }

            case 5: {
                returnValue = getAdults();
                break;
            }

            case 6: {
                returnValue = getAge();
                break;
            }

            case 7: {
                returnValue = getParksFreeAtWork();
                break;
            }

            case 8: {
                returnValue = getUniversityWorker();
                break;
            }

            case 9: {
                // Example: a logsum set as 1.5f comes back as exactly 1.5, while a float such as
                // 0.1f comes back as its widened float value, close to but not exactly the double
                // 0.1.
                returnValue = getLotToDestinationLogsum();
                break;
            }

            case 10: {
                returnValue = getParkingShadowPrice();
                break;
            }

            case 11: {
                returnValue = getParkingSpaces();
                break;
            }

            case 12: {
                returnValue = getParkingDestinationPenalty();
                break;
            }

            // getIndexValue only hands out 0 to 12, so a number outside that range came from
            // somewhere else; it is logged and then thrown.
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
        // An unknown name has no entry, so get returns null and unboxing it to int throws
        // NullPointerException; a misspelt UEC variable fails here rather than reading a default.
        return methodIndexMap.get(variableName);
    }

    @Override
    public int getAssignmentIndexValue(String variableName) {
        // Any UEC variable that is assigned to fails here.
        throw new UnsupportedOperationException();
    }


    // the following methods have not been implemented for this class

    @Override
    public double getValueForIndex(int variableIndex) {
        // Only the two-argument read is supported; this form and both setValue forms throw for
        // every input.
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
