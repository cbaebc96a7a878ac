package PeldaDor;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * An AWT active event that does nothing when dispatched.
 */
class DispatchableEvent extends AWTEvent implements ActiveEvent {

    /**
     * Constructor
     */
    DispatchableEvent() {
        // AWTEvent rejects a null source, so a fresh Object is used, with event id 0.
        super(new Object(), 0);
    }

    /**
     * Implementation of ActiveEvent.
     */
    @Override
    public void dispatch() {
        // Intentionally empty
    }
}
