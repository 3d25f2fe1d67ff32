/*
 * Holds the route list, loaded from its own YAML file and replaced by cloud refreshes. Each change
 * is announced as a RouteConfigurationUpdatedEvent carrying a copy of the list. updateFrom sends
 * one with isInitial false, and onApplicationReady sends one with isInitial true. equals and
 * hashCode depend only on routes, which ConfigurationManager uses to skip unchanged replies.
 */
package com.lannonor.configuration;

import com.lannonor.configuration.handlers.RouteYamlConfigurationHandler;
import com.lannonor.events.Route;
import com.lannonor.events.RouteConfigurationUpdatedEvent;
import com.lannonor.logging.CustomLogger;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class RouteConfiguration implements ConfigurationProvider {

    /**
     * Null until a file or cloud reply provides a list; while it is null no event is published.
     */
    private List<Route> routes;

    /**
     * Field injection leaves this and eventPublisher null on copies Jackson creates, so those
     * copies publish nothing.
     */
    @Autowired
    private RouteYamlConfigurationHandler<RouteConfiguration> yamlHandler;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    private static final CustomLogger LOGGER = new CustomLogger(RouteConfiguration.class);

    /**
     * A file of its own beside EdgeConfiguration's, since each bean writes its whole file.
     */
    @Value("${configuration.route.config.file.path:/opt/GPS-MPK-edge/config/route-config.yml}")
    private String configFilePath;

    @PostConstruct
    public void init() {
        LOGGER.info("RouteConfiguration initialized");
        LOGGER.info("Loading route configuration from file: " + configFilePath);
        // A successful load goes through updateFrom. That already publishes an event with
        // isInitial false during startup, ahead of the initial one.
        yamlHandler.loadConfiguration(configFilePath, this, RouteConfiguration.class);
        LOGGER.info("Loaded route configuration: " + this.toString());
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        LOGGER.info("Application is ready, publishing initial route configuration event");
        // Republishes the held list flagged as initial once startup ends; if the file gave no
        // routes, only a warning is logged.
        publishRouteConfigurationUpdatedEvent(true);
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    private void publishRouteConfigurationUpdatedEvent(boolean isInitial) {

        if (this.routes != null && eventPublisher != null) {
            // A shallow copy: listeners cannot alter this bean's list, though they share its Route
            // objects.
            List<Route> routesCopy = new ArrayList<>(this.routes);
            RouteConfigurationUpdatedEvent event = new RouteConfigurationUpdatedEvent(this, routesCopy, isInitial);
            LOGGER.info("Publishing RouteConfigurationUpdatedEvent with " + this.routes.size() + " routes from thread: " + Thread.currentThread().getName());
            eventPublisher.publishEvent(event);
            LOGGER.info("RouteConfigurationUpdatedEvent published successfully");
        } else {
            LOGGER.warn("Cannot publish event - routes=" + (this.routes != null ? this.routes.size() + " items" : "null") + ", eventPublisher=" + (eventPublisher != null ? "initialized" : "null"));
        }
    }

    public void saveConfiguration() {
        // Writes only routes, as getRoutes is the sole getter, and replaces the whole file.
        yamlHandler.saveConfiguration(configFilePath, this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RouteConfiguration)) return false;

        RouteConfiguration that = (RouteConfiguration) obj;

        // Two configurations with null routes are equal; comparing elements relies on
        // Route.equals.
        return routes != null ? routes.equals(that.getRoutes()) : that.getRoutes() == null;
    }

    @Override
    public int hashCode() {
        return routes != null ? routes.hashCode() : 0;
    }

    @Override
    public void updateFrom(ConfigurationProvider other) {
        if (other instanceof RouteConfiguration) {
            LOGGER.info("Updating RouteConfiguration");
            RouteConfiguration otherConfig = (RouteConfiguration) other;

            // Takes the other object's list by reference, not a copy; after a cloud refresh that
            // is the freshly parsed list.
            this.routes = otherConfig.getRoutes();

            publishRouteConfigurationUpdatedEvent(false);
        } else {
            LOGGER.warn("Attempted to update RouteConfiguration from incompatible type");
        }
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "routes=" + routes +
                '}';
    }
}
