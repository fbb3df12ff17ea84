package com.pb.tpau.common;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies the skim period and direction to the skim UEC of AppendSkims through VariableTable.
 * The calculator resolves each name with getIndexValue, then reads values with getValueForIndex.
 * Writes through this interface are not supported.
 */
public class AppendSkimsDMU implements Serializable,VariableTable {

    /**
     * The logger is transient, so it is not part of the serialized form.
     */
    protected transient Logger logger = Logger.getLogger("universityModel");

    /**
     * Keys are getter names and values are the case numbers in getValueForIndex. Both must be
     * changed together when a variable is added or renumbered.
     */
    private HashMap<String, Integer> methodIndexMap;

    private IndexValues dmuIndex;

    private int period;
    /**
     * Holds 0 or 1 as an int, so getValueForIndex can return it as a number without a boolean
     * conversion.
     */
    private int isInbound;


    public AppendSkimsDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
    }


    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getIsInbound() {
        return isInbound;
    }

    /**
     * Stored as 1 for true and 0 for false, the form the UEC reads.
     */
    public void setIsInbound(boolean isInbound) {
        this.isInbound = isInbound ? 1 : 0;
    }


    public IndexValues getDmuIndexValues() {
        return dmuIndex;
    }

    /**
     * Overwrites the one IndexValues object in place, so anything already holding the result of
     * getDmuIndexValues sees the new indices.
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
            dmuIndex.setDebugLabel("Debug append skims UEC");
        }
    }


    /**
     * The numbers here must match the case labels in getValueForIndex one for one.
     */
    private void setupMethodIndexMap() {

        methodIndexMap = new HashMap<String, Integer>();

        methodIndexMap.put("getPeriod", 0);
        methodIndexMap.put("getIsInbound", 1);

    }


    /**
     * arrayIndex is not used; every value here is one per decision-maker. Integer and float
     * values are widened to double.
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // -1 is never returned: every case assigns a value and the default throws.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getPeriod();
                break;
            }

            case 1: {
                returnValue = getIsInbound();
                break;
            }

            default:
                // An index that has a map entry but no case fails here on the first evaluation,
                // rather than yielding a value.
                logger.error("method number = " + variableIndex
                        + " not found");
                throw new RuntimeException("method number = " + variableIndex
                        + " not found");

        }

        return returnValue;

    }

    @Override
    public int getIndexValue(String variableName) {
        // A name that is not in the map gives null, and unboxing it to int throws
        // NullPointerException.
        return methodIndexMap.get(variableName);
    }

    @Override
    public int getAssignmentIndexValue(String variableName) {
        // The UEC may read these variables but may not assign them.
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
