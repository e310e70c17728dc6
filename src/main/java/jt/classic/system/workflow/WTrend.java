package jt.classic.system.workflow;

import org.limp.basework.SimpleBean;

/**
 * 工作流范式对象的流转关系.
 */
public interface WTrend extends SimpleBean{

	/**
	 * 步骤ID
	 */
	public String istepid();

	/**
	 * 步骤唯一标示
	 */
	public int istepno();

	/**
	 * 流转关系ID
	 */
	public String itrendid();

	/**
	 * 流转关系唯一标示
	 */
	public int itrendno();

	/**
	 * 流转关系名称
	 */
	public String itrendname();

	/**
	 * 排序号
	 */
	public int isort();

	/**
	 * 是否选中
	 */
	public boolean iselect();

	/**
	 * 步骤范式
	 */
	public String iobjkey();

}
