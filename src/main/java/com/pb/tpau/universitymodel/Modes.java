/*
 * Holds mode settings read from three property arrays: an occupancy for each mode, the
 * single-occupant (SOV) mode numbers and the shared-ride (HOV) mode numbers. Parking demand
 * counting uses these to keep only SOV and HOV tours and to divide persons by occupancy.
 */
package com.pb.tpau.universitymodel;

import com.pb.common.util.PropertyMap;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class Modes {

    private transient Logger logger = Logger.getLogger( "universityModel" );

    private static final String PROPERTIES_MODE_OCCUPANCY = "UniversityModel.ModeOccupancies";
    private static final String PROPERTIES_SOV_MODES = "UniversityModel.SOVModes";
    private static final String PROPERTIES_HOV_MODES = "UniversityModel.HOVModes";

    private float[] modeOccupancy;
    private int[] SOVModes;
    private int[] HOVModes;

    private HashMap<String, String> propertyMap;


    public Modes( HashMap<String, String> propertyMap ) {
        this.propertyMap = propertyMap;

        modeOccupancy = PropertyMap.getFloatArrayFromPropertyMap( propertyMap, PROPERTIES_MODE_OCCUPANCY );
        SOVModes = PropertyMap.getIntegerArrayFromPropertyMap( propertyMap, PROPERTIES_SOV_MODES );
        HOVModes = PropertyMap.getIntegerArrayFromPropertyMap( propertyMap, PROPERTIES_HOV_MODES );
    }


    public float getOccupancy( int mode ) {
        // Modes are numbered from 1, so mode 3 reads entry 2; 0 or a number beyond the list
        // throws.
        return modeOccupancy[mode-1];
    }


    public boolean getModeIsSOV( int mode ) {
        for ( int m : SOVModes )
            if ( m == mode )
                return true;

        return false;
    }


    public boolean getModeIsHOV( int mode ) {
        for ( int m : HOVModes )
            if ( m == mode )
                return true;

        return false;
    }


    /**
     * A mode counts if it appears in either list; the SOV list is scanned first.
     */
    public boolean getModeIsSOVOrHOV( int mode ) {
        if ( getModeIsSOV( mode ) )
            return true;

        return getModeIsHOV( mode );
    }
}
