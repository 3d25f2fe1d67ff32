/*
 * Spring application event reporting a stop index, which is read back through the Lombok getter
 * getStopIndex().
 */
package com.lannonor.events;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class CurrentStopChangedEvent extends ApplicationEvent {
    private final int stopIndex;

    public CurrentStopChangedEvent(Object source, int stopIndex) {
        super(source);
        this.stopIndex = stopIndex;
    }
}
