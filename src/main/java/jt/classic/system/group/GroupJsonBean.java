/*
 * Holds one node of the group/user tree: identity, display text, parent link, tree flags and a
 * child list for nesting. Every property is a plain field behind a getter and setter with no
 * checks. GroupJsonBean4Chk extends it with a checked flag, so a property added or renamed here
 * also changes that class's output.
 */
package jt.classic.system.group;

import java.util.ArrayList;
import java.util.List;

/** JSON node of the group/user tree; the defaults describe a group node that is not a leaf. */
public class GroupJsonBean {

    private String id;
    private String text;
    /**
     * Kept apart from id, and the code here never derives one from the other, so a node can carry
     * different values in the two.
     */
    private String realid;
    /**
     * type and iconCls start at group values, so a caller that builds any other kind of node in
     * the same tree must overwrite both.
     */
    private String type = "group";
    private String iconCls = "icon-group";
    private String parentId;
    private String flumelabel;
    /**
     * Primitive int, so it reads 0 until set and never appears as null.
     */
    private int rating;
    private boolean leaf = false;
    /**
     * isroot and haschildren are stored independently of parentId and children; setting a child
     * list or a parent changes neither flag.
     */
    private boolean isroot = false;
    private boolean haschildren = false;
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

    public String getRealid() {
        return realid;
    }

    public void setRealid(String realid) {
        this.realid = realid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getFlumelabel() {
        return flumelabel;
    }

    public void setFlumelabel(String flumelabel) {
        this.flumelabel = flumelabel;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * Under JavaBeans naming this getter gives the property name isroot, not root.
     */
    public boolean isIsroot() {
        return isroot;
    }

    public void setIsroot(boolean isroot) {
        this.isroot = isroot;
    }

    public boolean isHaschildren() {
        return haschildren;
    }

    public void setHaschildren(boolean haschildren) {
        this.haschildren = haschildren;
    }

    /**
     * Returns the live list rather than a copy, so callers can append children in place.
     */
    public List getChildren() {
        return children;
    }

    public void setChildren(List children) {
        this.children = children;
    }
}
