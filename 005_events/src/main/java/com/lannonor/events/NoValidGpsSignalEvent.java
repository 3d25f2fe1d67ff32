/*
 * Spring application event with no payload beyond its source object.
 */
package com.lannonor.events;

import org.springframework.context.ApplicationEvent;

public class NoValidGpsSignalEvent extends ApplicationEvent {
    public NoValidGpsSignalEvent(Object source) {
        super(source);
    }
}
