/*
 * Carries one row of the table query list: eight strings and two booleans, each a plain field
 * behind a getter and setter with no checks or conversion.
 */
package jt.classic.system.tablequery;

/** JSON row of the table query list. */
public class TableQueryJsonBean {

    private String id;
    private String name;
    private String desc;
    private String jsfile;
    private String cssfile;
    /**
     * A single String, so several names have to be held in whatever joined form the caller
     * chooses; nothing here splits them.
     */
    private String tableNames;
    private String fileName;
    /**
     * Holds the text as given; nothing here parses it or checks that it is well formed.
     */
    private String xmlString;
    /**
     * Both flags are explicitly false, as Java would default them; isCheck and isPurview expose
     * them as the JavaBeans properties check and purview.
     */
    private boolean check = false;
    private boolean purview = false;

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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getJsfile() {
        return jsfile;
    }

    public void setJsfile(String jsfile) {
        this.jsfile = jsfile;
    }

    public String getCssfile() {
        return cssfile;
    }

    public void setCssfile(String cssfile) {
        this.cssfile = cssfile;
    }

    public String getTableNames() {
        return tableNames;
    }

    public void setTableNames(String tableNames) {
        this.tableNames = tableNames;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getXmlString() {
        return xmlString;
    }

    public void setXmlString(String xmlString) {
        this.xmlString = xmlString;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isPurview() {
        return purview;
    }

    public void setPurview(boolean purview) {
        this.purview = purview;
    }
}
