/*
 * Saves two routes built from JSON to a YAML file in a temporary directory, loads them into a
 * fresh RouteConfiguration and expects it to equal the saved one. Negative southern and western
 * coordinates and a fractional radius must survive the trip.
 */
package com.lannonor.configuration.handlers;

import static org.assertj.core.api.Assertions.assertThat;

import com.lannonor.communication.helpers.JsonPayloadGenerator;
import com.lannonor.configuration.RouteConfiguration;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigurationHandlerTest {

    @TempDir
    Path dir;

    private final RouteYamlConfigurationHandler<RouteConfiguration> handler = new RouteYamlConfigurationHandler<>();

    @Test
    void savedRoutesLoadBackEqualAndAMissingFileLeavesThemAsTheyWere() {
        RouteConfiguration saved = JsonPayloadGenerator.fromJson("{\"routes\":["
                + "{\"place\":\"A\",\"latitude\":50.06143,\"longitude\":19.93658,\"radius\":50},"
                + "{\"place\":\"B\",\"latitude\":-33.5,\"longitude\":-70.25,\"radius\":35.5}]}", RouteConfiguration.class);
        String file = dir.resolve("route-config.yml").toString();

        handler.saveConfiguration(file, saved);
        RouteConfiguration loaded = new RouteConfiguration();
        handler.loadConfiguration(file, loaded, RouteConfiguration.class);
        assertThat(loaded).isEqualTo(saved);

        // A missing file throws nothing and leaves the passed object as it was; loadConfiguration
        // fills the object it is given rather than returning one.
        handler.loadConfiguration(dir.resolve("missing.yml").toString(), loaded, RouteConfiguration.class);
        assertThat(loaded).isEqualTo(saved);
    }
}
