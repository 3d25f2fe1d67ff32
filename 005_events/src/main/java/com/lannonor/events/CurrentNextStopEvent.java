/*
 * Spring application event carrying the current stop's name and, optionally, the next stop's name,
 * both exposed through getters that Lombok generates.
 */
package com.lannonor.events;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

@Getter
public class CurrentNextStopEvent extends ApplicationEvent {

    @NonNull
    private final String currentStopName;
    /**
     * May be null, so readers must handle a missing next stop.
     */
    @Nullable
    private final String nextStopName;

    public CurrentNextStopEvent(Object source, @NonNull String currentStopName, @Nullable String nextStopName) {
        super(source);
        this.currentStopName = currentStopName;
        this.nextStopName = nextStopName;
    }
}
