/*
 * Spring application event wrapping one raw NMEA sentence as text; the constructor stores it
 * without parsing or checking it.
 */
package com.lannonor.events;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class GpsDataReceivedEvent extends ApplicationEvent {
    private final String nmeaSentence;

    public GpsDataReceivedEvent(Object source, String nmeaSentence) {
        super(source);
        this.nmeaSentence = nmeaSentence;
    }
}
