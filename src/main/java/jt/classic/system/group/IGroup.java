/*
 * Read-only view of one organizational group as a SimpleBean, covering identity and description,
 * branch, temporary and root flags, hierarchy data such as parent id, level, order and child
 * presence, province and city region data, and contact details.
 */
package jt.classic.system.group;

import jt.classic.system.databook.IDataIndex;

import org.limp.basework.SimpleBean;

public interface IGroup extends SimpleBean {
	public String id ();
	public String iname ();
	public String idesc ();
	public String inumber ();
	public boolean isbranch ();
	public boolean istemporary ();
	public boolean hasChildren ();
	public boolean hasChildGroup ();
	public boolean hasChildUser ();
	public int irating ();
	public String iarea ();
	public int iorder ();
	public int ilevel ();
	public boolean isroot ();
	/**
	 * GroupMapScript.initGroupMapScript calls equals on this value, so it must not be null there.
	 */
	public String iparendid ();
	public String ibranchgroup (int i);
	public String iflumelabel(String ileave, int i);
	public String iflumeid(String ileave, int i);
	public String iflumelabel(String ileave);
	public String iflumeid(String ileave);
	public String iprovNode();
	public String iprovName();
	public IDataIndex iprovDataIndex();
	public String icityNode();
	public String icityName();
	public IDataIndex icityDataIndex();
	public String iaddDtl();
	public String ideptCode();
	public String itel();
	public String iemail();
}
