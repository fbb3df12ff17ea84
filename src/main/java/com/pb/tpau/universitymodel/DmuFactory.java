/*
 * Implements DmuFactoryIf with no fields: each getter builds a new DMU with its no-argument
 * constructor, so no DMU object is shared between callers.
 */
package com.pb.tpau.universitymodel;

import java.io.Serializable;

/**
 * Creates the decision-making unit objects used by the choice models.
 */
public class DmuFactory implements DmuFactoryIf, Serializable {

    public DmuFactory() {

    }

    public WorkerResidentialLocationChoiceDMU getWorkerResidentialLocationChoiceDMU() {
        return new WorkerResidentialLocationChoiceDMU();
    }

    public AutoOwnershipDMU getAutoOwnershipDMU() {
        return new AutoOwnershipDMU();
    }

    public TourModeChoiceDMU getTourModeChoiceDMU(){
        return new TourModeChoiceDMU();
    }

    /**
     * DestinationChoiceSizeTerms builds its own TourDestinationChoiceDMU directly rather than
     * through this factory.
     */
    public TourDestinationChoiceDMU getTourDestinationChoiceDMU() {
        return new TourDestinationChoiceDMU();
    }

    public StopLocationChoiceDMU getStopLocationChoiceDMU(){
        return new StopLocationChoiceDMU();
    }

    public TripModeChoiceDMU getTripModeChoiceDMU(){
        return new TripModeChoiceDMU();
    }

}
