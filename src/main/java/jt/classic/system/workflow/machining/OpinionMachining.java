/*
 * Hook that, for machining type 13 only, links a saved opinion record to its workflow activity by
 * writing a row to WF_ACTIVITY_OBJ. The activity, instance, object key and table-view ids come
 * from the resource map. The opinion's key value is read from the request attribute named after
 * the first primary-key column of the table view's primary table. A row is inserted only when no
 * row with the same table name, key value, table view, activity and instance already exists, so
 * saving again adds nothing.
 */
package jt.classic.system.workflow.machining;

import java.sql.Connection;

import jt.classic.system.tableview.TableView;
import jt.classic.system.tableview.TableViewCenter;

import org.limp.basework.MachiningException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DataTrimmerI;

public class OpinionMachining implements SimpleBeanMachining {

	@Override
	public SimpleBean machining(SimpleBean bean, Table table, CommonBean4HSQ cbh, Connection conn, int type)
			throws MachiningException {
		
		// machining type for workflow opinions
		if (type == 13) {
			String actId = (String) cbh.getResource().get("actId");
			String insId = (String) cbh.getResource().get("insId");
			String objectKey = (String) cbh.getResource().get("key");
			String opinionTableViewID = (String) cbh.getResource().get("opinionTableViewID");
			
			TableView tableView = TableViewCenter.getInstance().getTableView(opinionTableViewID);
			// An unknown table-view id fails here, before any database access.
			if (tableView == null)
				throw new MachiningException(new StringBuilder("workflow opinion-table-view(").append(opinionTableViewID).append(") is still missing.").toString());
			
			Table primaryTable = tableView.iprimarytable();
			// Only the first primary-key column is used, so any further key columns do not take
			// part in the match.
			String opinionKeyValue = (String) cbh.getRequest().getAttribute(primaryTable.getPrimaryKey()[0]);
			String sql = "SELECT A_ID FROM WF_ACTIVITY_OBJ WHERE TABLENAME = ? AND KEYVALUE = ? AND TABLEVIEW = ? AND A_ID = ? AND INS_ID = ?";
			DataTrimmerI dtl = new DataTrimmerI(conn);
			if (!dtl.haveMoreData(sql, new Object[]{primaryTable.getName(),opinionKeyValue,opinionTableViewID,actId,insId})) {
				sql = "INSERT INTO WF_ACTIVITY_OBJ (A_ID,INS_ID,OBJ_KEY,TABLEVIEW,TABLENAME,KEYVALUE) VALUES (?,?,?,?,?,?)";
				try {
					DataTrimmerI trimmer = new DataTrimmerI(conn);
					// A false result is thrown inside the try block and then caught and re-wrapped
					// below, so the caller always gets the wrapping MachiningException.
					if (!trimmer.execute(sql, new Object[]{actId,insId,objectKey,opinionTableViewID,primaryTable.getName(),opinionKeyValue}))
						throw new MachiningException("save workflow opinion error.");
				}catch(Exception ex){
					throw new MachiningException("save workflow opinion error.",ex);
				}
			}
		}
		// Every type, including 13, returns null.
		return null;
	}

}
