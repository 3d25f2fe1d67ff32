package com.lannonor.communication;

import com.lannonor.events.CurrentNextStopEvent;
import com.lannonor.events.DoorStatusChange;
import com.lannonor.events.NoValidGpsSignalEvent;
import com.lannonor.events.OmittedStopEvent;
import com.lannonor.logging.CustomLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Relays vehicle events to a local trigger endpoint and to remote diagnostics endpoints, running
 * each handler asynchronously.
 */
@Component
public class CommunicationManager {
    private final CommunicationService communicationService;
    private static final CustomLogger LOGGER = new CustomLogger(CommunicationManager.class);
    /**
     * Static and set from outside, so every instance sends the same token; until set, requests
     * carry an empty token.
     */
    private static String configHash = "";

    @Value("${communication.diagnostics.url:https://admin-panel.example/api/client/diagnostics}")
    private String diagnosticsUrl;
    /**
     * Holds the newest handler thread per event kind; an older handler stops as soon as it sees a
     * different thread here.
     */
    private final AtomicReference<Thread> doorStatusThread = new AtomicReference<>();
    private final AtomicReference<Thread> stopEventThread = new AtomicReference<>();

    public CommunicationManager(CommunicationService communicationService) {
        this.communicationService = communicationService;
    }

    public static void setConfigHash(String configHash) {
        CommunicationManager.configHash = configHash;
    }



    public String sendConfigurationRequest(String url, String configHash) {

        return communicationService.getConfigurationFromCloud(url, configHash);
    }

    @Async
    @EventListener
    public void handleDoorStatusChange(DoorStatusChange event) {
        LOGGER.info("Handling DoorStatusChange event, door open: " + event.isDoorOpen());
        
        // Mark this thread as the latest door status handler
        Thread currentThread = Thread.currentThread();
        // Written before the delay so a newer event arriving within the next second replaces this
        // one instead of both sending.
        doorStatusThread.set(currentThread);
        
        // Wait 1 second before the cancellation check
        try {
            // Debounce window: only the last door change in any one-second burst is sent.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and drops the event without sending.
            Thread.currentThread().interrupt();
            return;
        }
        
        // Check if this thread is still the current one
        if (doorStatusThread.get() != currentThread) {
            LOGGER.info("DoorStatusChange handler cancelled - newer event received");
            return;
        }
        
        String doorStatus = event.isDoorOpen() ? "DOOR_OPEN" : "DOOR_CLOSED";
        String url = "http://127.0.0.1:9696/trigger";
        Map<String, String> triggerMessage = new HashMap<>();
        triggerMessage.put("trigger", doorStatus);
        
        // Retry loop with cancellation check
        while (doorStatusThread.get() == currentThread) {
            String response = communicationService.sendTrigger(url, triggerMessage);
            
            // Success is detected by substring match on the raw body, so a null body or other
            // formatting counts as a failure and is retried.
            if (response != null && response.contains("\"status\":\"Triggered\"")) {
                LOGGER.info("DoorStatusChange trigger successful: " + response);
                break;
            }
            
            LOGGER.warn("DoorStatusChange trigger failed, retrying...");
            
            // Sleep before retry
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // Reached either after success, after interruption, or because a newer event took over;
        // only the last case is logged here.
        if (doorStatusThread.get() != currentThread) {
            LOGGER.info("DoorStatusChange handler interrupted by newer event");
        }
    }

    @Async
    @EventListener
    public void handleCurrentNextStopEvent(CurrentNextStopEvent event) {
        LOGGER.info("Handling CurrentNextStopEvent for current stop: " + event.getCurrentStopName() + 
                   ", next stop: " + event.getNextStopName());
        
        // Mark this thread as the latest stop event handler
        Thread currentThread = Thread.currentThread();
        // Same latest-wins scheme as door changes, with its own reference so stop events never
        // cancel door events.
        stopEventThread.set(currentThread);
        
        // Wait 1 second before the cancellation check
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        
        // Check if this thread is still the current one
        if (stopEventThread.get() != currentThread) {
            LOGGER.info("CurrentNextStopEvent handler cancelled - newer event received");
            return;
        }
        
        // Send message with current stop name
        String message = "CURRENT_STOP_" + event.getCurrentStopName();
        
        // A null next stop yields only the current-stop part, e.g. "CURRENT_STOP_A" versus
        // "CURRENT_STOP_A_NEXT_STOP_B".
        if (event.getNextStopName() != null) {
            message = message + "_NEXT_STOP_" + event.getNextStopName();
        }
        
        String url = "http://127.0.0.1:9696/trigger";
        Map<String, String> triggerMessage = new HashMap<>();
        triggerMessage.put("trigger", message);
        
        // Retry loop with cancellation check
        while (stopEventThread.get() == currentThread) {
            String response = communicationService.sendTrigger(url, triggerMessage);
            
            if (response != null && response.contains("\"status\":\"Triggered\"")) {
                LOGGER.info("CurrentNextStopEvent trigger successful: " + response);
                break;
            }
            
            LOGGER.warn("CurrentNextStopEvent trigger failed, retrying...");
            
            // Sleep before retry
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        if (stopEventThread.get() != currentThread) {
            LOGGER.info("CurrentNextStopEvent handler interrupted by newer event");
        }
    }

    /**
     * Sent once with no retry or debounce; failures are only logged by the service.
     */
    @Async
    @EventListener 
    public void handleOmittedStopEvent(OmittedStopEvent event) {
        LOGGER.info("Handling OmittedStopEvent for stop: " + event.getOmittedStopName());
        
        Map<String, String> stopMessage = new HashMap<>();
        stopMessage.put("stop", event.getOmittedStopName());

        // Uses the static configHash as the device token header.
        communicationService.sendOmittedStop(diagnosticsUrl + "/stop-skipped", configHash, stopMessage);
    }

    @Async
    @EventListener
    public void handleNoValidGpsSignalEvent(NoValidGpsSignalEvent event) {
        LOGGER.info("Handling NoValidGpsSignalEvent");

        // Fire-and-forget GET; the response body is ignored.
        communicationService.sendNoGps(diagnosticsUrl + "/no-gps-signal", configHash);
    }



}
