/*
 * Spring application event with no payload; it carries only its source.
 */
package com.lannonor.events;

import org.springframework.context.ApplicationEvent;

public class StopOmitPossible extends ApplicationEvent {
    public StopOmitPossible(Object source) {
        super(source);
    }
}
