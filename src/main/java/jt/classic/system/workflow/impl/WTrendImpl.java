/*
 * Represents one outgoing link of a workflow step, loaded by reload from a column map. It holds
 * the source step id, the target id that WStepImpl resolves through its flow, a display name, a
 * sort order, step and trend numbers, and a selected flag.
 */
package jt.classic.system.workflow.impl;

import java.util.Map;

import jt.classic.system.workflow.WTrend;

import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.StringTool;

public class WTrendImpl extends AbstractSimpleBean implements WTrend {

	private String stepid;
	private String trendid;
	private int sort;
	private int stepno;
	private int trendno;
	private String name;
	private boolean select;

	public int isort() {
		return this.sort;
	}

	public String istepid() {
		return stepid;
	}

	public int istepno() {
		return stepno;
	}

	/**
	 * @return trendno
	 */
	public int itrendno() {
		return trendno;
	}

	/**
	 * @return trendid
	 */
	public String itrendid() {
		return trendid;
	}

	/**
	 * @return name
	 */
	public String itrendname() {
		return name;
	}

	/**
	 * @return select
	 */
	public boolean iselect() {
		return select;
	}

	public String iobjkey() {
		return null;
	}

	public void reload(Map info) {
		super.reload(info);
		this.name = (String) info.get("TREND_NAME");
		this.stepid = (String) info.get("S_ID");

		this.trendid = (String) info.get("TREND_ID");
		// TREND_SORT is parsed without a default, so it must be present and numeric, unlike S_NO
		// and T_NO, which default to 0.
		this.sort = Integer.parseInt((String) info.get("TREND_SORT"));
		String _select = StringTool.checkString(info.get("TREND_SELECT"), "0");
		// Only the value 1 marks the trend as selected; "2" and a missing value, which defaults to
		// "0", both give false.
		this.select = (Integer.parseInt(_select) == 1) ? true : false;

		this.stepno = Integer.parseInt(StringTool.checkString(info.get("S_NO"), "0"));
		this.trendno = Integer.parseInt(StringTool.checkString(info.get("T_NO"), "0"));
	}

}
