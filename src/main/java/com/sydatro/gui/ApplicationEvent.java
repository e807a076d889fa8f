package com.sydatro.gui;

import java.awt.AWTEvent;

/**
 * Base class for application events.
 */
public class ApplicationEvent extends AWTEvent {
    /**
     * Event id for status events carrying a description.
     */
    public static final int STATUS_EVENT = 3000;
    String _details;

    /**
     * Ids for application events should exceed AWTEvent.RESERVED_ID_MAX, as STATUS_EVENT (3000)
     * does. details is stored unchecked.
     */
    public ApplicationEvent(Object source, int id, String details) {
        super(source, id);
        _details = details;
    }

    /**
     * Object that was the source of the event.
     */
    public Object getSource() {
        return source;
    }

    public String getDetails() {
        return _details;
    }
}
