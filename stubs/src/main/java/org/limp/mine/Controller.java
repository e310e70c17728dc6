/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

/**
 * Page controller of a QueryJack for one form.
 */
public class Controller {

    private final String formName;
    private String type = "input";

    Controller(String formName) {
        this.formName = formName;
    }

    /** Sets the control style name. */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Controller[" + formName + ", " + type + "]";
    }
}
