/*
 * Declares one getter per choice model's DMU type; DmuFactory implements each by returning a new
 * object.
 */
package com.pb.tpau.universitymodel;

public interface DmuFactoryIf{

    public WorkerResidentialLocationChoiceDMU getWorkerResidentialLocationChoiceDMU();

    public AutoOwnershipDMU getAutoOwnershipDMU();

    public TourModeChoiceDMU getTourModeChoiceDMU();

    public TourDestinationChoiceDMU getTourDestinationChoiceDMU();

    public StopLocationChoiceDMU getStopLocationChoiceDMU();

    public TripModeChoiceDMU getTripModeChoiceDMU();

}
