package com.pb.tpau.common;

/**
 * Holds an origin and destination zone pair; both default to 0 until they are set.
 */
public class Location {

    int originTaz;
    int destinationTaz;

    /**
     * @return Returns the originTaz.
     */
    public int getOriginTaz() {
        return originTaz;
    }

    /**
     * @param originTaz The originTaz to set.
     */
    public void setOriginTaz(int originTaz) {
        this.originTaz = originTaz;
    }

    /**
     * @return Returns the destinationTaz.
     */
    public int getDestinationTaz() {
        return destinationTaz;
    }

    /**
     * @param destinationTaz The destinationTaz to set.
     */
    public void setDestinationTaz(int destinationTaz) {
        this.destinationTaz = destinationTaz;
    }

    /**
     * Has an empty body, so calling it does nothing.
     */
    public void log() {

    }

}
