/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * Page controller of a QueryJack for one form.
 */
public class Controller {

    Controller() {
    }

    /** Sets the control style name (nothing here renders the controls, so it is not kept). */
    public void setType(String type) {
    }
}
