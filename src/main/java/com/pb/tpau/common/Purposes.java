/*
 * Turns a comma-separated list of purpose names, read from the property under a given label, into
 * zero-based numbers in list order. It keeps lookups in both directions plus an array of names by
 * number. The first purpose number is stored and returned unchanged; it does not offset the
 * numbering.
 */
package com.pb.tpau.common;

import java.util.HashMap;
import java.util.StringTokenizer;

public class Purposes {

    private HashMap<String,Integer> tourPurposeNameIndexMap = new HashMap<String,Integer>();
    private HashMap<Integer,String> tourPurposeIndexNameMap = new HashMap<Integer,String>();
    private String[] purposes;
    private HashMap<String,String> propertyMap;
    private int firstPurposeNumber;

    public Purposes(HashMap<String,String> propertyMap, String purposeLabel, int firstPurposeNumber) {
        this.propertyMap = propertyMap;
        this.firstPurposeNumber = firstPurposeNumber;
        readPurposes (purposeLabel);
    }

    private void readPurposes(String purposeLabel) {

        tourPurposeNameIndexMap = new HashMap<String,Integer>();
        tourPurposeIndexNameMap = new HashMap<Integer,String>();
        String purposeString = propertyMap.get(purposeLabel);

        // Duplicate names: for "a,b,a" the name map ends as {a=2, b=1} but the index map holds 0,
        // 1 and 2, so the count is 2 and the array is {a, b}.
        StringTokenizer st = new StringTokenizer(purposeString, ",");
        int purposeNumber=0;
        while (st.hasMoreTokens()) {
            String purpose = st.nextToken();
            tourPurposeNameIndexMap.put(purpose, purposeNumber);
            tourPurposeIndexNameMap.put(purposeNumber, purpose);
            purposeNumber++;
        }

        purposes = new String[getNumberOfPurposes()];
        for (int i=0; i<getNumberOfPurposes(); i++) {
            String purp = getPurpose(i);
            purposes[i] = purp;
        }

        
    }

    public int getNumberOfPurposes () {
        return tourPurposeNameIndexMap.size();
    }

    public String getPurpose(int purposeNumber) {
        return tourPurposeIndexNameMap.get(purposeNumber);
    }

    /**
     * Unboxes the result, so an unknown name throws NullPointerException; getIndex returns null
     * instead.
     */
    public int getPurposeNumber(String purpose) {
        return tourPurposeNameIndexMap.get(purpose);
    }


    public int getFirstPurposeNumber() {
        return firstPurposeNumber;
    }
    

    public Integer getIndex(String purpose){
        return tourPurposeNameIndexMap.get(purpose);
    }
    
    public String[] getPurposeArray() {
        return purposes;
    }

}
