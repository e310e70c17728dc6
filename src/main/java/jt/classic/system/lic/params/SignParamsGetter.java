/*
 * Stand-in for the licence server: it always refuses. No licence key exists, so the licence
 * check stays in force and no licence is ever accepted.
 */
package jt.classic.system.lic.params;

/** Licence sign parameters; here a fixed notice and no licensed user count. */
public final class SignParamsGetter {

    private static final SignParamsGetter INSTANCE = new SignParamsGetter();

    private SignParamsGetter() {
    }

    public static SignParamsGetter getInstance() {
        return INSTANCE;
    }

    /** No licensed user count: -1, so no database connection is opened for the check. */
    public int getUserSize() {
        return -1;
    }

    /** Fixed, HTML-safe text for the failure page. */
    public String getParamsText() {
        return "<p>A valid licence is required to use this function. No licence is installed.</p>";
    }
}
