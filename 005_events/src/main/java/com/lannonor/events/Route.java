package com.lannonor.events;

import lombok.Data;

/**
 * One stop of a route: its name, position in decimal degrees and the radius in metres within which
 * the stop counts as reached. Compared by value, so equal route lists mean an unchanged config.
 */
@Data
public class Route {
    private String place;
    private double latitude;
    private double longitude;
    /**
     * Lombok compares doubles exactly, so even a tiny change of radius counts as a changed route.
     */
    private double radius;
}
