/*
 * Holds one module node of a tree: a set of tree properties (identity, display text, kind, leaf
 * flag, children) beside a set of m-prefixed properties, each a plain field behind a getter and
 * setter. The two sets are not linked. Setting mname leaves text unchanged, and setting mid leaves
 * id unchanged, so a caller that wants them to match must set both.
 */
package jt.classic.system.module;

import java.util.ArrayList;
import java.util.List;

/** JSON node for a module in the module/menu tree; the defaults describe a module node that is not a leaf. */
public class ModuleJsonBean {

    private String id;
    private String text;
    private String realid;
    /**
     * type and iconCls start at module values, so a caller that builds a node of another kind in
     * the same tree must overwrite both.
     */
    private String type = "module";
    private String iconCls = "icon-module";
    /**
     * False by default and independent of children, so a node with no children still reports leaf
     * false until setLeaf(true) is called.
     */
    private boolean leaf = false;
    private String mid;
    private String mname;
    private String mmemo;
    private String murl;
    private String msort;
    /**
     * Primitive int, so it reads 0 until set and never appears as null.
     */
    private int mblank;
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

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getMname() {
        return mname;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    public String getMmemo() {
        return mmemo;
    }

    public void setMmemo(String mmemo) {
        this.mmemo = mmemo;
    }

    public String getMurl() {
        return murl;
    }

    public void setMurl(String murl) {
        this.murl = murl;
    }

    public String getMsort() {
        return msort;
    }

    public void setMsort(String msort) {
        this.msort = msort;
    }

    public int getMblank() {
        return mblank;
    }

    public void setMblank(int mblank) {
        this.mblank = mblank;
    }

    /**
     * Returns the live list rather than a copy; after setChildren(null), this returns null.
     */
    public List getChildren() {
        return children;
    }

    public void setChildren(List children) {
        this.children = children;
    }
}
