/*
 * Starts the service as a child JVM using the test's own java binary and class path, with YAML
 * paths in a temporary directory and no profile argument. It waits up to 60 s for the startup
 * line, allows one more second, then checks that the process is alive and that each component
 * logged its start.
 */
package com.lannonor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts EdgeMain in a JVM of its own, from the classes directory and with no profile given.
 */
class EdgeMainTest {

    @TempDir
    Path dir;

    @Test
    void aDirectoryRunTakesTheDevProfileStartsEveryComponentAndStaysUp() throws Exception {
        Path log = dir.resolve("edge.log");
        // Standard error goes into the same file, so messages on either stream reach the log
        // checks.
        Process edge = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), EdgeMain.class.getName(),
                "--configuration.edge.config.file.path=" + dir.resolve("edge-config.yml"),
                "--configuration.route.config.file.path=" + dir.resolve("route-config.yml"),
                "--configuration.cloud.url=http://localhost:9/api/client/config")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            await().atMost(Duration.ofSeconds(60)).until(() -> Files.readString(log).contains("Started EdgeMain"));
            Thread.sleep(1000);

            assertThat(edge.isAlive()).isTrue();
            assertThat(Files.readString(log)).contains("No explicit spring.profiles.active set; using profile: dev",
                    "EdgeConfiguration setup complete", "RouteConfiguration initialized", "ConfigurationManager initialized",
                    "DoorStatusCollector active profiles: dev", "NMEA port not found", "GpsCalculator initialized");
        } finally {
            // This sits in finally so the child JVM is stopped even when an assertion fails;
            // waitFor holds the test until the process has exited, before the temporary directory
            // is removed.
            edge.destroy();
            edge.waitFor();
        }
    }
}
