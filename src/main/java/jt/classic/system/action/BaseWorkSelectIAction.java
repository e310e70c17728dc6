/*
 * Reads rows of a registered table that match a caller-chosen column, and returns them as JSON
 * with attachment lists merged in. Both the table and the column are checked against the registry,
 * and a failed check gives success false. handleType chooses the mode: single puts one row under
 * data, and multi puts all matching rows under list. In both modes, attachments are looked up by
 * each row's own primary key value rather than by the request id. Any other handleType leaves
 * returnMap empty, so the reply is {}. The connection is closed in finally.
 */
package jt.classic.system.action;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.utils.AnnexTool;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.DataTrimmerI.DataItemList;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;

public class BaseWorkSelectIAction extends Action
{
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		Connection conn = null;
		//在系统中，以CommonBean4HSQ作为所有的页面数据的传输载体
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		//获取所有的页面数据
		Map param = cb.getResource();
		String id = StringTool.checkString(param.get("id"));
		String columnName = StringTool.checkString(param.get("columnName"));
		String tableName = StringTool.checkString(param.get("tableName"));
		String handleType = StringTool.checkString(param.get("handleType"));
		String orderByName = StringTool.checkString(param.get("orderByName"));
		String orderBy = StringTool.checkString(param.get("orderBy"));
		
		Map returnMap = new HashMap();
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		if(center.containsTable(tableName))
		{
			Table table = center.findTable(tableName);
			// columnName is placed into the WHERE clause as given, so this registry check is what
			// limits it to a real column of the table.
			if(!table.containsColumn(columnName))
			{
				returnMap.put("success", false);
			}else
			{
				try
				{
					//获得系统使用的数据库连接池
					SystemDataSource ds = SystemDataSource.getInstance();
					//获得一个数据库连接
					conn = ds.getConnection();
					// The filter column comes from the request; for example, columnName=PARENT_ID
					// with id=42 gives SELECT * FROM <table> WHERE PARENT_ID = ? bound to 42.
					String sql = (new StringBuilder("SELECT * FROM ")).append(table.getName()).append(" WHERE ").append(columnName).append(" = ?").toString();
					//排序字段必须是表中的列，排序方式只允许ASC或DESC
					if(!orderByName.equals("") && table.containsColumn(orderByName))
					{
						orderBy = "DESC".equalsIgnoreCase(orderBy) ? "DESC" : "ASC";
						sql = (new StringBuilder(String.valueOf(sql))).append(" ORDER BY ").append(orderByName).append(" ").append(orderBy).toString();
					}
					DataTrimmerI trimmer = new DataTrimmerI(conn);
					DataItemList dil = trimmer.createDIL();
					dil.set(id);
					// The comparison is exact and case-sensitive, so "Single" or "MULTI" match
					// neither branch.
					if(handleType.equals("single"))
					{
						//从数据库中读取一条信息数据，如果不能匹配到具体的数据，返回值可能会是null
						Map map = trimmer.searchSingleData(sql, dil);
						//如果存在附件，就需要读取对应的附件数据
						if(map != null && table.hasPrimaryKey())
						{
							//这里判断一下对应的数据表是否声明了拥有附件字段，如果是，需要把所有对应的附件都读取到内存中
							if(table.hasAnnex())
							{
								Column column = table.column(table.getPrimaryKey()[0]);
								// id holds the value of columnName, not of the key, so the key is
								// read back from the row. The cast needs the first primary key
								// column to come back as a String.
								String keyValue = (String)map.get(column.getName());
								//通过声明表的xml文件读取到附件字段的位置，列表按照xml文件定义的先后来排序
								String annexItems[] = table.getAnnex();
								//创建附件处理工具，辅助进行附件的读取
								AnnexTool annexTool = new AnnexTool(conn);
								for(int i = 0; i < annexItems.length; i++)
								{
									String annexName = annexItems[i];
									Column annexColumn = table.column(annexName);
									AnnexInfo annexs[] = (AnnexInfo[])null;
									//表单名不是ALLFREE或ALLRESTRICT时按表单名读取附件，否则读取该记录的全部附件
									if(!"ALLFREE".equals(annexColumn.getFormName().toUpperCase()) && !"ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase()))
										annexs = annexTool.getAnnexs(keyValue, table.getName(), annexColumn.getFormName());
									else
										annexs = annexTool.getAnnexs(keyValue, table.getName());
									//将读取到的附件对象加入到Map中，框架中规定附件对象依然存放在对应的Column名称为key的位置上
									if(annexs != null && annexs.length > 0)
									{
										List annexList = new ArrayList();
										for(int kk = 0; kk < annexs.length; kk++)
										{	
											AnnexInfo ai = annexs[kk];
											Map annexInfo = AnnexTool.getAnnexInfo4JSONMap(ai);
											annexList.add(annexInfo);
										}	
										map.put(annexColumn.getName(), annexList);
									}
								}
							}
						}
						if(map != null)
						{
							returnMap.put("success", true);
							returnMap.put("data", map);
						}else
						{
							
							// A missing row still reports success true, only without a data key,
							// so callers must test for data rather than for success.
							returnMap.put("success", true);
						}
					}else if(handleType.equals("multi"))
					{
						//从数据库读取多条关联数据
						List list = trimmer.searchMultiData(sql, dil);
						// A null or empty result skips enrichment but still reports success true,
						// with list null or empty.
						if(list != null && !list.isEmpty())
						{
							for(int i = 0; i < list.size(); i++)
							{
								Map map = (Map)list.get(i);
								// Rows are enriched only when the table has both a primary key and
								// annex columns; a new AnnexTool is made for each row on the
								// shared connection.
								if(table.hasPrimaryKey() && table.hasAnnex())
								{	
									Column column = table.column(table.getPrimaryKey()[0]);
									String keyValue = (String)map.get(column.getName());
									String annexItems[] = table.getAnnex();
									AnnexTool annexTool = new AnnexTool(conn);
									for(int j = 0; j < annexItems.length; j++)
									{
										String annexName = annexItems[j];
										Column annexColumn = table.column(annexName);
										AnnexInfo annexs[] = (AnnexInfo[])null;
										// This is the same form-name rule as in single mode, with
										// the branches in the other order.
										if("ALLFREE".equals(annexColumn.getFormName().toUpperCase()) || "ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase()))
											annexs = annexTool.getAnnexs(keyValue, table.getName());
										else
											annexs = annexTool.getAnnexs(keyValue, table.getName(), annexColumn.getFormName());
										if(annexs != null && annexs.length > 0)
										{
											List annexList = new ArrayList();
											for(int kk = 0; kk < annexs.length; kk++)
											{
												AnnexInfo ai = annexs[kk];
												Map annexInfo = AnnexTool.getAnnexInfo4JSONMap(ai);
												annexList.add(annexInfo);
											}
											map.put(annexColumn.getName(), annexList);
										}
									}
								}
							}
						}
						returnMap.put("success", true);
						//列表数据（含附件数据）直接放入返回值，转换为json数据
						returnMap.put("list", list);
					}
				}catch(Exception ex)
				{
					// In either mode, data or list is put only after every read has succeeded, so
					// this path carries only success false and the exception message.
					returnMap.put("success", false);
					returnMap.put("msg", ex.getMessage());
					//出现异常输出异常信息到控制台及日志文件中
					ISystem.catchException(request, this, ex);
				}
				finally
				{
					//关闭数据库连接
					SystemDataSource.closeConnection(conn);
				}
			}
		}else
		{
			returnMap.put("success", false);
		}
		request.setAttribute("result", JSON.toJSONString(returnMap));
		return mapping.findForward("jsonresult");
	}

}
