/*
 * Holds one inner-section record read from a map and builds a handler for it by reflection. reload
 * must run first: it reads PARTS, MEMO, INNER (parsed as an int) and HANDLER from the map.
 * ihandler then instantiates the named handler class, or the default class when the name is blank,
 * and passes this object to the handler's reload under the key INNER.
 */
package jt.classic.system.workflow.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jt.classic.system.workflow.WInner;
import jt.classic.system.workflow.WInnerHandler;
import jt.classic.system.workflow.WorkflowException;

import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.StringTool;

public class WInnerImpl extends AbstractSimpleBean implements WInner {

	private static final String DEFAULT_HANDLER = "jt.classic.system.workflow.impl.DefaultWInnerHandler";

	private List list;

	private String memo;

	private int inner;

	private String handleName;

	public List ipart() {
		return list;
	}

	public String imemo() {
		return memo;
	}

	public int inner() {
		return inner;
	}

	public WInnerHandler ihandler() throws WorkflowException {
		WInnerHandler handler = null;

		// The local variable starts as null, so every call creates and reloads a new handler
		// instance. Any failure to load or instantiate the class comes back wrapped in
		// WorkflowException.
		if (handler == null) {
			try {
				if (StringTool.checkString(handleName).equals("")) {
					handler = (WInnerHandler) Class.forName(DEFAULT_HANDLER).newInstance();
				} else {
					handler = (WInnerHandler) Class.forName(handleName.trim()).newInstance();
				}
			} catch (Exception ex) {
				throw new WorkflowException("get inner handler error.", ex);
			}
			Map map = new HashMap();
			map.put("INNER", this);
			handler.reload(map);
		}
		return handler;
	}

	public void reload(Map info) {
		this.info = info;
		list = (List) info.get("PARTS");
		memo = (String) info.get("MEMO");
		// INNER must be a numeric string; a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		inner = Integer.parseInt((String) info.get("INNER"));
		handleName = (String) info.get("HANDLER");
	}
}
