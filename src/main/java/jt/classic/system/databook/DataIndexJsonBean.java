/*
 * Holds one node of a nested tree: seven string properties, a leaf flag and a list of child nodes,
 * each read and written through a plain getter and setter. Whoever fills the tree adds children,
 * either through the list that getChildren returns or by replacing it with setChildren.
 */
package jt.classic.system.databook;

import java.util.ArrayList;
import java.util.List;

/** JSON node of the data index tree; children starts empty so an empty tree still serialises as []. */
public class DataIndexJsonBean {

    private String id;
    private String text;
    private String code;
    private String key;
    private String desc;
    private String iconCls;
    private String parentId;
    /**
     * False unless set, and independent of children, so a node with an empty list still reports
     * leaf false until setLeaf(true) is called.
     */
    private boolean leaf = false;
    /**
     * Raw List with no element type, so nothing here stops a caller from adding objects other than
     * DataIndexJsonBean.
     */
    private List children = new ArrayList();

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

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * Returns the field itself, not a copy, so adding to the result changes this node's children.
     */
    public List getChildren() {
        return children;
    }

    /**
     * Stores the given list as is; passing null replaces the empty default, and later getChildren
     * calls then return null.
     */
    public void setChildren(List children) {
        this.children = children;
    }
}
