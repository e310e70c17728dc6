/*
 * Turns one ISYS_LOG result row into a row object that can only be read. reload copies ten values
 * out of a map keyed by upper-case column names, and the getters hand them back. There are no
 * setters, so reload is the only way to fill an instance, and calling it again overwrites every
 * field.
 */
package jt.classic.system.log;

import java.util.Map;

/** JSON row of the log list, filled from one ISYS_LOG row. */
public class LogJsonBean {

    private String id;
    private String logname;
    private String logid;
    private String logtype;
    private String logip;
    private String loghostname;
    private String logmac;
    private String logtime;
    private String logoper;
    private String logmemo;

    /** Takes the fields from one ISYS_LOG row (upper-case column keys). */
    public void reload(Map row) {
        // Each value is cast to String, so a row value of another type makes reload throw
        // ClassCastException after the earlier fields have already been overwritten; a null value
        // leaves its field null.
        id = (String) row.get("ID");
        logname = (String) row.get("LOGNAME");
        logid = (String) row.get("LOGID");
        logtype = (String) row.get("LOGTYPE");
        logip = (String) row.get("LOGIP");
        loghostname = (String) row.get("LOGHOSTNAME");
        logmac = (String) row.get("LOGMAC");
        logtime = (String) row.get("LOGTIME");
        logoper = (String) row.get("LOGOPER");
        logmemo = (String) row.get("LOGMEMO");
    }

    public String getId() {
        return id;
    }

    public String getLogname() {
        return logname;
    }

    public String getLogid() {
        return logid;
    }

    public String getLogtype() {
        return logtype;
    }

    public String getLogip() {
        return logip;
    }

    public String getLoghostname() {
        return loghostname;
    }

    public String getLogmac() {
        return logmac;
    }

    public String getLogtime() {
        return logtime;
    }

    public String getLogoper() {
        return logoper;
    }

    public String getLogmemo() {
        return logmemo;
    }
}
