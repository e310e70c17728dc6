/*
 * Describes a workflow plug loaded from a map: its id, a numeric type, the name of a handler class
 * and the workflow object it belongs to. ihandler turns the handler name into a new handler
 * instance by reflection and passes this plug to it, so reload must run first for a configured
 * class to be used.
 */
package jt.classic.system.workflow.impl;

import java.util.HashMap;
import java.util.Map;

import jt.classic.system.workflow.WObject;
import jt.classic.system.workflow.WPlug;
import jt.classic.system.workflow.WPlugHandler;
import jt.classic.system.workflow.WorkflowException;

import org.limp.basework.AbstractSimpleBean;
import org.limp.mine.StringTool;

public class WPlugImpl extends AbstractSimpleBean implements WPlug {

    /**
     * default plug handler.
     */
    private static final String DEFAULT_HANDLER =
            "jt.classic.system.workflow.impl.DefaultWPlugHandler";
    
    private WObject obj;
    
    /**
     * Stays 1 until reload finds a TYPE key.
     */
    private int type = 1; // plug type

    private String handleName;

    private String sid;

    public WPlugHandler ihandler() throws WorkflowException {
        WPlugHandler handler = null;
        try {
            // An empty checked name selects the default handler class; otherwise the trimmed name
            // is loaded.
            if (StringTool.checkString(handleName).equals("")) {
                handler =
                        (WPlugHandler) Class.forName(DEFAULT_HANDLER).
                        newInstance();
            } else {
                handler = (WPlugHandler) Class.forName(handleName.trim()).
                        newInstance();
            }
            // A new handler is built on every call, and it receives this plug under "WPLUG" so it
            // can read the plug's data.
            @SuppressWarnings("rawtypes")
			Map temp = new HashMap();
            temp.put("WPLUG", this);
            handler.reload(temp);
            return handler;
        } catch (Exception ex) {
            // A missing class, a class that is not a WPlugHandler, or a failing reload all end up
            // wrapped here.
            throw new WorkflowException("get plug handler error.",
                    ex);
        }
    }

    public String isid() {
        return sid;
    }

    public int itype() {
        return type;
    }

    public WObject iobject() {
        return obj;
    }
    
    @SuppressWarnings("rawtypes")
	public void reload(Map info) {
        if (info != null) {
            this.info = info;
            sid = (String) this.info.get("SID");
            // TYPE must hold decimal text, so "2" gives 2; non-numeric text makes parseInt throw
            // out of reload.
            type = this.info.containsKey("TYPE") ?
                   Integer.parseInt((String) this.info.get("TYPE")) :
                   1;
            handleName = (String) this.info.get("HANDLER");
            obj = (WObject) this.info.get("WOBJECT");
        }
    }


}
