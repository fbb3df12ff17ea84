package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies worker residential location choice attributes to a UEC calculator through
 * VariableTable. Alternatives are TAZs, alternative a being TAZ a. The calculator resolves
 * each name with getIndexValue, then reads values with getValueForIndex. Writes through this
 * interface are not supported.
 */
public class WorkerResidentialLocationChoiceDMU implements Serializable,VariableTable {

    /**
     * Being transient, this field is not written with the object. Deserialization does not run
     * this initializer, so a deserialized copy holds null here.
     */
    protected transient Logger logger = Logger.getLogger("universityModel");

    /**
     * Keys are getter names and values are the case numbers in getValueForIndex. Both must be
     * changed together when a variable is added or renumbered.
     */
    private HashMap<String, Integer> methodIndexMap;

    private IndexValues dmuIndex;


    protected double[] sizeTerms;
    protected double[] shadowPrices;


    /**
     * The array fields stay null until their setters run, and reading a size term or shadow price
     * before then throws NullPointerException.
     */
    public WorkerResidentialLocationChoiceDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
    }


    /**
     * Size terms are indexed by TAZ number, so alternative alt reads the term of TAZ alt.
     */
    public double getSizeTerm(int alt) {
        return sizeTerms[alt];
    }

    /**
     * The array reference is kept, not copied, so later changes by the caller are seen here. The
     * same holds for the other array setters.
     */
    public void setSizeTerms(double[] sizeTerms) {
        this.sizeTerms = sizeTerms;
    }

    /**
     * Shadow prices are indexed by TAZ number, like the size terms.
     */
    public double getShadowPrice(int alt) {
        return shadowPrices[alt];
    }

    public void setShadowPrices(double[] shadowPrices) {
        this.shadowPrices = shadowPrices;
    }


    public IndexValues getDmuIndexValues() {
        return dmuIndex;
    }

    /**
     * All four indices are set on every call, so no value from an earlier household or zone pair
     * carries over.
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
            dmuIndex.setDebugLabel("Debug worker residential location choice model UEC");
        }
    }


    /**
     * The numbers here must match the case labels in getValueForIndex one for one.
     */
    private void setupMethodIndexMap() {

        methodIndexMap = new HashMap<String, Integer>();

        methodIndexMap.put("getSizeTerm", 0);
        methodIndexMap.put("getShadowPrice", 1);

    }


    /**
     * arrayIndex is the alternative number, which is the TAZ number. Values outside the arrays
     * throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // This value never reaches the return, because every case assigns returnValue and the
        // default case throws.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getSizeTerm(arrayIndex);
                break;
            }

            case 1: {
                returnValue = getShadowPrice(arrayIndex);
                break;
            }

            // A number that has no case is logged and then thrown, so a UEC that names an unmapped
            // variable stops the run.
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
        // A name that is not in the map makes get return null, and unboxing that null throws
        // NullPointerException.
        return methodIndexMap.get(variableName);
    }

    @Override
    public int getAssignmentIndexValue(String variableName) {
        // With no assignment index, a UEC cannot write a value back into this object.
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
