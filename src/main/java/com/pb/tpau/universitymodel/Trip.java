/*
 * Holds one leg of a university tour: origin and destination zones and purposes, time period,
 * mode, and flags for direction and tour-end position. A trip is filled in one of two ways. From a
 * tour with no internal stops, it becomes the single outbound or return leg. From an internal
 * stop, the neighbouring entries in the tour's outbound or inbound stop array supply the trip's
 * other end. A filled trip can be logged field by field through logHelper, or written as a
 * comma-separated record whose columns follow writeHeader. Neither initializer touches id,
 * tripMode or parkingLotTrip, so those must be set through their setters.
 */
package com.pb.tpau.universitymodel;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class Trip implements Serializable {

    private int id;
    private int originTaz;
    private int destinationTaz;
    private int tripMode;
    /**
     * Purposes are stored as bytes; the initializers use -1 for a trip end at the tour origin,
     * which has no activity purpose of its own.
     */
    private byte originPurpose;
    private byte destinationPurpose;
    /**
     * Copied from the tour's depart or arrive time or from a stop's period, narrowed to a byte.
     */
    private byte period;
    private boolean inbound;
    private boolean firstTrip;
    private boolean lastTrip;
    /**
     * True when the trip starts at the tour's primary destination, as on the return leg or the
     * first inbound leg into a stop.
     */
    private boolean originIsTourDestination;
    private boolean destinationIsTourDestination;
    private boolean parkingLotTrip;

    /**
     * Leaves every field at its default: zones and purposes are 0 and all flags false until an
     * initializer or the setters run.
     */
    public Trip() {
    }


    /**
     * this method passes information from the specified tour to the trip, either for the outbound portion if
     * "outbound" is true, or for the return portion if "outbound" is false.
     *
     * @param tour
     * @param outbound
     */
    public Trip(Tour tour, boolean outbound) {

        initializeFromTour(tour, outbound);

    }


    /**
     * this method passes information from the specified tour to the trip, either for the outbound portion if
     * "outbound" is true, or for the return portion if "outbound" is false.
     *
     * @param tour
     * @param outbound
     */
    public void initializeFromTour(Tour tour, boolean outbound) {

        // The outbound leg runs from tour origin to tour destination in the departure period and
        // is the first trip. The return leg swaps the zones, uses the arrival period and is the
        // last trip.
        if (outbound) {
            originTaz = tour.getOriginTaz();
            destinationTaz = tour.getDestinationTaz();
            originPurpose = -1;
            destinationPurpose = tour.getPurpose();
            period = tour.getDepartTime();
            inbound = false;
            firstTrip = true;
            lastTrip = false;
            originIsTourDestination = false;
            destinationIsTourDestination = true;
        } else {
            originTaz = tour.getDestinationTaz();
            destinationTaz = tour.getOriginTaz();
            originPurpose = tour.getPurpose();
            destinationPurpose = -1;
            period = tour.getArriveTime();
            inbound = true;
            firstTrip = false;
            lastTrip = true;
            originIsTourDestination = true;
            destinationIsTourDestination = false;
        }
    }


    public Trip(Tour tour, Stop stop,
                boolean toStop) {

        initializeFromStop(tour, stop, toStop);

    }


    /**
     * these are the trips that surround an internal tour stop.  The "toStop" argument tells whether the internal stop
     * is the tripDest (if "true") or the tripOrig (if "false").
     *
     * @param tour
     * @param stop
     * @param toStop
     */
    public void initializeFromStop(Tour tour, Stop stop,
                                   boolean toStop) {

        // The stop's direction picks which stop array its id indexes. getId() must be the stop's
        // position in that array, since neighbours are read at id - 1 and id + 1.
        inbound = stop.isInbound();
        destinationIsTourDestination = false;
        originIsTourDestination = false;
        firstTrip = false;
        lastTrip = false;
        // The stop fills one end of the trip, and the branches below fill the other end from a
        // neighbouring stop or from the tour, so all four zone and purpose fields are set on every
        // path.
        if (toStop) {
            destinationTaz = stop.getTaz();
            destinationPurpose = stop.getPurpose();
        } else {
            originTaz = stop.getTaz();
            originPurpose = stop.getPurpose();
        }
        Stop[] stops;
        if (!inbound)
            stops = tour.getOutboundStops();
        else
            stops = tour.getInboundStops();

        // Example with outbound stops [A, B]: the trip into B (id 1) starts at A and takes A's
        // period, while the trip into A (id 0) starts at the tour origin in the tour departure
        // period.
        if (!inbound && toStop) {
            if (stop.getId() == 0) {
                originTaz = tour.getOriginTaz();
                originPurpose = -1;
                period = tour.getDepartTime();
            } else {
                originTaz = stops[stop.getId() - 1].getTaz();
                originPurpose = stops[stop.getId() - 1].getPurpose();
                period = (byte) stops[stop.getId() - 1].getPeriod();
            }
        } else if (!inbound && !toStop) {
            // Leaving the last outbound stop leads on to the tour destination, so that end is
            // flagged as the tour destination and takes the tour purpose.
            if (stop.getId() == stops.length - 1) {
                destinationTaz = tour.getDestinationTaz();
                destinationPurpose = tour.getPurpose();
                destinationIsTourDestination = true;
            } else {
                destinationTaz = stops[stop.getId() + 1].getTaz();
                destinationPurpose = stops[stop.getId() + 1].getPurpose();

            }
            // Leaving stop k outbound uses this stop's own period, the period it departs in.
            this.period = (byte) stop.getPeriod();

        } else if (inbound && toStop) {
            // The first inbound stop is reached from the tour's primary destination, so the origin
            // carries the tour purpose and is flagged as the tour destination.
            if (stop.getId() == 0) {
                originTaz = tour.getDestinationTaz();
                originPurpose = tour.getPurpose();
                originIsTourDestination = true;

            } else {
                originTaz = stops[stop.getId() - 1].getTaz();
                originPurpose = stops[stop.getId() - 1].getPurpose();

            }
            // Inbound legs into stop k use the period of stop k; the leg on from it uses the next
            // stop's period, or the tour arrival after the last stop.
            period = (byte) stop.getPeriod();

        } else {
            // Leaving the last inbound stop returns to the tour origin, with purpose -1, in the
            // tour arrival period. With inbound stops [C, D], leaving C (id 0) goes to D in D's
            // period.
            if (stop.getId() == stops.length - 1) {
                destinationTaz = tour.getOriginTaz();
                destinationPurpose = -1;
                period = tour.getArriveTime();
            } else {
                destinationTaz = stops[stop.getId() + 1].getTaz();
                destinationPurpose = stops[stop.getId() + 1].getPurpose();
                period = (byte) stops[stop.getId() + 1].getPeriod();

            }
        }
        // These overrides mark the trips at the tour's two ends.
        if (toStop && !inbound && stop.getId() == 0) {
            // Only the leg from the tour origin into outbound stop 0 is the tour's first trip; its
            // period is set again to the tour departure time.
            firstTrip = true;
            lastTrip = false;
            period = tour.getDepartTime();
        }
        // Only the leg from the last inbound stop back to the tour origin is the tour's last trip,
        // in the tour arrival period.
        if (!toStop && inbound && stop.getId() == stops.length - 1) {
            firstTrip = false;
            lastTrip = true;
            period = tour.getArriveTime();
        }
    }

    public byte getPeriod() {
        return period;
    }

    public void setPeriod(byte period) {
        this.period = period;
    }

    public byte getOriginPurpose() {
        return originPurpose;
    }

    public void setOriginPurpose(byte purpose) {
        originPurpose = purpose;
    }

    public byte getDestinationPurpose() {
        return destinationPurpose;
    }

    public void setDestinationPurpose(byte purpose) {
        destinationPurpose = purpose;
    }

    public int getOriginTaz() {
        return originTaz;
    }

    public void setOriginTaz(int originTaz) {
        this.originTaz = originTaz;
    }

    public int getDestinationTaz() {
        return destinationTaz;
    }

    public void setDestinationTaz(int destinationTaz) {
        this.destinationTaz = destinationTaz;
    }

    public int getTripMode() {
        return tripMode;
    }

    public void setTripMode(int tripMode) {
        this.tripMode = tripMode;
    }

    public boolean isInbound() {
        return inbound;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInbound(boolean inbound) {
        this.inbound = inbound;
    }

    public boolean isFirstTrip() {
        return firstTrip;
    }

    public void setFirstTrip(boolean firstTrip) {
        this.firstTrip = firstTrip;
    }

    public boolean isLastTrip() {
        return lastTrip;
    }

    public void setLastTrip(boolean lastTrip) {
        this.lastTrip = lastTrip;
    }

    public boolean isOriginIsTourDestination() {
        return originIsTourDestination;
    }

    public void setOriginIsTourDestination(boolean originIsTourDestination) {
        this.originIsTourDestination = originIsTourDestination;
    }

    public boolean isDestinationIsTourDestination() {
        return destinationIsTourDestination;
    }

    public void setDestinationIsTourDestination(boolean destinationIsTourDestination) {
        this.destinationIsTourDestination = destinationIsTourDestination;
    }

    public boolean isParkingLotTrip() {
        return parkingLotTrip;
    }

    public void setParkingLotTrip(boolean parkingLotTrip) {
        this.parkingLotTrip = parkingLotTrip;
    }

    /**
     * Writes one log line per field, with booleans shown as 1 or 0; the labels carry trailing
     * spaces so the values line up.
     */
    public void logTripObject(Logger logger, int totalChars) {

        logHelper(logger, "tripOrigTaz:           ", originTaz, totalChars);
        logHelper(logger, "tripDestTaz:           ", destinationTaz, totalChars);
        logHelper(logger, "tripOrigPurpose:       ", originPurpose, totalChars);
        logHelper(logger, "tripDestPurpose:       ", destinationPurpose, totalChars);
        logHelper(logger, "tripMode:              ", tripMode, totalChars);
        logHelper(logger, "tripPeriod:            ", period, totalChars);
        logHelper(logger, "firstTrip:             ", firstTrip ? 1 : 0, totalChars);
        logHelper(logger, "lastTrip:              ", lastTrip ? 1 : 0, totalChars);
        logHelper(logger, "inbound:               ", inbound ? 1 : 0, totalChars);
        logHelper(logger, "originisTourDest:      ", originIsTourDestination ? 1 : 0, totalChars);
        logHelper(logger, "destinationIsTourDest: ", destinationIsTourDestination ? 1 : 0, totalChars);
        logHelper(logger, "parkingLotTrip:        ", parkingLotTrip ? 1 : 0, totalChars);
    }


    public static void logHelper(Logger logger, String label, int value, int totalChars) {

        // Example: a 23-character label with totalChars 100 gives labelChars 25 and remainingChars
        // 71. The format becomes five spaces, %23s, a space and %71d, a line of exactly 100
        // characters.
        int labelChars = label.length() + 2;
        int remainingChars = totalChars - labelChars - 4;
        // The doubled percent signs come out of this first format as literal percent signs, giving
        // a second format string with the computed widths filled in.
        String formatString = String.format("     %%%ds %%%dd", label.length(), remainingChars);
        String logString = String.format(formatString, label, value);
        logger.info(logString);

    }

    /**
     * Fields go out in the column order of writeHeader, led by the caller's household, person and
     * tour ids, then the trip id and expansion factor.
     */
    public void writeTrip(PrintWriter writer, int householdId, int personId, int tourId, int expansionFactor) {
        String record = new String(householdId + "," + personId + "," + tourId +
                       "," + id +
                     "," + expansionFactor +
                     "," + originTaz +
                     "," + destinationTaz +
                     "," + tripMode +
                     "," + originPurpose +
                     "," + destinationPurpose +
                     "," + period +
                     "," + (inbound ? 1 : 0) +
                     "," + (firstTrip ? 1 : 0) +
                     "," + (lastTrip ? 1 : 0) +
                     "," + (originIsTourDestination ? 1 : 0) +
                     "," + (destinationIsTourDestination ? 1 : 0) +
                     "," + (parkingLotTrip ? 1 : 0));

        // print adds no line terminator, so the caller must end each record itself.
        writer.print(record);

    }

    public static void writeHeader(PrintWriter writer) {

        String header = "hh_id,person_id,tour_id,trip_id,expansionFactor," +
                "originTaz," +
                "destinationTaz," +
                "tripMode," +
                "originPurpose," +
                "destinationPurpose," +
                "period," +
                "inbound," +
                "firstTrip," +
                "lastTrip," +
                "originIsTourDestination," +
                "destinationIsTourDestination, parkingLotTrip";

        // As in writeTrip, no line terminator follows the header.
        writer.print(header);
    }
}
