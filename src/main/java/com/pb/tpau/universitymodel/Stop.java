/*
 * Represents one stop on either the outbound or inbound half of a tour, keeping a reference to its
 * parent tour, a time period, zone, purpose code and random seed. writeStop adds five comma-led
 * columns to a record, and writeNullStop pads an unused slot with zeros. writeHeader names four
 * outbound and four inbound slots of five columns each.
 */
package com.pb.tpau.universitymodel;

import com.pb.tpau.common.Purposes;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class Stop implements Serializable {


	private int id;
	private int period;
	private boolean inbound;
	private int taz;
	private byte purpose;
	private int seed; 
	
	/**
	 * Package-visible back reference; getParentTour and getTour both return it.
	 */
	Tour parentTour;
	
	public int getSeed() {
		return seed;
	}
	public void setSeed(int seed) {
		this.seed = seed;
	}
	/**
	 * Id, direction and parent are set here; period, zone, purpose and seed stay 0 until their
	 * setters run.
	 */
	public Stop (Tour parentTour, int id, boolean inbound) {
		this.parentTour = parentTour;
		this.id = id;
		this.inbound = inbound;
	}
	/**
	 * @return the taz
	 */
	public int getTaz() {
		return taz;
	}
	/**
	 * @param taz the taz to set
	 */
	public void setTaz(int taz) {
		this.taz = taz;
	}
	
	public void setPeriod (int period) {
		this.period = period;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public boolean isInbound() {
		return inbound;
	}
	public void setInbound(boolean inbound) {
		this.inbound = inbound;
		
	}
	public Tour getParentTour() {
		return parentTour;
	}
	public void setParentTour(Tour parentTour) {
		this.parentTour = parentTour;
	}
	public void setPurpose (byte stopPurposeIndex) {
		this.purpose = stopPurposeIndex;
	}
	
	public byte getPurpose() {
		
		return purpose;
	}

	public int getPeriod() {
		return period;
	}

	public Tour getTour() {
		return parentTour;
	}
	
	/**
	 * The purpose code is logged as the name that purposes maps it to, using the String overload
	 * of logHelper. A line of totalChars dashes and two blank lines close the block.
	 */
	public void logObject (Logger logger, int totalChars, Purposes purposes) {
		
		String separater = "";
		for (int i=0; i < totalChars; i++)
			separater += "-";
		
		logHelper (logger, "stopId: ", id, totalChars);
		logHelper (logger, "taz: ", taz, totalChars);
		logHelper (logger, "purpose: ", purposes.getPurpose(purpose), totalChars);
		logHelper (logger, "direction: ", (inbound ? "inbound" : "outbound"), totalChars);
		logHelper (logger, "period: ", period, totalChars);
		logHelper (logger, "seed: ", seed, totalChars);
		logger.info (separater);
		logger.info ("");	
		logger.info ("");
	}
	
	public static void logHelper (Logger logger, String label, int value, int totalChars) {
		int labelChars = label.length() + 2;
		int remainingChars = totalChars - labelChars - 4;
		
		String formatString = String.format("     %%%ds %%%dd", label.length(), remainingChars);
		
		String logString = String.format(formatString, label, value);
		
		logger.info(logString);
	}	

	/**
	 * Same width arithmetic as the int version, with %s so the text is right-aligned in the
	 * remaining width.
	 */
	public static void logHelper (Logger logger, String label, String value, int totalChars) {
		
		int labelChars = label.length() + 2;
		int remainingChars = totalChars - labelChars - 4;
		
		String formatString = String.format("     %%%ds %%%ds", label.length(), remainingChars);
		
		String logString = String.format(formatString, label, value);
		
		logger.info(logString);
	}	
	
	/**
	 * Each field is preceded by a comma, so the record can follow earlier columns directly;
	 * inbound is written as 1 or 0.
	 */
	public void writeStop (PrintWriter writer) {
		
		String record = new String("," + (inbound?1:0) + "," + period + "," + taz + "," + purpose + "," + seed);
		writer.print(record);
	}	
	
	public static void writeNullStop (PrintWriter writer) {
		
		String record = new String(",0,0,0,0,0");
		writer.print(record);
	}
	
	/**
	 * Produces 40 comma-led names: stops 1 to 4 outbound, then 1 to 4 inbound, each with five
	 * fields in writeStop's order.
	 */
	public static void writeHeader (PrintWriter writer) {

		String header = "";

		for (int i=1; i <=4; i++) {
			header += ",outstop_" + i + "_inbound,outstop_" + i + "_period,outstop_" + i + "_taz,outstop_" + i + "_purpose,outstop_" + i + "_seed";
		}

		for (int i=1; i <=4; i++) {
			header += ",instop_" + i + "_inbound,instop_" + i + "_period,instop_" + i + "_taz,instop_" + i + "_purpose,instop_" + i + "_seed";
		}

		writer.print(header);
	}
}
