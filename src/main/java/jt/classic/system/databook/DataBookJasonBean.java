/*
 * Carries one tree node as seven string properties, each a plain field read and written through
 * its own getter and setter with no checks or conversion. Unlike DataIndexJsonBean, it has no
 * children list and no leaf flag, so each instance stands for a single node.
 */
package jt.classic.system.databook;

/** JSON node of the lazily loaded data index tree (one level per request). */
public class DataBookJasonBean {

    private String id;
    private String text;
    private String code;
    private String key;
    private String iconCls;
    private String cls;
    /**
     * Stored as given and null until set; nothing here checks that it equals the id of another
     * node.
     */
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public String getCls() {
        return cls;
    }

    public void setCls(String cls) {
        this.cls = cls;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
