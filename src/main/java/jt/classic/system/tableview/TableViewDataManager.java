/*
 * Saves and reads the data of a table view, which is a primary table plus optional foreign tables,
 * each handled as "single" (one row) or "multi" (rows grouped by list components).
 * remixTableViewData walks the tables in order and writes each row through bwutil on the shared
 * connection. When the view names a listener, each row also goes through that listener's machining
 * before the write (type -4) and after it (type 3), and the whole result goes through it once more
 * at the end (type 13). The primary table is processed first, so the key it yields is placed in
 * cbh, where foreign tables can pick it up through their foreign-key columns.
 * getTableViewDataByPrimaryTableID reads the same structure back by primary key.
 */
package jt.classic.system.tableview;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystemException;
import jt.classic.system.SimpleManager;
import jt.classic.system.listener.IListener;
import jt.classic.system.listener.ListenerCenter;
import jt.classic.system.utils.BaseworkHandleUtil;

import org.limp.basework.Column;
import org.limp.basework.MachiningException;
import org.limp.basework.ProcessorException;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.impl.SimpleBeanImpl;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;

/**
 * Uses conn, bwutil, bwselectutil and trimmerI, which come from SimpleManager and are not declared
 * here, so every read and write runs on the connection the manager was built with.
 */
public class TableViewDataManager extends SimpleManager {

	/**
	 * 统筹表视图数据配置
	 * 
	 * @param tableViewID
	 * @param cbh
	 * @param machining
	 * @param luxurious
	 * @throws ISystemException
	 */
	public Map remixTableViewData(String tableViewID , CommonBean4HSQ cbh , SimpleBeanMachining machining , boolean luxurious) throws ISystemException{
		// The id is looked up in the TableViewCenter singleton, and an unknown id fails with an
		// exception instead of returning null.
		TableView tableView = TableViewCenter.getInstance().getTableView(tableViewID);
		if(tableView == null){
			throw new ISystemException("table-view("+tableViewID+") is null, can't remix-table-view-data.");
		}
		return remixTableViewData(tableView , cbh , machining, luxurious);
	}
	
	/**
	 * 统筹表视图数据配置
	 * 
	 * @param tableView
	 * @param cbh
	 * @param machining
	 * @param luxurious
	 * @throws ISystemException
	 */
	public Map remixTableViewData(TableView tableView , CommonBean4HSQ cbh , SimpleBeanMachining machining , boolean luxurious) throws ISystemException{
		if(tableView == null){
			throw new ISystemException("table-view is null, can't remix-table-view-data.");
		}
		// A non-empty listener id must resolve to a registered listener, whose SimpleBeanMachining
		// drives every machining call below. With an empty id, sbm stays null and all machining
		// steps are skipped.
		String listenerID = tableView.ilistener();
		SimpleBeanMachining sbm = null;
		if(!listenerID.equals("")){
			ListenerCenter lc = ListenerCenter.getInstance();
			IListener lis = lc.getListener(listenerID);
			if(lis == null){
				throw new ISystemException("table-view-listener("+listenerID+") is null.");
			}
			sbm = lis.getSBM();
		}
		// Fixes the processing order: the primary table at index 0, then the foreign tables in
		// their declared order. For example, two foreign tables give an array of length 3.
		Table tables[] = new Table[tableView.iforeigntables() != null ? (tableView.iforeigntables().length+1) : 1];
		tables[0] = tableView.iprimarytable();
		if(tableView.iforeigntables() != null){
			for(int i=0; i<tableView.iforeigntables().length; i++){
				tables[i+1] = tableView.iforeigntables()[i];
			}
		}
		// Holds primary-key values of single tables under their form names, plus, under
		// "componentInList", one entry per list component of the multi tables.
		Map resultData = new HashMap();
		List vclResultList = new ArrayList();
		//附表的主键值按列表组件顺序封装到vclResultMap中
		resultData.put("componentInList", vclResultList);
		for(int i=0; i<tables.length; i++){
			Table table = tables[i];
			// A handle type other than "single" or "multi" leaves the table untouched.
			String handleType = tableView.ihandletype(table.getFakeName());
			if(handleType.equals("single")){
				// Builds this table's bean from the request values in cbh.
				SimpleBean sb = BaseworkUtil.analyzerSimpleBean(table , cbh);
				//luxurious为真或参数中存在表的主键值时，执行remix方法
				if(luxurious || (table.hasPrimaryKey() && sb.getResource().containsKey(table.getPrimaryColumn().getFormName()))){
					//对于附表的从属参数进行值调整
					List colsList = table.foreignKeyColumns();
					// Copies each foreign-key column's value from cbh into the bean under the
					// column's form name, but only when cbh holds the referenced column. This is
					// how a key that an earlier table put into cbh reaches this row.
					Iterator iter = colsList.iterator();
					while(iter.hasNext()){
						Column column = (Column) iter.next();
						if(cbh.getResource().containsKey(column.getForeignColumn())){
							Object value = cbh.getResource().get(column.getForeignColumn());
							sb.getResource().put(column.getFormName(), value);
						}
					}
					// Pre-write machining runs after the foreign keys are filled, so it sees the
					// final values that are about to be written.
					if(sbm != null){
						try {
							sbm.machining(sb, table, cbh, conn, -4);
						} catch (MachiningException ex) {
							throw new ISystemException("table-view machine(type=-4) single("+table.getName()+") data before error.", ex);
						}
					}
					Map temp = null;
					try {
						// manualRemix writes the row and returns a map keyed by column name, which
						// is why the key is read below through getName rather than getFormName.
						temp = bwutil.manualRemix(table, sb, conn);
					} catch (ProcessorException ex) {
						throw new ISystemException("table-view remix single("+table.getName()+") data before error.", ex);
					}
					// The key is published three times: in resultData by form name, and in cbh
					// under both the form name and the column name, so later tables in the loop
					// can match it.
					if(table.hasPrimaryKey()){
						resultData.put(table.getPrimaryColumn().getFormName(), temp.get(table.getPrimaryColumn().getName()));
						cbh.getResource().put(table.getPrimaryColumn().getFormName(), temp.get(table.getPrimaryColumn().getName()));
						cbh.getResource().put(table.getPrimaryColumn().getName(), temp.get(table.getPrimaryColumn().getName()));
					}
					// Merges the stored values, including any generated key, into the bean before
					// post-write machining.
					if(sbm != null){
						sb.getResource().putAll(temp);
						try {
							sbm.machining(sb, table, cbh, conn, 3);
						} catch (MachiningException ex) {
							throw new ISystemException("table-view machine(type=3) single("+table.getName()+") data before error.", ex);
						}
					}
				}
			}else if(handleType.equals("multi")){
				List<ViewComponentInList> vclList = tableView.getComponentList(table);
				if(vclList != null && !vclList.isEmpty()){
					for(int k=0; k<vclList.size(); k++){
						ViewComponentInList cil = vclList.get(k);
						// Each list component gets an entry holding its id and the first
						// primary-key column name. The entry is added even when no rows were
						// submitted for it.
						Map vclResultMap = new HashMap();
						vclResultMap.put("id", cil.id());
						vclResultMap.put("forTablePrimaryColumnName", table.getPrimaryKey()[0]);
						vclResultList.add(vclResultMap);
						
						String counterName = cil.icounterName();
						// Splits cbh into one bean per submitted row, using the component's
						// counter name.
						List list = BaseworkUtil.analyzerSimpleBean(table , counterName , cbh);
						if(list != null && !list.isEmpty()){
							List keyList = new ArrayList();
							// keyList is attached only when rows exist, so an entry without rows
							// has no "resultData" key.
							vclResultMap.put("resultData", keyList);
							for(int j=0; j<list.size(); j++){
								SimpleBean sb = (SimpleBean) list.get(j);
								//luxurious为真或参数中存在附表的主键值时，执行remix方法
								if(luxurious || (table.hasPrimaryKey() && sb.getResource().containsKey(table.getPrimaryColumn().getFormName()))){
									//对于附表的从属参数进行值调整
									List colsList = table.foreignKeyColumns();
									// Same foreign-key copy as in the single case, done for each
									// row.
									Iterator iter = colsList.iterator();
									while(iter.hasNext()){
										Column column = (Column) iter.next();
										if(cbh.getResource().containsKey(column.getForeignColumn())){
											Object value = cbh.getResource().get(column.getForeignColumn());
											sb.getResource().put(column.getFormName(), value);
										}
									}
									if(sbm != null){
										try {
											sbm.machining(sb, table, cbh, conn, -4);
										} catch (MachiningException ex) {
											throw new ISystemException("table-view machine(type=-4) multi("+table.getName()+"_idx("+j+")) data before error.", ex);
										}
									}
									Map temp = null;
									try {
										temp = bwutil.manualRemix(table, sb, conn);
									} catch (ProcessorException ex) {
										throw new ISystemException("table-view remix multi("+table.getName()+"_idx("+j+")) data before error.", ex);
									}
									// Adds one key per written row, or "" when the table has no
									// primary key. Rows skipped by the luxurious check add
									// nothing, so positions follow the written rows, not the
									// submitted ones.
									if(table.hasPrimaryKey()){
										keyList.add(temp.get(table.getPrimaryColumn().getName()));
									}else{
										keyList.add("");
									}
									if(sbm != null){
										sb.getResource().putAll(temp);
										try {
											sbm.machining(sb, table, cbh, conn, 3);
										} catch (MachiningException ex) {
											throw new ISystemException("table-view machine(type=3) multi("+table.getName()+"_idx("+j+")) data after error.", ex);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Final machining runs once with a null table. It receives the same resultData map wrapped
		// under "resultData", so any changes it makes show up in the returned map.
		if(sbm != null){
			SimpleBean resultBean = new SimpleBeanImpl();
			resultBean.getResource().put("resultData", resultData);
			try {
				sbm.machining(resultBean, null, cbh, conn, 13);
			} catch (MachiningException ex) {
				throw new ISystemException("table-view simple-bean-machining(type=13) machine all data error.", ex);
			}
		}
		
		return resultData;
	}
	
	/**
	 * 删除表视图主表中的数据
	 * @param tableView
	 * @param id
	 * @param machining
	 * @throws ISystemException
	 */
	public Map deleteTableViewData(TableView tableView , String id , SimpleBeanMachining machining) throws ISystemException{
		if(tableView == null){
			throw new ISystemException("table-view-manager delete data error, table-view is null.");
		}
		BaseworkHandleUtil bhu = new BaseworkHandleUtil();
		// Hands removal of the primary-table row with this id to BaseworkHandleUtil on the shared
		// connection. The method then returns null.
		bhu.uprootedDelete(tableView.iprimarytable().getName(), id, conn, null);
		
		return null;
	}
	
	public Map getTableViewDataByPrimaryTableID(String tableViewId , String id , SimpleBeanMachining machining) throws ISystemException{
		// Resolves the view by id, then delegates to the TableView overload.
		TableView tableView = TableViewCenter.getInstance().getTableView(tableViewId);
		if(tableView == null){
			throw new ISystemException("table-view-manager get data error, table-view is null.");
		}
		return getTableViewDataByPrimaryTableID(tableView , id , machining);
	}
	
	public Map getTableViewDataByPrimaryTableID(TableView tableView , String id , SimpleBeanMachining machining) throws ISystemException{
		if(tableView == null){
			throw new ISystemException("table-view-manager get data error, table-view is null.");
		}
		// When the id checked by StringTool.checkString is empty, result stays null, nothing is
		// queried, and null is returned.
		String pkId = StringTool.checkString(id);
		Map result = null;
		if(!pkId.equals("")){
			result = new HashMap();
			Table primaryTable = tableView.iprimarytable();
			// A missing primary row is an error, unlike missing foreign rows, which are simply
			// left out.
			Map info = bwselectutil.selectSingleData(primaryTable, pkId);
			if(info == null){
				throw new ISystemException("table-view-manager get data error, table-view("+tableView.id()+") primary-table-data is null.");
			}
			if(machining != null){
				try {
					// Machining (type 0) runs on each row map before it is merged, so its changes
					// land in the result.
					machiningTableViewData(tableView , info , primaryTable , machining);
				} catch (MachiningException ex) {
					throw new ISystemException("machining table-view("+tableView.id()+") primary-table("+primaryTable.getName()+") data error.", ex);
				}
			}
			// Primary columns are merged first and single foreign rows after them, so a same-named
			// key from a foreign row overwrites the primary value.
			result.putAll(info);
			
			Table foreignTables[] = tableView.iforeigntables();
			if(foreignTables != null && foreignTables.length > 0){
				for(int i=0; i<foreignTables.length; i++){
					// Finds the foreign table's column that references the primary key. When there
					// is no such link, the gap is only logged to stderr and that foreign table is
					// skipped.
					Column column = foreignTables[i].foreignKeyColumn4PrimaryTableColumn(tableView.iprimarytable().getPrimaryColumn());
					if(column == null){
						System.err.println("incidence relation is missing between primary-table("+tableView.iprimarytable().getName()+") and foreign-table("+foreignTables[i].getName()+").");
					}else{
						if(tableView.ihandletype(foreignTables[i].getFakeName()).equals("single")){
							Map info1 = bwselectutil.selectSingleData(foreignTables[i], column.getName(), pkId);
							if(info1 != null){
								if(machining != null){
									try {
										machiningTableViewData(tableView , info1 , foreignTables[i] , machining);
									} catch (MachiningException ex) {
										throw new ISystemException("machining table-view("+tableView.id()+") single-foreign-table("+foreignTables[i].getName()+") data error.", ex);
									}
								}
								result.putAll(info1);
							}
						}else if(tableView.ihandletype(foreignTables[i].getFakeName()).equals("multi")){
							List<ViewComponentInList> vclList = tableView.getComponentList(foreignTables[i]);
							if(vclList != null && !vclList.isEmpty()){
								for(int k=0; k<vclList.size(); k++){
									ViewComponentInList cil = vclList.get(k);
									if(cil != null){
										List foreignInfoList = null;
										// With neither group-by nor order-by set, the plain
										// selectMultiData is used. Otherwise the SQL is built with
										// the group-by text appended as an extra AND condition and
										// the order-by text as ORDER BY. For example, groupBy
										// "STATUS = 1" and orderBy "IDX" give SELECT * FROM T
										// WHERE FK = ? AND STATUS = 1 ORDER BY IDX.
										if(cil.igroupBy().equals("") && cil.iorderBy().equals("")){
											foreignInfoList = bwselectutil.selectMultiData(foreignTables[i], column.getName(), pkId, null, null);
										}else{
											String sql = "SELECT * FROM "+foreignTables[i].getName()+" WHERE "+column.getName()+" = ?";
											if(!cil.igroupBy().equals("")){
												sql += " AND "+cil.igroupBy();
											}
											if(!cil.iorderBy().equals("")){
												sql += " ORDER BY "+cil.iorderBy();
											}
											foreignInfoList = trimmerI.searchMultiData(sql, (new Object[]{pkId}));
										}
										if(foreignInfoList != null && !foreignInfoList.isEmpty()){
											for(int j=0; j<foreignInfoList.size(); j++){
												// Each row map is machined in place, and the list is
												// stored under the component id only when it is
												// non-empty.
												Map temp = (Map) foreignInfoList.get(j);
												if(machining != null){
													try {
														machiningTableViewData(tableView , temp , foreignTables[i] , machining);
													} catch (MachiningException ex) {
														throw new ISystemException("machining multi-table-view("+tableView.id()+") table("+foreignTables[i].getName()+") data error.", ex);
													}
												}
											}
											result.put(cil.id() , foreignInfoList);
										}
									}
								}
							}
						}
					}
				}
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Puts the view into the caller's map under THIZTABLEVIEW before loading it into a fresh bean.
	 * That entry stays in the map, so it also appears in the data the caller later merges.
	 * Machining runs as type 0 with no cbh.
	 */
	private void machiningTableViewData(TableView tableView , Map info , Table table , SimpleBeanMachining machining) throws MachiningException{
		if(info != null && machining != null){
			SimpleBean resultBean = new SimpleBeanImpl();
			info.put("THIZTABLEVIEW", tableView);
			resultBean.reload(info);
			machining.machining(resultBean, table, null, conn, 0);
		}
	}
	
	public TableViewDataManager(Connection conn) {
		super(conn);
	}
	public TableViewDataManager() {
	}

}
