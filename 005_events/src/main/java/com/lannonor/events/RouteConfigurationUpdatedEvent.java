/*
 * Spring application event carrying a list of routes plus a flag that marks the initial update.
 */
package com.lannonor.events;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class RouteConfigurationUpdatedEvent extends ApplicationEvent {
    private final List<Route> routes;
    private final boolean isInitial;

    public RouteConfigurationUpdatedEvent(Object source, List<Route> routes, boolean isInitial) {
        super(source);
        // This is a read-only view, not a copy: later changes to the caller's list still show
        // through, and a null list throws NullPointerException.
        this.routes = Collections.unmodifiableList(routes);
        this.isInitial = isInitial;
    }
}
