/*
 * Carries one row of the registered table list as five strings and an int, each a plain field with
 * a getter and setter and no validation.
 */
package jt.classic.system.table;

/** JSON row of the registered table list. */
public class TableJsonBean {

    private String name;
    private String memo;
    private String file;
    private String ds;
    private String fname;
    /**
     * Primitive int, so an unset type reads 0; no value range is enforced here.
     */
    private int type;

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

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getDs() {
        return ds;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
