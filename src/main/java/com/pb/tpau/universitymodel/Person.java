/*
 * Holds one person's demographic, work and school attributes plus their tours, and renders them
 * two ways. writePerson emits one comma-separated record whose column order matches writeHeader.
 * logObject prints one right-aligned label and value line per field through logHelper. Only the
 * occupation, work status and student status setters check ranges, throwing for codes outside
 * their constants. Booleans come out as 1 or 0 in both the record and the log, and a null tours
 * array counts as zero tours.
 */
package com.pb.tpau.universitymodel;

import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class Person {

	/**
	 * Byte-sized, so ids run from -128 to 127; it is written as the person_id column of the output
	 * record.
	 */
	private byte id;
	private boolean female;
	private byte age;
	private byte occupation;
	private byte workStatus;
	private byte studentStatus;
	/**
	 * Stays null until setTours is called; writePerson and logObject both report zero tours in
	 * that case.
	 */
	private Tour[] tours;
	/**
	 * The PERSONTYPE constants list the codes 0 to 7; setPersonType stores whatever byte it
	 * receives, with no range check.
	 */
	private byte personType;
	private int workTaz;
	private int schoolTaz;
	/**
	 * Written to the record and the log as is; nothing in this class reads it otherwise.
	 */
	private int seed; 
	private boolean autoAvailable;
	private boolean parksFreeAtWork;
	private boolean majorUniversityStudent;
	private boolean majorUniversityWorker;

	public static final byte PERSONTYPE_MAXVALUE = 7;
	
	// Valid values for personType field.
	public static final byte PERSONTYPE_FULLTIMEWORKER = 0;
	public static final byte PERSONTYPE_PARTTIMEWORKER = 1;
	public static final byte PERSONTYPE_UNIVERSITYSTUDENT = 2;
	public static final byte PERSONTYPE_NONWORKINGADULT = 3;
	public static final byte PERSONTYPE_RETIREDADULT = 4;
	public static final byte PERSONTYPE_DRIVINGAGESTUDENT = 5;
	public static final byte PERSONTYPE_PREDRIVINGAGESTUDENT = 6;
	public static final byte PERSONTYPE_PRESCHOOLCHILD = 7;

	public static final byte WORKSTATUS_MAXVALUE = 2;
	
	// Valid values for workStatus field.
	public static final byte WORKSTATUS_NONWORKER = 0;
	public static final byte WORKSTATUS_FULLTIMEWORKER = 1;
	public static final byte WORKSTATUS_PARTTIMEWORKER = 2;

	public static final byte STUDENTSTATUS_MAXVALUE = 3;

	// Valid values for studentStatus field.
	public static final byte STUDENTSTATUS_NONSTUDENT = 0;
	
	public static final byte STUDENTSTATUS_PREKSTUDENT = 1;
	public static final byte STUDENTSTATUS_K12STUDENT = 2;
	public static final byte STUDENTSTATUS_COLLEGESTUDENT = 3;

	public static final byte OCCUPATION_MAXVALUE = 6;
	
	// Valid values for occupation field.
	public static final byte OCCUPATION_MANAGEBUSSCIARTS = 0;
	public static final byte OCCUPATION_WHITECOLLAR = 1;
	public static final byte OCCUPATION_BLUECOLLAR = 2;
	public static final byte OCCUPATION_SALESANDOFFICE = 3;
	public static final byte OCCUPATION_NATRESCONSMAIN = 4;
	public static final byte OCCUPATION_PRODTRANSMATMOVE = 5;
	public static final byte OCCUPATION_MILITARY = 6;
	
	public int getSeed() {
		return seed;
	}
	public void setSeed(int seed) {
		this.seed = seed;
	}
	
	public Person(byte id) {
		this.id = id;

	}

	public byte getOccupation() {
		return occupation;
	}

	/**
	 * Rejects codes outside 0 to OCCUPATION_MAXVALUE, such as 7 or -1, with a RuntimeException,
	 * leaving the previous occupation in place.
	 */
	public void setOccupation(byte occupation) {
		if (occupation < 0 || occupation > OCCUPATION_MAXVALUE)
			throw new RuntimeException("Error: Occupation " + occupation + " out of range 0-" + OCCUPATION_MAXVALUE);
		this.occupation = occupation;
	}

	public boolean isFemale() {
		return female;
	}

	public void setFemale(boolean female) {
		this.female = female;
	}

	public byte getAge() {
		return age;
	}

	public void setAge(byte age) {
		this.age = age;
	}

	public Tour[] getTours() {
		return tours;
	}

	public void setTours(Tour[] tours) {
		this.tours = tours;
	}

	public byte getWorkStatus() {
		return workStatus;
	}

	/**
	 * Same check as setOccupation, here against 0 to WORKSTATUS_MAXVALUE, so 3 throws.
	 */
	public void setWorkStatus(byte workStatus) {
		if (workStatus < 0 || workStatus > WORKSTATUS_MAXVALUE)
			throw new RuntimeException("Error: Work status " + workStatus + " out of range 0-" + WORKSTATUS_MAXVALUE);
		this.workStatus = workStatus;
	}

	public byte getStudentStatus() {
		return studentStatus;
	}

	/**
	 * Accepts 0 to STUDENTSTATUS_MAXVALUE; any other code throws and the field keeps its old
	 * value.
	 */
	public void setStudentStatus(byte studentStatus) {
		if (studentStatus < 0 || studentStatus > STUDENTSTATUS_MAXVALUE)
			throw new RuntimeException("Error: Student status " + studentStatus + " out of range 0-" + STUDENTSTATUS_MAXVALUE);
		this.studentStatus = studentStatus;
	}

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public byte getPersonType() {
		return personType;
	}

	public void setPersonType(byte personType) {
		this.personType = personType;

	}

	public int getWorkTaz() {
		return workTaz;
	}

	public void setWorkTaz(int workTaz) {
		this.workTaz = workTaz;
	}

	public int getSchoolTaz() {
		return schoolTaz;
	}

	public void setSchoolTaz(int schoolTaz) {
		this.schoolTaz = schoolTaz;
	}

	public boolean parksFreeAtWork() {
		return parksFreeAtWork;
	}

	public void setParksFreeAtWork(boolean parksFreeAtWork) {
		this.parksFreeAtWork = parksFreeAtWork;
	}

	public boolean isMajorUniversityStudent() {
		return majorUniversityStudent;
	}

	public void setMajorUniversityStudent(boolean majorUniversityStudent) {
		this.majorUniversityStudent = majorUniversityStudent;
	}

	public boolean isMajorUniversityWorker() {
		return majorUniversityWorker;
	}

	public void setMajorUniversityWorker(boolean majorUniversityWorker) {
		this.majorUniversityWorker = majorUniversityWorker;
	}

	public boolean isAutoAvailable() {
		return autoAvailable;
	}

	public void setAutoAvailable(boolean autoAvailable) {
		this.autoAvailable = autoAvailable;
	}

	/**
	 * Prints seventeen comma-separated values in writeHeader's column order, ending with the
	 * expansion factor the caller supplies. print adds no line separator, so the caller ends the
	 * line and may append more columns before doing so.
	 */
	public void writePerson (PrintWriter writer, int householdId, int expansionFactor) {
		
		String record = new String(householdId + "," + id + "," + (female?1:0) + "," + age + "," + occupation + "," + 
				workStatus + "," + studentStatus + "," + (majorUniversityStudent?1:0) + "," + (majorUniversityWorker?1:0) 
				+ "," + personType + "," + workTaz + "," + schoolTaz + "," + (autoAvailable?1:0) + ","
				+ (parksFreeAtWork?1:0) + "," + (tours!=null ? tours.length : 0) + "," + seed  + "," + expansionFactor);
		
		writer.print(record);
	}

	/**
	 * Names the same seventeen columns as writePerson, also without a line separator.
	 */
	public static void writeHeader(PrintWriter writer) {
		
		String header = "hh_id,person_id,female,age,occupation,workStatus,studentStatus,majorUniversityStudent,majorUniversityWorker,"
				+ "personType,workTaz,schoolTaz,autoAvailable, parksFreeAtWork,numberOfTours,seed,expansionFactor";
		writer.print(header);
		
	}
	
	/**
	 * Logs each field, with the tour count standing in for the tours themselves; totalChars sets
	 * the width of every line.
	 */
	public void logObject (Logger logger, int totalChars) {
		
		logHelper (logger, "Person ID:          ", id, totalChars);
		logHelper (logger, "Female:             ", (female ? 1 : 0), totalChars);
		logHelper (logger, "Age:                ", age, totalChars);
		logHelper (logger, "Occupation:         ", occupation, totalChars);
		logHelper (logger, "Work status:        ", workStatus, totalChars);
		logHelper (logger, "Student status:     ", studentStatus, totalChars);
		logHelper (logger, "University student: ", (majorUniversityStudent ? 1 : 0), totalChars);
		logHelper (logger, "University worker:  ", (majorUniversityWorker ? 1 : 0), totalChars);
		logHelper (logger, "Person type:        ", personType, totalChars);
		logHelper (logger, "Work TAZ:           ", workTaz, totalChars);
		logHelper (logger, "School TAZ:         ", schoolTaz, totalChars);
		logHelper (logger, "Auto available:     ", (autoAvailable ? 1 : 0), totalChars);
		logHelper (logger, "Parks free at work: ", (parksFreeAtWork ? 1 : 0), totalChars);
		logHelper (logger, "Number of tours:    ", (tours!=null ? tours.length : 0), totalChars);
		logHelper (logger, "Seed:               ", seed, totalChars);

	}




	/**
	 * Builds the format in two steps: the first String.format turns each %%%d into a literal
	 * width. For a 20-character label and totalChars 100, labelChars is 22, remainingChars is
	 * 100-22-4=74, and the format becomes "     %20s %74d". Five spaces, the label, one space and
	 * a 74-wide right-aligned number add up to 100 characters, matching totalChars.
	 */
	public static void logHelper(Logger logger, String label,  int value, int totalChars) {
		int labelChars = label.length() + 2;
		int remainingChars = totalChars - labelChars - 4;
		
		String formatString = String.format("     %%%ds %%%dd", label.length(), remainingChars);
		
		String logString = String.format(formatString, label, value);
		
		logger.info(logString);
	}	
	
}
