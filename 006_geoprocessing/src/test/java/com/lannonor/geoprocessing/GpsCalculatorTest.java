/*
 * Drives GpsCalculator by calling its handlers directly and collects the events it publishes, in
 * order. routes() sets stops A and B, as a start-up load when initial is true or a cloud update
 * when false, and drops any stop-change event published while loading them.
 * lastStopReachedSecondsAgo() backdates the private time that the skip rule reads.
 */
package com.lannonor.geoprocessing;

import static org.assertj.core.api.Assertions.assertThat;

import com.lannonor.events.CurrentNextStopEvent;
import com.lannonor.events.CurrentStopChangedEvent;
import com.lannonor.events.EdgeConfigurationReadyEvent;
import com.lannonor.events.GpsDataReceivedEvent;
import com.lannonor.events.OmittedStopEvent;
import com.lannonor.events.Route;
import com.lannonor.events.RouteConfigurationUpdatedEvent;
import com.lannonor.events.StopOmitPossible;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class GpsCalculatorTest {
    /** Stop A, and stop B about 556 m north of it. */
    private static final double A = 50.060, B = 50.065;
    /**
     * Metres per degree of latitude on a sphere of the mean Earth radius, 6371 km × π / 180; 300 m
     * south is 300 / 111195 ≈ 0.0027 degrees.
     */
    private static final double METRES_PER_DEGREE = 111195;

    private final List<Object> events = new ArrayList<>();
    private final GpsCalculator calculator = new GpsCalculator(events::add);

    @Test
    void framesAreSkippedUntilTheStopIsKnownAndWithoutFixOrWithHdopOverFive() {
        routes(true);
        // This frame is ignored because the saved stop is not known until
        // onEdgeConfigurationReady.
        frame(A, 1, 0.9);
        calculator.onEdgeConfigurationReady(new EdgeConfigurationReadyEvent(this, 0));
        frame(A, 0, 0.9);
        // Fix quality 0 and HDOP 5.1 are both dropped, while 5.0 below is accepted, so the HDOP
        // limit is inclusive.
        frame(A, 1, 5.1);
        assertThat(events).isEmpty();

        frame(A, 1, 5.0);
        // Reaching A (index 0) publishes the new saved index 1, then A with B as next.
        assertThat(events).hasSize(2);
        assertThat(((CurrentStopChangedEvent) events.get(0)).getStopIndex()).isEqualTo(1);
        assertThat(((CurrentNextStopEvent) events.get(1)).getNextStopName()).isEqualTo("B");
    }

    @Test
    void aRouteUpdateFromTheCloudStartsAgainAtTheFirstStop() {
        calculator.onEdgeConfigurationReady(new EdgeConfigurationReadyEvent(this, 1));
        // A cloud update overrides the saved index 1 (B), so the fix at A is taken as stop A.
        routes(false);
        frame(A, 1, 0.9);

        assertThat(events).filteredOn(CurrentNextStopEvent.class::isInstance).singleElement()
                .extracting("currentStopName").isEqualTo("A");
    }

    @Test
    void aStopIsSkippedOnlyAfterLostGpsTwoMinutesAndFiveFixesInARowMovingAwayBeyond250m() {
        calculator.onEdgeConfigurationReady(new EdgeConfigurationReadyEvent(this, 0));
        routes(true);
        // No StopOmitPossible has been published yet, so six fixes moving away from A report
        // nothing.
        lastStopReachedSecondsAgo(121);
        south(300, 400, 500, 600, 700, 800);

        calculator.onStopOmitPossible(new StopOmitPossible(this));
        // The omit is now possible, but A was reached under two minutes ago, so again nothing is
        // reported.
        lastStopReachedSecondsAgo(0);
        south(900, 1000, 1100, 1200, 1300, 1400);

        lastStopReachedSecondsAgo(121);
        // Moves within 250 m do not count. In the next call 550 breaks the run, leaving 650, 700,
        // 800 and 900 as four steps away.
        south(60, 100, 140, 180, 220, 240);
        south(300, 400, 500, 600, 550, 650, 700, 800, 900);
        assertThat(events).isEmpty();

        // 1000 m is the fifth step, so A is reported as skipped and index 1 (B) is saved.
        south(1000);
        assertThat(events).hasSize(2);
        assertThat(((OmittedStopEvent) events.get(0)).getOmittedStopName()).isEqualTo("A");
        assertThat(((CurrentStopChangedEvent) events.get(1)).getStopIndex()).isEqualTo(1);
    }

    private void routes(boolean initial) {
        calculator.onRouteConfigurationUpdated(new RouteConfigurationUpdatedEvent(this, List.of(stop("A", A), stop("B", B)), initial));
        events.removeIf(CurrentStopChangedEvent.class::isInstance);
    }

    private static Route stop(String place, double latitude) {
        Route route = new Route();
        route.setPlace(place);
        route.setLatitude(latitude);
        route.setLongitude(19.94);
        route.setRadius(50);
        return route;
    }

    private void lastStopReachedSecondsAgo(int seconds) {
        ReflectionTestUtils.setField(calculator, "lastStopReachedTime", System.currentTimeMillis() - seconds * 1000L);
    }

    /** Fixes south of stop A, at the given distances from it in metres. */
    private void south(int... metres) {
        for (int m : metres) {
            frame(A - m / METRES_PER_DEGREE, 1, 0.9);
        }
    }

    private void frame(double latitude, int fix, double hdop) {
        int degrees = (int) latitude;
        // For 50.060 the sentence holds 5003.6000: degrees 50, and minutes 0.060 × 60 = 3.6 padded
        // to seven characters with four decimals.
        String sentence = String.format("$GPGGA,120000.00,%02d%07.4f,N,01956.4000,E,%d,08,%.1f,220.0,M,40.0,M,,*00",
                degrees, (latitude - degrees) * 60, fix, hdop);
        calculator.onGpsDataReceived(new GpsDataReceivedEvent(this, sentence));
    }
}
