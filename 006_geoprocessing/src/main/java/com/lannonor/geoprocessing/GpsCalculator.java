package com.lannonor.geoprocessing;

import com.lannonor.events.CurrentNextStopEvent;
import com.lannonor.events.CurrentStopChangedEvent;
import com.lannonor.events.EdgeConfigurationReadyEvent;
import com.lannonor.events.GpsDataReceivedEvent;
import com.lannonor.events.OmittedStopEvent;
import com.lannonor.events.Route;
import com.lannonor.events.RouteConfigurationUpdatedEvent;
import com.lannonor.events.StopOmitPossible;
import com.lannonor.geoprocessing.nmea.GpggaFrame;
import com.lannonor.logging.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Follows progress along the cached routes from GPGGA frames. It advances when a frame is within
 * the target stop's radius. After StopOmitPossible flags the signal, it skips a stop the vehicle
 * keeps moving away from.
 */
@Component
public class GpsCalculator {

    private static final double EARTH_RADIUS_M = 6371000;
    private static final CustomLogger LOGGER = new CustomLogger(GpsCalculator.class);

    private final ApplicationEventPublisher eventPublisher;
    private final CopyOnWriteArrayList<Route> cachedRoutes = new CopyOnWriteArrayList<>();
    /**
     * Frames are ignored while this is negative. EdgeConfigurationReadyEvent or a non-initial
     * route update sets it.
     */
    private volatile int currentStopToCalculate = -1; // -1 means uninitialized, 0 = first stop, etc.
    
    // Flag for tracking if GPS signal is invalid
    private volatile boolean noValidGpsSignal = false;

    // Constants for omit logic
    private static final int ENTRANCE_DISTANCE_M = 50; // Distance to consider as "at stop"
    /**
     * Omission needs all of these: the signal flagged, a distance of at least 250 m, 120 s since
     * the last reach, omit or route update, and 5 consecutive increasing distances.
     */
    private static final int OMIT_THRESHOLD_M = 250; // Distance threshold to consider stop omission
    private static final int OMIT_THRESHOLD_COUNT = 5; // Number of consecutive increases to confirm omission
    private static final long OMIT_CHECK_DELAY_MS = 120000; // 2 minutes in milliseconds

    @Autowired
    public GpsCalculator(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        
        // Initialize with uninitialized state - the current stop must come from configuration
        currentStopToCalculate = -1;
        LOGGER.info("GpsCalculator initialized and ready to receive events");
    }
    private double lastKnownDistanceToStop = Double.MAX_VALUE;
    private int omitCounter = 0;
    private long lastStopReachedTime = 0; // Track when we last reached a stop
    @EventListener
    public synchronized void onRouteConfigurationUpdated(RouteConfigurationUpdatedEvent event) {
        List<Route> routes = event.getRoutes();
        LOGGER.info("GpsCalculator received route configuration update with " + routes.size() + " routes");
        
        // Update cached routes
        cachedRoutes.clear();
        cachedRoutes.addAll(routes);
        
        // Only reset currentStopToCalculate if this is not the initial configuration load
        if (!event.isInitial()) {
            LOGGER.info("Configuration update is not initial load - resetting currentStopToCalculate to 0");
            // An initial load keeps the index from EdgeConfigurationReadyEvent, or -1 if that
            // event has not arrived yet.
            setCurrentStopToCalculate(0);
        } else {
            LOGGER.info("Initial configuration load - keeping currentStopToCalculate at " + currentStopToCalculate);
        }

        // Always reset lastStopReachedTime when configuration updates
        lastStopReachedTime = System.currentTimeMillis();
        LOGGER.info("Reset currentStopToCalculate and lastStopReachedTime");
    }
    
    @EventListener
    public synchronized void onEdgeConfigurationReady(EdgeConfigurationReadyEvent event) {
        // An index at or beyond the route count leaves every frame without effect until a
        // non-initial route update resets it to 0.
        LOGGER.info("GpsCalculator received EdgeConfigurationReadyEvent with currentStop=" + event.getCurrentStop());
        
        // Initialize currentStopToCalculate from configuration
        currentStopToCalculate = event.getCurrentStop();
        LOGGER.info("Initialized currentStopToCalculate from configuration: " + currentStopToCalculate);
    }
    
    @EventListener
    public void onStopOmitPossible(StopOmitPossible event) {
        LOGGER.warn("GpsCalculator received StopOmitPossible event - marking GPS signal as invalid");
        // This method is not synchronized. The volatile flag is seen by the next frame and stays
        // set until a stop is reached or omitted.
        noValidGpsSignal = true;
    }

    @EventListener
    public void onGpsDataReceived(GpsDataReceivedEvent event) {
        String nmeaSentence = event.getNmeaSentence();
        // parse throws IllegalArgumentException for null, non-GPGGA, short or non-numeric
        // sentences, and it is not caught in this listener.
        LOGGER.info("GpsCalculator received GPS data: " + nmeaSentence);

        // Parse the GPGGA sentence
        GpggaFrame gpggaFrame = GpggaFrame.parse(nmeaSentence);
        LOGGER.info("Parsed GPGGA frame: " + gpggaFrame);
        processGpggaFrame(gpggaFrame);
    }

    /**
     * Process GPGGA sentence and calculate distance to next stop
     */
    private synchronized void processGpggaFrame(GpggaFrame gpggaFrame) {
        // Check if we have valid configuration before processing
        if (currentStopToCalculate < 0) {
            LOGGER.warn("Current stop not yet initialized from configuration. Skipping GPS calculations.");
            return;
        }
        
        // A fix quality of 0 or an HDOP above 5.0 drops the frame without touching the omit
        // counters. An HDOP of exactly 5.0 passes.
        int fixQuality = gpggaFrame.getFixQuality();
        double horizontalDilution = gpggaFrame.getHorizontalDilution();
        // Skip calculations if no GPS fix or poor accuracy
        if (fixQuality == 0) {
            LOGGER.warn("No GPS fix available. Skipping calculations.");
            return;
        }

        if (horizontalDilution > 5.0) {
            LOGGER.warn("Poor GPS accuracy (HDOP=" + horizontalDilution + "). Skipping calculations.");
            return;
        }

        // Calculate distance to next stop
        if (currentStopToCalculate < cachedRoutes.size()) {
            Route targetRoute = cachedRoutes.get(currentStopToCalculate);
            int distance = haversine(
                    gpggaFrame.getLatitude(),
                    gpggaFrame.getLongitude(),
                    targetRoute.getLatitude(),
                    targetRoute.getLongitude()
            );
            LOGGER.info("Distance to next stop (" + targetRoute.getPlace() + "): " + distance + "m");

            // Check if we've reached the next stop
            if (distance <= targetRoute.getRadius()) {
                // A distance equal to the radius counts as reaching the stop. After the last stop
                // the index wraps to 0.
                LOGGER.info("Reached stop: " + targetRoute.getPlace());
                
                // Move to next stop
                if (currentStopToCalculate + 1 >= cachedRoutes.size()) {
                    LOGGER.info("All stops reached, resetting to first stop");
                    setCurrentStopToCalculate(0);
                } else {
                    // The index is advanced before CurrentNextStopEvent is built, so its second
                    // place is the new target stop.
                    setCurrentStopToCalculate(currentStopToCalculate + 1);
                }
                // Publish event about reaching a stop
                eventPublisher.publishEvent(new CurrentNextStopEvent(
                        this,
                        targetRoute.getPlace(),
                        cachedRoutes.get(currentStopToCalculate).getPlace()
                ));
                // Reset omit detection logic
                lastKnownDistanceToStop = Double.MAX_VALUE;
                // Reaching a stop restarts the 120-second wait and clears the flag, so no omission
                // can follow right after a stop.
                omitCounter = 0;
                lastStopReachedTime = System.currentTimeMillis(); // Record when we reached this stop
                noValidGpsSignal = false;
                LOGGER.info("Reset omit checking timer - will start checking omission after 120 seconds");
            } else {
                // Only check for omitted stops if we have NO VALID GPS signal
                if (noValidGpsSignal && distance >= OMIT_THRESHOLD_M) {
                    // Check if enough time has passed since last stop was reached
                    long timeSinceLastStop = System.currentTimeMillis() - lastStopReachedTime;
                    
                    if (timeSinceLastStop >= OMIT_CHECK_DELAY_MS) {
                        // NO VALID GPS SIGNAL CRITERIA for stop omission - check if moving away from stop
                        if (distance > lastKnownDistanceToStop) {
                            // Example: with the count at 0 and a last distance of 300 m, frames at
                            // 310, 320, 330, 340 and 350 m bring the count to 5 and omit the stop.
                            // An equal or smaller distance resets the count to 0.
                            omitCounter++;
                            lastKnownDistanceToStop = distance;
                            LOGGER.info("Omit count for stop " + targetRoute.getPlace() + ": " + omitCounter);

                            if (omitCounter >= OMIT_THRESHOLD_COUNT) {
                                // Stop likely omitted - move to next stop
                                LOGGER.info("Omitting stop: " + targetRoute.getPlace());

                                // Publish event about omitted stop
                                eventPublisher.publishEvent(new OmittedStopEvent(this, targetRoute.getPlace()));

                                // Move to next stop, wrapping to the first one after the last stop
                                int nextStop = currentStopToCalculate + 1 >= cachedRoutes.size() ? 0 : currentStopToCalculate + 1;
                                setCurrentStopToCalculate(nextStop);
                                lastKnownDistanceToStop = Double.MAX_VALUE;
                                lastStopReachedTime = System.currentTimeMillis(); // Reset timer for new stop
                                noValidGpsSignal= false;
                                omitCounter = 0;
                            }
                        } else {
                            lastKnownDistanceToStop = distance;
                            omitCounter = 0;
                        }
                    } else {
                        // Too early to check for omission - reset counters and wait
                        LOGGER.info("Too soon to check for omission (" + (timeSinceLastStop/1000) + "s / " + (OMIT_CHECK_DELAY_MS/1000) + "s)");
                        // Recording the distance during the wait means the first counted increase
                        // compares against a real reading rather than Double.MAX_VALUE.
                        lastKnownDistanceToStop = distance;
                        omitCounter = 0;
                    }
                } else {
                    // Normal GPS signal or insufficient distance - reset counters
                    lastKnownDistanceToStop = distance;
                    omitCounter = 0;
                }
            }
        }
    }

    /**
     * Get currently cached routes
     */
    public List<Route> getCachedRoutes() {
        return new ArrayList<>(cachedRoutes);
    }

    /**
     * Update the current stop index and publish a CurrentStopChangedEvent
     */
    private void setCurrentStopToCalculate(int stopIndex) {
        this.currentStopToCalculate = stopIndex;
        // Publish event about the stop change
        eventPublisher.publishEvent(new CurrentStopChangedEvent(this, stopIndex));
        LOGGER.info("Published CurrentStopChangedEvent with stopIndex=" + stopIndex);
    }

    /**
     * Calculate distance in meters between two points using Haversine formula
     */
    public int haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                  + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        // Example: one degree of latitude along a meridian gives c = 0.0174533 and 6371000 × c ≈
        // 111195 m.
        return (int) Math.round(EARTH_RADIUS_M * c);
    }
}
