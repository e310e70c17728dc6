/*
 * Carries one row of the role list as five strings, a boolean and two ints, each a plain field
 * with a getter and setter and no checks.
 */
package jt.classic.system.role;

/** JSON row of the role list. */
public class RoleJsonBean {

    private String id;
    private String key;
    private String name;
    private String memo;
    private String rvtype;
    /**
     * False unless set; the boolean getter is isRaccede, which gives the JavaBeans property name
     * raccede.
     */
    private boolean raccede = false;
    /**
     * rv and rvrating are primitive ints, so both read 0 until set and never appear as null; no
     * range is enforced.
     */
    private int rv;
    private int rvrating;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getRvtype() {
        return rvtype;
    }

    public void setRvtype(String rvtype) {
        this.rvtype = rvtype;
    }

    public boolean isRaccede() {
        return raccede;
    }

    public void setRaccede(boolean raccede) {
        this.raccede = raccede;
    }

    public int getRv() {
        return rv;
    }

    public void setRv(int rv) {
        this.rv = rv;
    }

    public int getRvrating() {
        return rvrating;
    }

    public void setRvrating(int rvrating) {
        this.rvrating = rvrating;
    }
}
