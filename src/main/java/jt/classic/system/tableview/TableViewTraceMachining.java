/*
 * Machining step that acts only for type -1, stamping the bean with the current time from
 * DateTrimmer, the session user's id, name and number, and the request's remote address. Every
 * other type leaves the bean untouched. It always returns null, so the changed bean passed in
 * carries the result.
 */
package jt.classic.system.tableview;

import java.sql.Connection;

import jt.classic.system.context.ISystemContext;
import jt.classic.system.user.IUser;

import org.limp.basework.MachiningException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DateTrimmer;

public class TableViewTraceMachining implements SimpleBeanMachining {

	public TableViewTraceMachining() {
	}

	@Override
	public SimpleBean machining(SimpleBean bean, Table table, CommonBean4HSQ cbh, Connection conn, int type) throws MachiningException {
		if(type == -1){
			// Requires a cbh whose request has a logged-in session user.
			IUser user = (IUser) ISystemContext.getSessionUser(cbh.getRequest());
			bean.getResource().put("modifyTime", DateTrimmer.getYMDHMS());
			bean.getResource().put("userId", user.id());
			bean.getResource().put("userName", user.iname());
			bean.getResource().put("userNumber", user.inumber());
			bean.getResource().put("ip", cbh.getRequest().getRemoteAddr());
		}
		return null;
	}

}
