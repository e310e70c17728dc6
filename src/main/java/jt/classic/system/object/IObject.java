/*
 * Defines the business operations an object offers: its workflow object, content as a whole map or
 * for one table definition, identity and key, creator and timestamps, summary, keyword and
 * description text, emptiness and a size count.
 */
package jt.classic.system.object;

import java.util.List;
import java.util.Map;

import jt.classic.system.user.IUser;
import jt.classic.system.workflow.WObject;

import org.limp.basework.SimpleBean;
import org.limp.basework.Table;

/**
 * <p>Title: IObject</p>
 * <p>Description: 对象类可提供的业务功能的基本定义</p>
 */
public interface IObject extends SimpleBean{
	public WObject iobject();
	public Map icontent();
	/**
	 * Returns the content held for one table definition, while the no-argument form gives all
	 * content as a map.
	 */
	public Object icontent(Table sqldef);
	/**
	 * Sets the content for one table definition from a list of value beans.
	 */
	public void iSetContent(Table sqldef,List valuebeans);
	public String id();
	public String iname();
	public String ikey();
	public IUser icreator();
	public String icreatorid();
	public String icreatorname();
	public String icreatetime();
	public String iupdatetime();
	public boolean isEmpty();
	public String isummary();
	public String ikeyword();
	public String idesc();
	public int size();
}
