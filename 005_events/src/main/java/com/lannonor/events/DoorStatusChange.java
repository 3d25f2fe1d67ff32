/*
 * Spring application event holding one door flag; Lombok names its getter isDoorOpen().
 */
package com.lannonor.events;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class DoorStatusChange extends ApplicationEvent {

    private final boolean doorOpen;

    public DoorStatusChange(Object source, boolean doorOpen) {
        super(source);
        this.doorOpen = doorOpen;
    }
}
