/*
 * Holds one tour's data: id, purpose, depart and arrive periods, origin, destination and parking
 * zones, mode, a seed, and its outbound and inbound stops and trips. Beyond its getters and
 * setters it does two jobs. It logs fields as right-aligned label/value lines through the static
 * logHelper overloads. It also writes a CSV record whose first 16 fields match writeHeader,
 * followed by four stop slots per direction written through Stop.
 */
package com.pb.tpau.universitymodel;

import com.pb.tpau.common.Purposes;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class Tour implements Serializable {

	private byte          id;
	private byte          purpose;
	private Stop          []outboundStops;
	private Stop          []inboundStops;
	private Trip          []trips;
	private byte          departTime;
	private byte          arriveTime;
	private int           originTaz;
	private int           destinationTaz;
	private byte          tourMode;
	/**
	 * Written out with the record. The stop models seed their draws from the stop's own seed and
	 * the tour id, not from this value.
	 */
	private int           seed;
	private int           parkingTaz;
	private byte          parkingSpaceType;

	public int getSeed() {
		return seed;
	}

	public void setSeed(int seed) {
		this.seed = seed;
	}

	public Tour(byte id) {
		this.id = id;
	}

	public byte getId() {
		return id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public byte getPurpose() {
		return purpose;
	}
	
	public Stop[] getOutboundStops() {
		return outboundStops;
	}

	public void setOutboundStops(Stop[] outboundStops) {
		this.outboundStops = outboundStops;
	}

	public Stop[] getInboundStops() {
		return inboundStops;
	}

	public void setInboundStops(Stop[] inboundStops) {
		this.inboundStops = inboundStops;
	}

	public void setPurpose(byte purpose) {
		this.purpose = purpose;
	}

	public byte getDepartTime() {
		return departTime;
	}

	public void setDepartTime(byte departTime) {
		this.departTime = departTime;
	}

	public Trip[] getTrips() {
		return trips;
	}

	public void setTrips(Trip[] trips) {
		this.trips = trips;
	}

	public int getOriginTaz() {
		return originTaz;
	}

	public void setOriginTaz(int originTaz) {
		this.originTaz = originTaz;
	}

	public byte getTourMode() {
		return tourMode;
	}

	public void setTourMode(byte mode) {
		tourMode = mode;
	}

	/**
	 * A tour without a stop array counts as having zero stops; the stop models test this before
	 * reading the arrays.
	 */
	public int getNumberOutboundStops() {
		if (outboundStops==null) return 0;
		return outboundStops.length;
	}
	
	public int getNumberInboundStops() {
		if (inboundStops==null) return 0;
		return inboundStops.length;
	}

	public int getDestinationTaz() {
		return destinationTaz;
	}

	public void setDestinationTaz(int destinationTaz) {
		this.destinationTaz = destinationTaz;
	}

	public void setArriveTime(byte arriveTime) {
		this.arriveTime = arriveTime;
	}

	public byte getArriveTime() {
		return arriveTime;
	}

	public int getParkingTaz() {
		return parkingTaz;
	}

	public void setParkingTaz(int parkingTaz) {
		this.parkingTaz = parkingTaz;
	}

	public byte getParkingSpaceType() {
		return parkingSpaceType;
	}

	public void setParkingSpaceType(byte parkingSpaceType) {
		this.parkingSpaceType = parkingSpaceType;
	}

	/**
	 * Purpose is logged by name through purposes; the other values are logged as numbers.
	 */
	public void logObject(Logger logger, int totalChars, Purposes purposes) {
		logHelper(logger, "tourId: ", id, totalChars);
		logHelper(logger, "tourPurpose: ",purposes.getPurpose(purpose),totalChars);
		logHelper(logger, "tourOrigTaz: ",originTaz,totalChars);
		logHelper(logger, "tourDestTaz: ",destinationTaz,totalChars);
		logHelper(logger, "tourParkingTaz: ",parkingTaz,totalChars);
		logHelper(logger, "tourParkingSpaceType: ",parkingSpaceType,totalChars);
		logHelper(logger, "tourDepartPeriod: ",departTime,totalChars);
		logHelper(logger, "tourArrivePeriod: ",arriveTime,totalChars);
		logHelper(logger, "tourMode: ",tourMode,totalChars);
		logHelper(logger, "tourNumberOutboundStops ",getNumberOutboundStops(),totalChars);
		logHelper(logger, "tourNumberInboundStops ",getNumberInboundStops(),totalChars);

	}

	/**
	 * Right-aligns the label in its own width and the value in what remains of totalChars. For a
	 * positive value width, totalChars must exceed the label length plus 6.
	 */
	public static void logHelper(Logger logger, String label, int value, int totalChars) {
		int labelChars = label.length()+2;
		int remainingChars = totalChars-labelChars-4;
		// For "tourId: " (8 characters) and totalChars 50, the remaining width is 50-10-4 = 36,
		// giving "     %8s %36d".
		String formatString = String.format("     %%%ds %%%dd",label.length(),remainingChars);
		String logString = String.format(formatString,label,value);
		logger.info(logString);
	}

	/**
	 * Same layout as the int overload, with the value formatted as a string.
	 */
	public static void logHelper(Logger logger, String label, String value, int totalChars) {
		int labelChars = label.length()+2;
		int remainingChars = totalChars-labelChars-4;
		String formatString = String.format("     %%%ds %%%ds",label.length(),remainingChars);
		String logString = String.format(formatString,label,value);
		logger.info(logString);
	}

	public void writeTour(Logger logger, PrintWriter writer, int householdId, int personId, int expansionFactor) {
		// Missing stop or trip arrays are written as a count of 0.
		String record = new String(householdId+","+personId+","+id+","+purpose+","+departTime+","+arriveTime+","+originTaz+","+destinationTaz+","+parkingTaz+","+parkingSpaceType+","+tourMode+","+seed+","+expansionFactor+","+(outboundStops==null?0:outboundStops.length)+","+(inboundStops==null?0:inboundStops.length)+","+(trips==null ? 0 : trips.length));
		writer.print(record);
		// Each direction is padded with null stops up to four slots; a leg with more than four
		// stops writes all of them and pads none.
		if (outboundStops==null) for (int i=0;i<4;i++) Stop.writeNullStop(writer);
		else {
			for (Stop stop : outboundStops) stop.writeStop(writer);
			for (int i=outboundStops.length;i<4;i++) Stop.writeNullStop(writer);
		}
		if (inboundStops==null) for (int i=0;i<4;i++) Stop.writeNullStop(writer);
		else {
			for (Stop stop : inboundStops) stop.writeStop(writer);
			for (int i=inboundStops.length;i<4;i++) Stop.writeNullStop(writer);
		}		
	}
	
	/**
	 * Stop.writeHeader appends the column names for the stop slots after the tour columns.
	 */
	public static void writeHeader(PrintWriter writer) {
		String header = "hh_id,person_id,tour_id,purpose,departTime,arriveTime,originTaz,destinationTaz,parkingTaz,parkingSpaceType,tourMode,seed,expansionFactor,numberOutboundStops,numberInboundStops,numberTrips";
		writer.print(header);
		Stop.writeHeader(writer);
	}
}
