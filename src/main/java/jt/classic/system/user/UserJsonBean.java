/*
 * Carries one row of the user list: ten strings and one int, each a plain field behind a getter
 * and setter with no checks or conversion. Unset strings stay null, so whatever builds the row
 * decides which values appear.
 */
package jt.classic.system.user;

/** JSON row of the user list. */
public class UserJsonBean {

    /**
     * index is a String, not an int, so any row numbering set here is passed on as text.
     */
    private String index;
    private String id;
    private String name;
    private String logid;
    private String number;
    /**
     * The only numeric field; it reads 0 until set and never appears as null.
     */
    private int flag;
    private String workstatusLabel;
    /**
     * A single String, so several values have to be joined by the caller; nothing here splits
     * them.
     */
    private String roles;
    /**
     * rating is a String here, while GroupJsonBean holds its rating as an int, so a value copied
     * between the two needs a conversion.
     */
    private String rating;
    private String sex;
    private String groupName;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogid() {
        return logid;
    }

    public void setLogid(String logid) {
        this.logid = logid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getWorkstatusLabel() {
        return workstatusLabel;
    }

    public void setWorkstatusLabel(String workstatusLabel) {
        this.workstatusLabel = workstatusLabel;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
