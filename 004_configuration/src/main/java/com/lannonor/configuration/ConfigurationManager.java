/*
 * Keeps the edge's configuration beans in step with startup, a cloud endpoint and stop changes. By
 * the time this bean is built, the edge configuration is already loaded. So init hashes its
 * machine ID, hands the hash to CommunicationManager and starts a single-thread timer. The timer
 * polls cloudUrl and merges any changed route list into RouteConfiguration, which is then saved.
 * Stop-change events are written into EdgeConfiguration and saved, and once the application is
 * ready the current stop is announced.
 */
package com.lannonor.configuration;

import com.lannonor.communication.CommunicationManager;
import com.lannonor.communication.helpers.JsonPayloadGenerator;
import com.lannonor.events.CurrentStopChangedEvent;
import com.lannonor.events.EdgeConfigurationReadyEvent;
import com.lannonor.logging.CustomLogger;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationManager {

    /**
     * One thread, so a refresh run never overlaps the one before it; stop() shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private static final CustomLogger LOGGER = new CustomLogger(ConfigurationManager.class);

    /**
     * Seconds between the starts of refresh runs; it must be positive, since scheduleAtFixedRate
     * rejects zero or less and init would then fail.
     */
    @Value("${configuration.refresh.interval:30}")
    private int refreshInterval;

    @Value("${configuration.cloud.url:http://localhost:8080/api/client/config}")
    private String cloudUrl;

    private final EdgeConfiguration edgeConfiguration;
    private final RouteConfiguration routeConfiguration;
    private final CommunicationManager communicationManager;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Hash of the machine ID, sent with every configuration request; set once in init and not
     * reassigned afterwards.
     */
    private String configHash = "";

    public ConfigurationManager(EdgeConfiguration edgeConfiguration, RouteConfiguration routeConfiguration, CommunicationManager communicationManager, ApplicationEventPublisher eventPublisher) {
        this.edgeConfiguration = edgeConfiguration;
        this.routeConfiguration = routeConfiguration;
        this.communicationManager = communicationManager;
        this.eventPublisher = eventPublisher;
    }

    @PostConstruct
    private void init() {
        LOGGER.info("ConfigurationManager initialized");
        LOGGER.info("Starting configuration refresh task with interval: " + refreshInterval + " seconds");
        LOGGER.info("Cloud URL: " + cloudUrl);

        // Set configuration hash on CommunicationManager
        configHash = edgeConfiguration.calculateConfigurationHash();
        CommunicationManager.setConfigHash(configHash);

        // Started last, after the hash is set; the first run comes 5 seconds later, then one every
        // refreshInterval seconds.
        startConfigurationRefreshTask();
    }

    @PreDestroy
    private void stop() {
        // shutdownNow interrupts a refresh that is still running and cancels all later ones.
        scheduler.shutdownNow();
    }

    /**
     * After application is fully ready, publish EdgeConfigurationReadyEvent
     * with current stop index.
     */
    @EventListener
    public void onApplicationReady(ApplicationReadyEvent event) {
        LOGGER.info("Application ready - publishing EdgeConfigurationReadyEvent");
        // The stop sent is the one read from the edge file, or 0 when the file gave none.
        eventPublisher.publishEvent(new EdgeConfigurationReadyEvent(this, edgeConfiguration.getCurrentStop()));
        LOGGER.info("Published EdgeConfigurationReadyEvent with currentStop=" + edgeConfiguration.getCurrentStop());
    }

    private void startConfigurationRefreshTask() {
        scheduler.scheduleAtFixedRate(this::refreshConfiguration, 5, refreshInterval, TimeUnit.SECONDS);
    }

    /**
     * An exception escaping this method makes the executor suppress every later scheduled run, so
     * refreshing would stop for good.
     */
    private void refreshConfiguration() {
        LOGGER.info("Refreshing configuration from cloud...");

        // A null reply is treated as a failed request and only logged; the next scheduled run
        // simply tries again.
        String receivedRouteConfiguration = communicationManager.sendConfigurationRequest(cloudUrl, configHash);

        if (receivedRouteConfiguration != null) {
            LOGGER.info("Received updated configuration from cloud: " + receivedRouteConfiguration);

            RouteConfiguration newRouteConfiguration = JsonPayloadGenerator.fromJson(receivedRouteConfiguration, RouteConfiguration.class);

            // Compares route lists only, so a reply equal to what is held causes neither a save
            // nor a RouteConfigurationUpdatedEvent.
            if (routeConfiguration.equals(newRouteConfiguration)) {
                LOGGER.info("No changes detected in the configuration, skipping update.");
                return;
            }

            // updateFrom publishes the update event before the file is written, so listeners get
            // the new routes even if the save then fails.
            routeConfiguration.updateFrom(newRouteConfiguration);
            routeConfiguration.saveConfiguration();
            LOGGER.info("Configuration refreshed successfully from cloud.");

        } else {
            LOGGER.warn("Failed to refresh configuration from cloud.");
        }
    }

    /**
     * Listens for CurrentStopChangedEvent.
     * Updates local state and saves it to disk.
     */
    @EventListener
    public void onCurrentStopChanged(CurrentStopChangedEvent event) {
        LOGGER.info("Received CurrentStopChangedEvent with stopIndex=" + event.getStopIndex());

        // The whole edge file is rewritten, machine ID included, on each stop change. The config
        // hash is unaffected because it depends only on the machine ID.
        edgeConfiguration.setCurrentStop(event.getStopIndex());
        edgeConfiguration.saveConfiguration();
        LOGGER.info("Saved currentStop=" + event.getStopIndex() + " to EdgeConfiguration");
    }

    public EdgeConfiguration getEdgeConfiguration() {
        return edgeConfiguration;
    }

    public RouteConfiguration getRouteConfiguration() {
        return routeConfiguration;
    }
}
