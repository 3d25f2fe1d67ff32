/*
 * Starts the Spring Boot application and picks a profile when none is set: "prod" when the class
 * was loaded from a jar, otherwise "dev", with debug logging on for dev. After startup, a
 * single-thread executor parks a thread that joins itself, keeping a non-daemon thread alive.
 */
package com.lannonor;

import com.lannonor.logging.CustomLogger;

import java.util.concurrent.Executors;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
@ComponentScan(basePackages = "com.lannonor")
public class EdgeMain {
    private static final CustomLogger logger = new CustomLogger(EdgeMain.class);

    public static void main(String[] args) {
        logger.info("Starting Edge Application...");

        boolean runningFromJar = isRunningFromJar();
        String userProfile = System.getProperty("spring.profiles.active");

        SpringApplication app = new SpringApplication(EdgeMain.class);

        if (userProfile != null && !userProfile.isEmpty()) {
            logger.info("spring.profiles.active present: " + userProfile);
            // An explicit profile is kept; debug turns on whenever the string contains "dev", so
            // "dev,local" or "devtest" both match.
            CustomLogger.setDebugEnabled(userProfile.contains("dev"));
        } else {
            // Reached when the property is unset or empty.
            String profile = runningFromJar ? "prod" : "dev";
            app.setAdditionalProfiles(profile);
            logger.info("No explicit spring.profiles.active set; using profile: " + profile);
            CustomLogger.setDebugEnabled(profile.equals("dev"));
        }

        app.run(args);

        // Keep-alive so the process doesn't exit if Spring context becomes idle
        Executors.newSingleThreadExecutor().submit(() -> {
            try {
                // A thread joining itself waits for its own end, so this blocks until interrupted.
                Thread.currentThread().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private static boolean isRunningFromJar() {
        try {
            // A class inside a jar resolves to a "jar:" URL; any failure here counts as not
            // running from a jar.
            String res = EdgeMain.class.getResource(EdgeMain.class.getSimpleName() + ".class").toString();
            return res.startsWith("jar:");
        } catch (Exception e) {
            return false;
        }
    }
}
