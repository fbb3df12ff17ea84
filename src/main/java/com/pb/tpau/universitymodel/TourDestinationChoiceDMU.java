package com.pb.tpau.universitymodel;

import com.pb.common.calculator.IndexValues;
import com.pb.common.calculator.VariableTable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Supplies tour destination choice attributes to a UEC calculator through VariableTable. The
 * same object serves the sampling models, whose alternative a is TAZ a, and the full model,
 * whose alternative a is sample a. The caller sets the arrays that match: TAZ-indexed for
 * sampling, sample-indexed for the full model. The calculator resolves each name with
 * getIndexValue, then reads values with getValueForIndex. Writes through this interface are
 * not supported.
 */
public class TourDestinationChoiceDMU implements Serializable,VariableTable {

    /**
     * Transient fields are not restored on deserialization, and this class's field initializers do
     * not run then, so a deserialized object has a null logger.
     */
    protected transient Logger logger = Logger.getLogger("universityModel");

    /**
     * Keys are getter names and values are the case numbers in getValueForIndex. Both must be
     * changed together when a variable is added or renumbered.
     */
    private HashMap<String, Integer> methodIndexMap;

    /**
     * One IndexValues object lives as long as this DMU; setDmuIndexValues overwrites it in place
     * for each decision-maker.
     */
    private IndexValues dmuIndex;

    private int purpose;
    private int segment;
    private int universityTaz;
    private int familyHousehold;
    private int isFemale;
    private int personAge;
    private int universityWorker;

    /**
     * These stay null until their setters are called, and a getter that reads an unset array
     * throws NullPointerException.
     */
    protected double[][][] sizeTerms;
    protected float[][][] shadowPrice;
    protected double[] correctionFactors;
    protected double[] tourModeLogsums;
    protected int[] sampleTaz;
    protected int[] sampleDistricts;


    public TourDestinationChoiceDMU() {
        setupMethodIndexMap();
        dmuIndex = new IndexValues();
    }


    public int getPurpose() {
        return purpose;
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public int getSegment() {
        return segment;
    }

    public void setSegment(int segment) {
        this.segment = segment;
    }

    public int getUniversityTaz() {
        return universityTaz;
    }

    public void setUniversityTaz(int universityTaz) {
        this.universityTaz = universityTaz;
    }

    public int getFamilyHousehold() {
        return familyHousehold;
    }

    public void setFamilyHousehold(int familyHousehold) {
        this.familyHousehold = familyHousehold;
    }

    public int getIsFemale() {
        return isFemale;
    }

    public void setIsFemale(int isFemale) {
        this.isFemale = isFemale;
    }

    public int getPersonAge() {
        return personAge;
    }

    public void setPersonAge(int personAge) {
        this.personAge = personAge;
    }

    public int getUniversityWorker() {
        return universityWorker;
    }

    public void setUniversityWorker(int universityWorker) {
        this.universityWorker = universityWorker;
    }

    /**
     * Reads sizeTerms[purpose][segment][alt], so purpose and segment must be set before the
     * calculator asks for a size term. The TAZ size terms are held at the TAZ's internal element
     * number plus one, which is the TAZ number for zones numbered 1..N; the sample size terms
     * are held at the sample number.
     */
    public double getSizeTerm(int alt) {
        // Example: purpose 1, segment 0 and alt 5 read sizeTerms[1][0][5], which is TAZ 5 when
        // sampling or sample 5 in the full model.
        return sizeTerms[purpose][segment][alt];
    }

    /**
     * The array reference is kept, not copied, so later changes by the caller are seen here. The
     * same holds for the other array setters.
     */
    public void setSizeTerms(double[][][] sizeTerms) {
        this.sizeTerms = sizeTerms;
    }

    /**
     * Reads shadowPrice[purpose][segment][alt]: by TAZ number for the sampling models, by
     * sample number for the full model.
     */
    public float getShadowPrice(int alt) {
        return shadowPrice[purpose][segment][alt];
    }

    public void setShadowPrice(float[][][] shadowPrice) {
        this.shadowPrice = shadowPrice;
    }

    /**
     * Sampling correction factor of sample alt.
     */
    public double getCorrectionFactor(int alt) {
        // Indexed by sample number, as are the logsum, sample TAZ and sample district arrays
        // below; the caller supplies these for the full model.
        return correctionFactors[alt];
    }

    public void setCorrectionFactors(double[] correctionFactors) {
        this.correctionFactors = correctionFactors;
    }

    /**
     * Tour mode choice logsum to the TAZ of sample alt.
     */
    public double getTourModeLogsum(int alt) {
        return tourModeLogsums[alt];
    }

    public void setTourModeLogsums(double[] tourModeLogsums) {
        this.tourModeLogsums = tourModeLogsums;
    }

    /**
     * TAZ of sample alt.
     */
    public int getSampleTaz(int alt) {
        return sampleTaz[alt];
    }

    public void setSampleTaz(int[] sampleTaz) {
        this.sampleTaz = sampleTaz;
    }

    /**
     * District of the TAZ of sample alt.
     */
    public int getSampleDistrict(int alt) {
        return sampleDistricts[alt];
    }

    public void setSampleDistricts(int[] sampleDistricts) {
        this.sampleDistricts = sampleDistricts;
    }


    /**
     * Returns the live object, not a copy, so it always reflects the latest setDmuIndexValues
     * call.
     */
    public IndexValues getDmuIndexValues() {
        return dmuIndex;
    }

    /**
     * This class never sets the stop zone of the index values; only the household, zone, origin
     * and destination are set here.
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
            dmuIndex.setDebugLabel("Debug tour destination choice model UEC");
        }
    }


    /**
     * The numbers here must match the case labels in getValueForIndex one for one.
     */
    private void setupMethodIndexMap() {

        methodIndexMap = new HashMap<String, Integer>();

        methodIndexMap.put("getPurpose", 0);
        methodIndexMap.put("getSegment", 1);
        methodIndexMap.put("getUniversityTaz", 2);
        methodIndexMap.put("getFamilyHousehold", 3);
        methodIndexMap.put("getIsFemale", 4);
        methodIndexMap.put("getPersonAge", 5);
        methodIndexMap.put("getUniversityWorker", 6);
        methodIndexMap.put("getSizeTerm", 7);
        methodIndexMap.put("getShadowPrice", 8);
        methodIndexMap.put("getCorrectionFactor", 9);
        methodIndexMap.put("getTourModeLogsum", 10);
        methodIndexMap.put("getSampleTaz", 11);
        methodIndexMap.put("getSampleDistrict", 12);

    }


    /**
     * arrayIndex is used only for the per-alternative arrays (cases 7 to 12), as the alternative
     * number; the other cases ignore it. Values outside the arrays throw
     * ArrayIndexOutOfBoundsException. Integer and float values are widened to double.
     */
    @Override
    public double getValueForIndex(int variableIndex, int arrayIndex) {

        // The -1 is never returned: every known number assigns a value and any other number
        // throws.
        double returnValue = -1;
        switch (variableIndex) {

            case 0: {
                returnValue = getPurpose();
                break;
            }

            case 1: {
                returnValue = getSegment();
                break;
            }

            case 2: {
                returnValue = getUniversityTaz();
                break;
            }

            case 3: {
                returnValue = getFamilyHousehold();
                break;
            }

            case 4: {
                returnValue = getIsFemale();
                break;
            }

            case 5: {
                returnValue = getPersonAge();
                break;
            }

            case 6: {
                returnValue = getUniversityWorker();
                break;
            }

            case 7: {
                returnValue = getSizeTerm(arrayIndex);
                break;
            }

            case 8: {
                returnValue = getShadowPrice(arrayIndex);
                break;
            }

            case 9: {
                returnValue = getCorrectionFactor(arrayIndex);
                break;
            }

            case 10: {
                returnValue = getTourModeLogsum(arrayIndex);
                break;
            }

            case 11: {
                returnValue = getSampleTaz(arrayIndex);
                break;
            }

            case 12: {
                returnValue = getSampleDistrict(arrayIndex);
                break;
            }

            // Reached only for a number with no case, such as one added to methodIndexMap without
            // a matching case here.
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
        // Because this throws, a UEC for this DMU cannot assign to any variable.
        throw new UnsupportedOperationException();
    }


    // the following methods have not been implemented for this class

    @Override
    public double getValueForIndex(int variableIndex) {
        // Only the two-argument getValueForIndex can be used with this DMU.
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
