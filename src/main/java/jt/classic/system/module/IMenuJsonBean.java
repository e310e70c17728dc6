/*
 * Mutable holder for one menu node in a JSON tree. Display fields (id, text, icon, CSS classes,
 * leaf and root flags, type) sit beside menu record fields prefixed mn. children holds nested
 * nodes, so a whole tree can be built from instances of this class. Every field is private and
 * reached through its getter and setter, the property shape that bean-based JSON serialisers read.
 */
package jt.classic.system.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the unchecked warnings caused by the raw List used for children.
 */
@SuppressWarnings("unchecked")
public class IMenuJsonBean
{
	private String id = null;
	private String realid = null;
	private String text = null;
	private String icon = null;
	/**
	 * The defaults describe a childless, non-root node of type menu with CSS class icon-menu;
	 * callers must change leaf and isroot themselves when a node gains children or becomes a root.
	 */
	private boolean leaf = true;
	private boolean isroot = false;
	private String cls = null;
	private String iconCls = "icon-menu";
	private String type = "menu";
	
	private String mnid = null;
	/**
	 * mnblank is an int and so starts at 0, unlike the String fields, which start as null.
	 */
	private int mnblank;
	private String mnname = null;
	private String mnmemo = null;
	private String mnsort = null;
	private String mid = null;
	private String mnpid = null;
	private String mnurl = null;
	
	/**
	 * children starts as an empty ArrayList, so getChildren returns a usable list until
	 * setChildren assigns the caller's list in its place.
	 */
	private List children = new ArrayList();
	
	public List getChildren()
	{
		return children;
	}
	public void setChildren(List children)
	{
		this.children = children;
	}
	
	public String getIconCls()
	{
		return iconCls;
	}
	public void setIconCls(String iconCls)
	{
		this.iconCls = iconCls;
	}
	
	/**
	 * Named isIsroot so bean introspection reports the boolean property under the name isroot.
	 */
	public boolean isIsroot() {
		return isroot;
	}
	public void setIsroot(boolean isroot) {
		this.isroot = isroot;
	}
	
	public boolean isLeaf()
	{
		return leaf;
	}
	public void setLeaf(boolean leaf)
	{
		this.leaf = leaf;
	}
	
	public String getMid()
	{
		return mid;
	}
	public void setMid(String mid)
	{
		this.mid = mid;
	}
	public String getMnid()
	{
		return mnid;
	}
	public void setMnid(String mnid)
	{
		this.mnid = mnid;
	}
	public String getMnmemo()
	{
		return mnmemo;
	}
	public void setMnmemo(String mnmemo)
	{
		this.mnmemo = mnmemo;
	}
	public String getMnname()
	{
		return mnname;
	}
	public void setMnname(String mnname)
	{
		this.mnname = mnname;
	}
	public String getMnpid()
	{
		return mnpid;
	}
	public void setMnpid(String mnpid)
	{
		this.mnpid = mnpid;
	}
	public String getMnsort()
	{
		return mnsort;
	}
	public void setMnsort(String mnsort)
	{
		this.mnsort = mnsort;
	}
	public String getMnurl()
	{
		return mnurl;
	}
	public void setMnurl(String mnurl)
	{
		this.mnurl = mnurl;
	}
	
	public String getRealid() {
		return realid;
	}
	public void setRealid(String realid) {
		this.realid = realid;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCls() {
		return cls;
	}
	public void setCls(String cls) {
		this.cls = cls;
	}
	public int getMnblank() {
		return mnblank;
	}
	public void setMnblank(int mnblank) {
		this.mnblank = mnblank;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
}
