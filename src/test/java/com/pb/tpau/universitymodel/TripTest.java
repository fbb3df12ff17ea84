package com.pb.tpau.universitymodel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Trip construction around stops: the trips a tour gets as ModelRunner.runTripModels builds them,
 * and the legs out of a stop that StopLocationChoiceModel asks for.
 */
public class TripTest {

    /**
     * Purpose 1 is work. Home ends take purpose -1 in the assertions.
     */
    private static final byte WORK = 1;

    /**
     * The tour runs from TAZ 1 to 5, leaving in period 10 and arriving home in 30. Outbound stops
     * are in TAZs 2 and 3 at periods 12 and 14, inbound stops in TAZs 4 and 6 at 25 and 28.
     */
    private static Tour tour(int outboundStops, int inboundStops) {
        Tour tour = new Tour((byte) 1);
        tour.setPurpose(WORK);
        tour.setOriginTaz(1);
        tour.setDestinationTaz(5);
        tour.setDepartTime((byte) 10);
        tour.setArriveTime((byte) 30);
        if (outboundStops > 0)
            tour.setOutboundStops(stops(tour, outboundStops, false, new int[] {2, 3}, new int[] {12, 14}));
        if (inboundStops > 0)
            tour.setInboundStops(stops(tour, inboundStops, true, new int[] {4, 6}, new int[] {25, 28}));
        return tour;
    }

    private static Stop[] stops(Tour tour, int n, boolean inbound, int[] tazs, int[] periods) {
        Stop[] stops = new Stop[n];
        for (int i = 0; i < n; i++) {
            stops[i] = new Stop(tour, i, inbound);
            stops[i].setTaz(tazs[i]);
            // Outbound stops get purposes 0 and 1 and inbound stops 2 and 3, so each trip's
            // purposes show which stops it joins.
            stops[i].setPurpose((byte) (inbound ? 2 + i : i));
            stops[i].setPeriod(periods[i]);
        }
        return stops;
    }

    /** origin, destination, origin purpose, destination purpose, inbound, first, last, origin is tour destination, destination is tour destination */
    private static void assertTrip(String name, Trip trip, int origin, int destination, int originPurpose, int destinationPurpose,
                                   boolean inbound, boolean first, boolean last, boolean fromTourDestination, boolean toTourDestination) {
        assertEquals(name + " origin", origin, trip.getOriginTaz());
        assertEquals(name + " destination", destination, trip.getDestinationTaz());
        assertEquals(name + " origin purpose", originPurpose, trip.getOriginPurpose());
        assertEquals(name + " destination purpose", destinationPurpose, trip.getDestinationPurpose());
        assertEquals(name + " inbound", inbound, trip.isInbound());
        assertEquals(name + " first trip", first, trip.isFirstTrip());
        assertEquals(name + " last trip", last, trip.isLastTrip());
        assertEquals(name + " origin is tour destination", fromTourDestination, trip.isOriginIsTourDestination());
        assertEquals(name + " destination is tour destination", toTourDestination, trip.isDestinationIsTourDestination());
    }

    @Test
    public void tourWithoutStopsHasOneTripEachWay() {
        Tour tour = tour(0, 0);
        // true gives the trip out to the destination and false the trip back home.
        Trip out = new Trip(tour, true);
        Trip back = new Trip(tour, false);
        assertTrip("outbound", out, 1, 5, -1, WORK, false, true, false, false, true);
        assertTrip("return", back, 5, 1, WORK, -1, true, false, true, true, false);
        assertEquals(10, out.getPeriod());
        assertEquals(30, back.getPeriod());
    }

    @Test
    public void tripsAroundStopsChainFromHomeToDestinationAndBack() {
        Tour tour = tour(2, 2);
        Stop[] out = tour.getOutboundStops();
        Stop[] in = tour.getInboundStops();

        // the trips of ModelRunner.runTripModels: into each stop, then on from the last stop
        Trip homeToStop1 = new Trip(tour, out[0], true);
        Trip stop1ToStop2 = new Trip(tour, out[1], true);
        Trip stop2ToDestination = new Trip(tour, out[1], false);
        Trip destinationToStop1 = new Trip(tour, in[0], true);
        Trip stop1ToStop2Back = new Trip(tour, in[1], true);
        Trip stop2ToHome = new Trip(tour, in[1], false);

        assertTrip("home to outbound stop 1", homeToStop1, 1, 2, -1, 0, false, true, false, false, false);
        assertTrip("outbound stop 1 to 2", stop1ToStop2, 2, 3, 0, 1, false, false, false, false, false);
        assertTrip("outbound stop 2 to destination", stop2ToDestination, 3, 5, 1, WORK, false, false, false, false, true);
        assertTrip("destination to inbound stop 1", destinationToStop1, 5, 4, WORK, 2, true, false, false, true, false);
        assertTrip("inbound stop 1 to 2", stop1ToStop2Back, 4, 6, 2, 3, true, false, false, false, false);
        assertTrip("inbound stop 2 to home", stop2ToHome, 6, 1, 3, -1, true, false, true, false, false);

        // outbound trips take the period of the stop they leave (the tour departure from home),
        // inbound trips the period of the stop they go to (the tour arrival at home)
        assertEquals(10, homeToStop1.getPeriod());
        assertEquals(12, stop1ToStop2.getPeriod());
        assertEquals(14, stop2ToDestination.getPeriod());
        assertEquals(25, destinationToStop1.getPeriod());
        assertEquals(28, stop1ToStop2Back.getPeriod());
        assertEquals(30, stop2ToHome.getPeriod());

        // the legs on from a stop that is not the last one lead to the next stop
        Trip onFromOutbound1 = new Trip(tour, out[0], false);
        Trip onFromInbound1 = new Trip(tour, in[0], false);
        assertTrip("on from outbound stop 1", onFromOutbound1, 2, 3, 0, 1, false, false, false, false, false);
        assertEquals(12, onFromOutbound1.getPeriod());
        assertTrip("on from inbound stop 1", onFromInbound1, 4, 6, 2, 3, true, false, false, false, false);
        assertEquals(28, onFromInbound1.getPeriod());

        // StopLocationChoiceModel reuses one trip for every leg: the first and last trip flags
        // follow the leg, not the leg before it
        Trip reused = new Trip(tour, out[0], true);
        // The first trip flag set by the leg into outbound stop 1 must be cleared here.
        reused.initializeFromStop(tour, out[0], false);
        assertTrip("reused, on from outbound stop 1", reused, 2, 3, 0, 1, false, false, false, false, false);
        // This leg is the last trip home. The call after it must clear that flag again.
        reused.initializeFromStop(tour, in[1], false);
        reused.initializeFromStop(tour, in[1], true);
        assertTrip("reused, into inbound stop 2", reused, 4, 6, 2, 3, true, false, false, false, false);
    }
}
