package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies the market to the accessibility UECs through VariableTable. The calculator
 * resolves each name with getIndexValue, then reads values with getValueForIndex. Writes
 * through this interface are not supported.
 */
public class AccessibilitiesDMU implements Serializable,VariableTable {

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

    /**
     * Passed through to the UEC as it is set; this class puts no range on it.
     */
    private int market;


    public AccessibilitiesDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
    }


    public int getMarket() {
        return market;
    }

    public void setMarket(int market) {
        this.market = market;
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
            dmuIndex.setDebugLabel("Debug accessibilities UEC");
        }
    }


    /**
     * The numbers here must match the case labels in getValueForIndex one for one.
     */
    private void setupMethodIndexMap() {

        methodIndexMap = new HashMap<String, Integer>();

        methodIndexMap.put("getMarket", 0);

    }


    /**
     * arrayIndex is not used; every value here is one per decision-maker. Integer and float
     * values are widened to double.
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // -1 is never returned: the one case assigns a value and the default throws.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getMarket();
                break;
            }

            default:
                // Any index other than 0 fails here, so a new map entry without a matching case
                // fails on the first evaluation.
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
        // The UEC may read the market but may not assign it.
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
