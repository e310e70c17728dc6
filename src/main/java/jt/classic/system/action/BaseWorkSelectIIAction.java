/*
 * Reads one primary-table record and, on request, its child-table lists, all driven by one JSON
 * request parameter. jsonparams carries id, primaryTable and an optional foreignTables array, and
 * each array entry names a child table, an optional listid key and ordering. BaseworkSelectUtil
 * reads everything on one pooled connection. It loads the primary row first, then, for each child
 * table, the rows whose foreign-key column refers to the primary key, and stores each list in the
 * primary row map. ResultJsonLoader writes the success or error JSON onto the request before the
 * jsonresult forward.
 */
package jt.classic.system.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.utils.BaseworkSelectUtil;
import jt.classic.system.utils.ResultJsonLoader;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.Column;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.StringTool;

public class BaseWorkSelectIIAction extends Action
{
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		Connection conn = null;
		//在系统中，以CommonBean4HSQ作为所有的页面数据的传输载体
		CommonBean4HSQ cb = new CommonBean4HSQ(request);
		//获取所有的页面数据
		Map param = cb.getResource();
		String jsonparams = StringTool.checkString(param.get("jsonparams"));
		JSONObject jsonobj = JSONObject.parseObject(jsonparams);
		// A jsonparams that parses to null is reported as an error without opening a connection.
		if(jsonobj == null)
		{
			ResultJsonLoader.loadErrorJson(request, "jsonparams is null.");
		}else
		{
			String id = StringTool.checkString(jsonobj.get("id"));
			String primaryTableName = StringTool.checkString(jsonobj.get("primaryTable"));
			TableRegisterCenter center = TableRegisterCenter.getInstance();
			if(center.containsTable(primaryTableName))
			{
				Table primaryTable = center.findTable(primaryTableName);
				try
				{
					//获得系统使用的数据库连接池
					SystemDataSource ds = SystemDataSource.getInstance();
					//获得一个数据库连接
					conn = ds.getConnection();
					//建立一个BaseworkSelectUtil对象，来处理数据库的读取和其他一些逻辑
					BaseworkSelectUtil selectUtil = new BaseworkSelectUtil(conn);
					//读取主表的信息数据
					Map resultData = selectUtil.selectSingleData(primaryTable, id);
					if(resultData != null)
					{
						//判断是否还需要读取从表数据，如果需要，则读取对应的数据
						boolean wantForeign = jsonobj.containsKey("foreignTables");
						// Only the key's presence is checked. Its value must be a JSONArray of
						// JSONObjects, or the casts below throw and the catch returns an error.
						if(wantForeign)
						{
							//接下来，读取从表数据
							//先获取主表主键
							Column keyColumn = primaryTable.column(primaryTable.getPrimaryKey()[0]);
							JSONArray foreignTables = (JSONArray)jsonobj.get("foreignTables");
							for(int i = 0; i < foreignTables.size(); i++)
							{
								//遍历数据，并读取从表数据
								JSONObject itemObject = (JSONObject)foreignTables.get(i);
								//获取到目标数据表名，listid可有可无，如果没有他，则会使用从表表名作为保存列表数据的key保存整个列表数据，方便之后在页面中的使用
								String foreignTableName = StringTool.checkString(itemObject.get("foreignTable"));
								String listid = StringTool.checkString(itemObject.get("listid"));
								// For example, foreignTable "ITEMS" with no listid stores the list
								// under "ITEMS"; if two entries give the same key, the later list
								// replaces the earlier one in resultData.
								listid = StringTool.defaultForEmpty(listid, foreignTableName);
								//排序列名和排序方式
								String orderby = (String)itemObject.get("orderby");
								String sort = (String)itemObject.get("sort");
								//通过从表的表名，在表缓存中获取到对应的表信息
								Table foreignTable = center.findTable(foreignTableName);
								//查询主从表的外键所对应的从表的那个列
								Column foreignColumn = foreignTable.foreignKeyColumn4PrimaryTableColumn(keyColumn);
								//当确定了从表列名以后，可以通过selectMultiData方法来多条读取从表的数据列表，最终返回的将会是List类型
								//比较特殊的地方是，因为主从表之间是一对多的关系，所以不能直接使用selectSingleData方法来读取单个列表
								List foreignData = selectUtil.selectMultiData(foreignTable, foreignColumn.getName(), id, orderby, sort);
								//将从表的列表数据加入到主表数据的Map中，此时resultData就是一个带着从表列表数据的map了，并加入了一个listid作为key来保存从表数据
								resultData.put(listid, foreignData);
							}
						}
						// Child lists are read only after the primary row is found; a missing
						// primary row gives success with null data and no child reads.
						ResultJsonLoader.loadSuccessJson(request, resultData);
					}else
					{
						//如果为空，返回不包含任何数据的成功json
						ResultJsonLoader.loadSuccessJson(request, null);
					}
				}catch(Exception ex)
				{
					ResultJsonLoader.loadErrorJson(request, ex.getMessage());
					//出现异常输出异常信息到控制台及日志文件中
					ISystem.catchException(request, this, ex);
				}
				finally
				{
					//关闭数据库连接
					SystemDataSource.closeConnection(conn);
				}
			}else
			{
				ResultJsonLoader.loadErrorJson(request, "primary table not exists.");
			}
		}
		return mapping.findForward("jsonresult");
	}

}
