package com.pb.tpau.universitymodel;

/**
 * One parking lot: the spaces of one space type in one TAZ, with a shadow price and the spaces
 * still free for each period. Periods are numbered from 1.
 */
public class ParkingLot {

    private int taz;
    private byte spaceType;
    private float spaces;
    private float[] shadowPrices;
    private float[] availableSpaces;

    /**
     * periods is the number of periods; every period starts with all the lot's spaces free.
     */
    ParkingLot(int taz, byte spaceType, float spaces, int periods) {
        this.taz = taz;
        this.spaceType = spaceType;
        this.spaces = spaces;
        shadowPrices = new float[periods];
        availableSpaces = new float[periods];
        resetAvailableSpaces();
    }

    public int getTaz() {
        return taz;
    }

    byte getSpaceType() {
        return spaceType;
    }

    float getSpaces() {
        return spaces;
    }

    public float getShadowPrice(int period) {
        // Period 1 is slot 0; period 0 or a period above the count throws
        // ArrayIndexOutOfBoundsException.
        return shadowPrices[period-1];
    }

    void setShadowPrice(int period, float price) {
        shadowPrices[period-1] = price;
    }

    float getAvailableSpaces(int period) {
        return availableSpaces[period-1];
    }

    /**
     * Takes vehicles from the free spaces of the period; the free spaces may go below 0.
     */
    void takeSpaces(int period, float vehicles) {
        availableSpaces[period-1] -= vehicles;
    }

    void resetAvailableSpaces() {
        // Restores the full spaces in every period; shadow prices are left as they are.
        for (int i=0; i < availableSpaces.length; i++)
            availableSpaces[i] = spaces;
    }
}
