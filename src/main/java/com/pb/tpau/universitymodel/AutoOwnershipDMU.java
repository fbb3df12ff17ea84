/*
 * Holds one person's and household's income, auto dependency, age, group quarters, family
 * household and university worker values and serves them to the auto ownership UEC by number. The
 * caller sets the attributes and the index values before each evaluation. The calculator then maps
 * each variable name to a number through methodIndexMap and reads the value by that number through
 * the switch in getValueForIndex, so the map and the switch must use the same numbers.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies auto availability attributes of a person and household to the auto ownership UEC
 * through VariableTable. The calculator resolves each name with getIndexValue, then reads
 * values with getValueForIndex. Writes through this interface are not supported.
 */
public class AutoOwnershipDMU implements Serializable,VariableTable {

    protected transient Logger logger = Logger.getLogger("universityModel");

    /**
     * Maps each getter name the UEC may use to the number that getValueForIndex switches on; the
     * constructor fills it once.
     */
    private HashMap<String, Integer> methodIndexMap;

    /**
     * One IndexValues object owned by this DMU and reused for every decision-maker;
     * getDmuIndexValues returns this same object.
     */
    private IndexValues dmuIndex;

    /**
     * Attributes are stored exactly as given; no setter checks a range, so the UEC sees whatever
     * the caller set.
     */
    private int income;
    private float autoDependency;
    private int age;
    private int groupQuartersHousehold;
    private int familyHousehold;
    private int universityWorker;


    public AutoOwnershipDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
    }


    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public float getAutoDependency() {
        return autoDependency;
    }

    public void setAutoDependency(float autoDependency) {
        this.autoDependency = autoDependency;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGroupQuartersHousehold() {
        return groupQuartersHousehold;
    }

    public void setGroupQuartersHousehold(int groupQuartersHousehold) {
        this.groupQuartersHousehold = groupQuartersHousehold;
    }

    public int getFamilyHousehold() {
        return familyHousehold;
    }

    public void setFamilyHousehold(int familyHousehold) {
        this.familyHousehold = familyHousehold;
    }

    public int getUniversityWorker() {
        return universityWorker;
    }

    public void setUniversityWorker(int universityWorker) {
        this.universityWorker = universityWorker;
    }


    public IndexValues getDmuIndexValues() {
        return dmuIndex;
    }

    /**
     * Each call overwrites all four indexes of the previous decision-maker, so the indexes stay
     * stale unless it is called for each decision-maker before evaluation.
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
            dmuIndex.setDebugLabel("Debug auto ownership model UEC");
        }
    }


    private void setupMethodIndexMap() {

        methodIndexMap = new HashMap<String, Integer>();

        // These numbers must match the case labels in getValueForIndex: getAge maps to 2 and case
        // 2 returns getAge(). Renumbering one without the other makes the UEC read the wrong
        // attribute.
        methodIndexMap.put("getIncome", 0);
        methodIndexMap.put("getAutoDependency", 1);
        methodIndexMap.put("getAge", 2);
        methodIndexMap.put("getGroupQuartersHousehold", 3);
        methodIndexMap.put("getFamilyHousehold", 4);
        methodIndexMap.put("getUniversityWorker", 5);

    }


    /**
     * arrayIndex is not used; every value here is one per decision-maker. Integer and float
     * values are widened to double.
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // The -1 is never returned, because each case assigns a value and the default throws.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getIncome();
                break;
            }

            case 1: {
                // The only non-integer attribute; a float such as 0.75f reaches the UEC as the
                // double 0.75.
                returnValue = getAutoDependency();
                break;
            }

            case 2: {
                returnValue = getAge();
                break;
            }

            case 3: {
                returnValue = getGroupQuartersHousehold();
                break;
            }

            case 4: {
                returnValue = getFamilyHousehold();
                break;
            }

            case 5: {
                returnValue = getUniversityWorker();
                break;
            }

            // An index outside 0 to 5 is logged and then thrown, so a mismatch between map and
            // switch fails at the first read instead of yielding a value.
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
        // An unknown name makes get return null, and unboxing that null to int throws a
        // NullPointerException.
        return methodIndexMap.get(variableName);
    }

    @Override
    public int getAssignmentIndexValue(String variableName) {
        // Throws because no variable of this DMU can be assigned by the UEC.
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
