/*
 * Loads one row of a registered table by its primary key and returns it as JSON through the
 * jsonresult forward. The table name is checked against TableRegisterCenter first, and an unknown
 * table gives success false without opening a connection. Inside the try, the query is built on
 * the table's first primary key column and may be ordered. It is run through DataTrimmerI, and if
 * the table declares annex columns, each column's attachment list is stored in the row map under
 * that column's name. The connection is closed in finally on every path.
 */
package jt.classic.system.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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

public class BaseWorkSelectAction extends Action
{
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		Connection conn = null;
		//在系统中，以CommonBean4HSQ作为所有的页面数据的传输载体
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		//获取所有的页面数据
		Map param = cb.getResource();
		String id = StringTool.checkString(param.get("id"));
		String tableName = StringTool.checkString(param.get("tableName"));
		String orderByName = StringTool.checkString(param.get("orderByName"));
		String orderBy = StringTool.checkString(param.get("orderBy"));
		
		Map returnMap = new HashMap();
		TableRegisterCenter center = TableRegisterCenter.getInstance();
		if(center.containsTable(tableName))
		{
			Table table = center.findTable(tableName);
			try
			{
				//获得系统使用的数据库连接池
				SystemDataSource ds = SystemDataSource.getInstance();
				//获得一个数据库连接
				conn = ds.getConnection();
				//获得当表中的主键column
				Column column = table.column(table.getPrimaryKey()[0]);
				// Only the first primary key column is used, so for a composite key the WHERE
				// clause matches on that column alone.
				String sql = (new StringBuilder("SELECT * FROM ")).append(table.getName()).append(" WHERE ").append(column.getName()).append(" = ?").toString();
				//根据排序字段排序，排序字段必须是表中的列，排序方式只允许ASC或DESC
				if(!orderByName.equals("") && table.containsColumn(orderByName))
				{
					// Any orderBy other than DESC, in any case and including empty, becomes ASC,
					// so only these two keywords reach the SQL; orderByName is appended only after
					// containsColumn has accepted it.
					orderBy = "DESC".equalsIgnoreCase(orderBy) ? "DESC" : "ASC";
					sql = (new StringBuilder(String.valueOf(sql))).append(" ORDER BY ").append(orderByName).append(" ").append(orderBy).toString();
				}
				//创建这个DataTrimmerI对象来辅助对数据的读取
				DataTrimmerI trimmer = new DataTrimmerI(conn);
				DataItemList dil = trimmer.createDIL();
				dil.set(id);
				//从数据库中读取一条信息数据，如果不能匹配到具体的数据，返回值将会是null
				Map map = trimmer.searchSingleData(sql, dil);
				//如果存在附件，就需要读取对应的附件数据
				if(map != null)
				{
					//这里判断一下对应的数据表是否声明了拥有附件字段，如果是，需要把所有对应的附件都读取到内存中
					if(table.hasAnnex())
					{
						//通过声明表的xml文件读取到附件字段的位置，列表按照xml文件定义的先后来排序
						String annexItems[] = table.getAnnex();
						//创建附件处理工具，辅助进行附件的读取
						AnnexTool annexTool = new AnnexTool(conn);
						for(int i = 0; i < annexItems.length; i++)
						{
							String annexName = annexItems[i];
							// getFormName() is upper-cased below, so the ALLFREE and ALLRESTRICT
							// checks ignore case, and each annex column must have a non-null form
							// name.
							Column annexColumn = table.column(annexName);
							AnnexInfo annexs[] = (AnnexInfo[])null;
							//表单名不是ALLFREE或ALLRESTRICT时按表单名读取附件，否则读取该记录的全部附件
							if(!"ALLFREE".equals(annexColumn.getFormName().toUpperCase()) && !"ALLRESTRICT".equals(annexColumn.getFormName().toUpperCase()))
								annexs = annexTool.getAnnexs(id, table.getName(), annexColumn.getFormName());
							else
								annexs = annexTool.getAnnexs(id, table.getName());
								
							//将读取到的附件对象加入到Map中，框架中规定附件对象依然存放在对应的Column名称为key的位置上
							if(annexs != null && annexs.length > 0)
							{
								// A null or empty attachment result leaves the column's row value
								// unchanged; otherwise the value becomes a list with one map per
								// attachment, built by getAnnexInfo4JSONMap and kept in the order
								// returned.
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
					// The write after the if block serialises the same returnMap and replaces this
					// attribute.
					request.setAttribute("result", JSONObject.toJSONString(returnMap));
				}else
				{
					//如果为空，说明没有数据
					returnMap.put("success", false);
				}
			}catch(Exception ex)
			{
				// A SQL or attachment error reports success false with the exception message, and
				// no data key is set.
				returnMap.put("success", false);
				returnMap.put("msg", ex.getMessage());
				//出行异常输出异常信息到控制台及日志文件中
				ISystem.catchException(request, this, ex);
			}
			finally
			{
				//关闭数据库连接
				SystemDataSource.closeConnection(conn);
			}
		}else
		{
			returnMap.put("success", false);
		}
		// Every path ends here, so the reply always carries returnMap; for example, an
		// unregistered tableName gives {"success":false}.
		request.setAttribute("result", JSON.toJSONString(returnMap));
		//页面路径约定，-jsonresult，则会引向约定的jsp页面
		return mapping.findForward("jsonresult");
	}

}
