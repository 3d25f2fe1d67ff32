/*
 * Spring application event naming a stop that was omitted; the name is stored as given, including
 * null.
 */
package com.lannonor.events;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class OmittedStopEvent extends ApplicationEvent {

    private final String omittedStopName;

    public OmittedStopEvent(Object source, String omittedStopName) {
        super(source);
        this.omittedStopName = omittedStopName;
    }
}
