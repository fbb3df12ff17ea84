/*
 * Holds one household's attributes, using -99 and -9998 to mark unset values, plus a persons array
 * that setSize allocates or setPersons replaces. writeHeader and writeHousehold produce matching
 * comma-separated text: eleven column names and eleven values in the same order. Neither method
 * ends the line, so the caller must add line breaks. logObject passes each attribute to logHelper,
 * which right-aligns the values at a column width set by the caller.
 */
package com.pb.tpau.universitymodel;

import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class Household 
{
    private int id;
    private byte autos = -99; // Set to not available
    private byte workers = -99; // Set to not available
    private int income = -9998; // Set to not available
    private byte adults = -99; // Set to not available
    private boolean family = true; // Default is family.
    private int taz = 0; // Set to not available.
    /**
     * Unlike the other fields, this has no not-available value; left unset it is 0, which is the
     * BUILDINGTYPE_SINGLEFAMILY code.
     */
    private byte buildingType;
    private boolean debugChoiceModels;
    private int seed;
    private int expansionFactor;
    
    public int getSeed() {
		return seed;
	}

	public void setSeed(int seed) {
		this.seed = seed;
	}

	/**
	 * Equals the largest code, BUILDINGTYPE_GQ, so valid codes run from 0 to 4.
	 */
	public static final byte BUILDINGTYPE_MAXVALUE   = 4;
    public static final byte BUILDINGTYPE_SINGLEFAMILY   = 0;
    public static final byte BUILDINGTYPE_TOWNHOUSE      = 1;
    public static final byte BUILDINGTYPE_APARTMENT = 2;
    public static final byte BUILDINGTYPE_MOBILEHOME      = 3;
    public static final byte BUILDINGTYPE_GQ    = 4; 
    
    
    
    Person[] persons;

    public Household(int id) {
        this.id = id;
    }

    public byte getAutos() {
        return autos;
    }

    public void setAutos(byte autos) {
        this.autos = autos;
    }

    public byte getWorkers() {
        return workers;
    }

    public void setWorkers(byte workers) {
        this.workers = workers;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public byte getAdults() {
        return adults;
    }

    public void setAdults(byte adults) {
        this.adults = adults;
    }

    public Person[] getPersons() {
        return persons;
    }

    public void setPersons(Person[] persons) {
        this.persons = persons;
    }

    /**
     * Throws away any existing persons and allocates an array of null slots; a negative size
     * throws NegativeArraySizeException.
     */
    public void setSize( int size ) {

        this.persons = new Person[size];
        
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTaz() {
        return taz;
    }

    public void setTaz(int taz) {
        this.taz = taz;
    }

	public byte getBuildingType() {
		return buildingType;
	}

	public void setBuildingType(byte buildingType) {
		this.buildingType = buildingType;
	}

	public boolean getDebugChoiceModels() {
		return debugChoiceModels;
	}

	public void setDebugChoiceModels(boolean debugChoiceModels) {
		this.debugChoiceModels = debugChoiceModels;
	}
	
	public int getExpansionFactor() {
		return expansionFactor;
	}

	public void setExpansionFactor(int expansionFactor) {
		this.expansionFactor = expansionFactor;
	}

    /*
     * @return the family
     */
    public boolean isFamily() {
        return family;
    }

    /*
     * @param family the family to set
     */
    public void setFamily(boolean family) {
        this.family = family;
    }  
    
    public void writeHousehold(PrintWriter outStream) { 

		// Booleans are written as 1 or 0. The order of values must stay in step with writeHeader,
		// or the columns will be mislabelled.
		String hhString = new String(id + "," + autos + "," + workers + "," + income + "," + adults + "," 
				+ (family ? 1 : 0) + "," + taz + "," + buildingType + "," + (debugChoiceModels ? 1 : 0) + "," +seed + ","+ expansionFactor);
		outStream.print(hhString);
	}
	
	public static void writeHeader(PrintWriter outStream) { 
		String header = "hh_id,autos,workers,income,adults,family,taz,buildingType,debugChoiceModels,seed,expansionFactor";
		outStream.print(header);
	}
	
	public void logObject(Logger logger, int totalPad) {
		logHelper(logger, "Household ID: ", id, totalPad);
		logHelper(logger, "Household autos: ", autos, totalPad);
		logHelper(logger, "Household workers: ", workers, totalPad);;
		logHelper(logger, "Household income: ", income, totalPad);
		logHelper(logger, "Household adults: ", adults, totalPad);
		// The int parameter of logHelper takes the byte fields widened, and takes the boolean as 1
		// or 0.
		logHelper(logger, "Household family: ", family ? 1 : 0, totalPad);
		logHelper(logger, "Household TAZ: ", taz, totalPad);
		logHelper(logger, "Household building type: ", buildingType, totalPad);
		logHelper(logger, "Household seed: ", seed, totalPad);
		logHelper(logger, "Household expansion factor: ", expansionFactor, totalPad);
	}
	
	public static void logHelper(Logger logger, String header, int dataItem, int totalPad) {
		// For example, with header "Household ID: " (14 characters) and totalPad 30, thisPad is 20
		// and padDiff is 10. The format becomes "     %14s %10d", so an id of 7 is right-aligned
		// in ten characters.
		int thisPad = 4+2+header.length();
		int padDiff = totalPad - thisPad;
		// Each "%%" becomes a literal percent sign, so the widths are built into a second format
		// string. A padDiff of 0 yields "%0d", which Formatter rejects. A negative padDiff reads
		// as the left-justify flag, so totalPad should exceed thisPad.
		String formatString  = String.format("     %%%ds %%%dd", header.length(), padDiff);
		String s = String.format(formatString, header, dataItem);
		logger.info( s);

	}
}
