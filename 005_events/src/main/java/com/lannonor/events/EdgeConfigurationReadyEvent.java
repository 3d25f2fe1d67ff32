/*
 * Spring application event carrying a current stop number as a plain int, read through
 * getCurrentStop().
 */
package com.lannonor.events;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class EdgeConfigurationReadyEvent extends ApplicationEvent {

    private final int currentStop;

    public EdgeConfigurationReadyEvent(Object source, int currentStop) {
        super(source);
        this.currentStop = currentStop;
    }
}
