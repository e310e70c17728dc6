/*
 * Carries one row of the object query list: nine string properties and an int, each a plain field
 * behind a getter and setter with no parsing or checks. Every value is passed on exactly as the
 * caller set it, so any formatting, such as joining several entries into one string, has to happen
 * before the setter is called.
 */
package jt.classic.system.objectquery;

/** JSON row of the object query list. */
public class ObjectQueryJsonBean {

    private String key;
    private String name;
    private String desc;
    private String object;
    private String oname;
    /**
     * sdate and edate are plain Strings; nothing here parses them or checks their format.
     */
    private String sdate;
    private String edate;
    /**
     * purview and purviewName are set separately, and nothing here keeps them in step, so a caller
     * that changes one must change the other itself.
     */
    private String purview;
    private String purviewName;
    /**
     * Primitive int, so a row whose setter was never called reports 0 rather than an empty value.
     */
    private int session;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getOname() {
        return oname;
    }

    public void setOname(String oname) {
        this.oname = oname;
    }

    public String getSdate() {
        return sdate;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public String getEdate() {
        return edate;
    }

    public void setEdate(String edate) {
        this.edate = edate;
    }

    public String getPurview() {
        return purview;
    }

    public void setPurview(String purview) {
        this.purview = purview;
    }

    public String getPurviewName() {
        return purviewName;
    }

    public void setPurviewName(String purviewName) {
        this.purviewName = purviewName;
    }

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }
}
