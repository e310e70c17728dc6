/*
 * Applies page data as updates to one or more registered tables in a single transaction,
 * optionally passing through a listener's SimpleBeanMachining hooks. tableNames, handleTypes and
 * counterNames are parallel comma lists, and each position names a table and whether it is updated
 * from one bean or from a counted list of beans. Each bean goes through listener phase -2, then
 * manualUpdate, then phase 1. Phase 11 runs once before commit, and after the connection is closed
 * the listener gets 2000 or -2000. The reply is JSON, or a redirect when forward is given.
 */
package jt.classic.system.action;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.listener.IListener;
import jt.classic.system.listener.ListenerCenter;
import jt.classic.system.log.LogManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.utils.SystemTool;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.SimpleBean;
import org.limp.basework.SimpleBeanMachining;
import org.limp.basework.Table;
import org.limp.basework.analyzer.TableRegisterCenter;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.basework.tools.BaseworkUtil;
import org.limp.mine.StringTool;

public class BaseWorkUpdateAction extends Action
{
	  /*
		 * 这里定义规范说明下
		 * 每次对数据表进行操作时，传递到后台的页面参数中会有一个handleType
		 * single或是multi
		 * 当单体操作时值为single,如果是多项操作时值为multi
		 */
	
	  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	  {
	    Connection conn = null;
	    ActionForward forward = null;
	    //在系统中，以CommonBean4HSQ作为所有的页面数据的传输载体
	    CommonBean4HSQ cb = new CommonBean4HSQ(request);
	    //获取所有的页面数据
	    Map param = cb.getResource();
	    // An empty tableNames skips all work, so returnMap stays empty and the JSON reply is {}
	    // unless a redirect is requested.
	    String tableNames = StringTool.checkString(param.get("tableNames"));
	    String handleTypes = StringTool.checkString(param.get("handleTypes"));
	    String counterNames = StringTool.checkString(param.get("counterNames"));
	    String listenerID = StringTool.checkString(param.get("listener"));
	    //读取一个fwname来判断需要跳转到新加入的页面
	    String fwname = SystemTool.localURL(StringTool.checkString(param.get("forward")));
	    //声明返回值
	    Map returnMap = new HashMap();
	    if(!tableNames.equals(""))
	    {
	    	// doBasework turns false when a listener is named but cannot be found or its getSBM()
	    	// throws; no table is then updated and the reply carries success false.
	    	boolean doBasework = true;
	    	//定义一个BaseworkSimpleBean处理类实体
	    	SimpleBeanMachining sbm = null;
	    	//如果指定了监听器，放入此地进行处理
	    	if(!listenerID.equals(""))
	    	{
	    		ListenerCenter lc = ListenerCenter.getInstance();
	    		IListener lis = lc.getListener(listenerID);
	    		if(lis == null)
	    		{
	    			doBasework = false;
	    			returnMap.put("success", false);
	    			returnMap.put("msg", new StringBuilder("listener[").append(listenerID).append("] is null.").toString());
	    			ISystem.catchErrorMessage(request, new StringBuilder("listener[").append(listenerID).append("] is null.").toString());
	    		}else
	    		{
	    			try
	    			{
	    				sbm = lis.getSBM();
	    			}catch(Exception ex)
	    			{
	    				doBasework = false;
	    				returnMap.put("success", false);
	    				returnMap.put("msg", ex.getMessage());
	    				//出现异常输出异常信息到控制台及日志文件中
	    				ISystem.catchException(request, this, ex);
	    			}
	    		}
	    	}//listener
	    	if(doBasework)
	    	{	
	    		// Positions are matched by index. For example, tableNames "A,B" with handleTypes
	    		// "single" gives B an empty handleType, which matches neither branch, so B is
	    		// skipped without an error.
	    		String tablestr[] = tableNames.split(",");
	    		String handlestr[] = handleTypes.split(",");
	    		String counterstr[] = counterNames.split(",");
	    		// outro becomes 2000 only after commit, so an exception anywhere before that
	    		// leaves -2000 for the final listener call.
	    		int outro = -2000;
	    		try
	    		{
	    			//获得系统使用的数据库连接池
	    			SystemDataSource ds = SystemDataSource.getInstance();
	    			//获得一个数据库连接
	    			conn = ds.getConnection();
	    			//定义一个日志管理帮助实例
	    			LogManager lm = new LogManager(conn);
	    			//获取当前会话用户，没有则创建访客用户
	    			IUser user = ISystemContext.getSessionUser(request);
	    			// Each update is logged with a user, so a request with no session user is
	    			// logged under a guest user.
	    			if(user == null)
	    			{
	    				user = UserManager.createGuestUser();
	    			}
	    			Map result = new HashMap();
	    			//定义一个BaseworkUtil
	    			BaseworkUtil util = new BaseworkUtil();
	    			for(int i = 0; i < tablestr.length; i++)
	    			{
	    				String tableName = StringTool.checkString(tablestr[i]);
	    				String handleType = StringTool.checkString(i < handlestr.length ? handlestr[i] : "");
	    				String counterName = StringTool.checkString(i < counterstr.length ? counterstr[i] : "");
	    				//获得数据表的实例
	    				TableRegisterCenter center = TableRegisterCenter.getInstance();
	    	    		Table table = center.findTable(tableName);
	    	    		//判断是否时单表操作这些数据
	    	    		if(handleType.equals("single"))
	    	    		{
	    	    			// Single mode builds one bean for this table from the whole page data.
	    	    			SimpleBean sb = BaseworkUtil.analyzerSimpleBean(table, cb);
	    	    			if(sbm != null)
	    	    			{
	    	    				// Phase -2 runs before the write and gets the same connection as
	    	    				// the update.
	    	    				sbm.machining(sb, table, cb, conn, -2);
	    	    			}
	    	    			Map temp = util.manualUpdate(table, sb, conn);
	    	    			// The log entry records the remote address and the update result
	    	    			// rendered as a string.
	    	    			lm.log(user, request.getRemoteAddr(), "", "", tableName, "update", StringTool.checkString(temp));
	    	    			result.putAll(temp);
	    	    			if(sbm != null)
	    	    			{
	    	    				// The update result is merged into the bean so that phase 1 sees
	    	    				// the values returned by manualUpdate.
	    	    				sb.getResource().putAll(temp);
	    	    				sbm.machining(sb, table, cb, conn, 1);
	    	    			}
	    	    		}else if(handleType.equals("multi"))
	    	    		{
	    	    			// Multi mode splits the page data into beans using counterName, and
	    	    			// each bean runs the same -2, update, 1 sequence as single mode.
	    	    			List list = BaseworkUtil.analyzerSimpleBean(table, counterName ,cb);
	    	    			if(list != null && !list.isEmpty())
	    	    			{
	    	    				for(int j = 0; j < list.size(); j++)
	    	    				{
	    	    					SimpleBean sb = (SimpleBean)list.get(j);
	    	    					if(sbm != null)
	    	    					{
	    	    						sbm.machining(sb, table, cb, conn, -2);
	    	    					}
	    	    					Map temp = util.manualUpdate(table, sb, conn);
	    	    					lm.log(user, request.getRemoteAddr(), "", "", tableName, "update", StringTool.checkString(temp));
	    	    					if(sbm != null)
	    	    					{
	    	    						sb.getResource().putAll(temp);
	    	    						sbm.machining(sb, table, cb, conn, 1);
	    	    					}
	    	    				}
	    	    			}
	    	    		}
	    			}//for
	    			if(sbm != null)
	    			{
	    				// Phase 11 runs once, with null bean and table, after all tables and
	    				// before commit, so an exception here still rolls everything back.
	    				sbm.machining(null, null, cb, conn, 11);
	    			}
	    			//如果数据没有处理完成，数据还不能生效
	    			conn.commit();
	    			returnMap.put("success", true);
	    			outro = 2000;
	    		}catch(Exception ex)
	    		{
	    			returnMap.put("success", false);
	    			returnMap.put("msg", ex.getMessage());
	    			// Every table updated so far in this request used this connection, so the
	    			// rollback covers all of them.
	    			SystemDataSource.rollbackConnection(conn);
	    			//出现异常输出异常信息到控制台及日志文件中
	    			ISystem.catchException(request, this, ex);
	    		}
	    		finally
	    		{
	    			//关闭数据库连接
	    			SystemDataSource.closeConnection(conn);
	    		}
	    		// This call comes after the connection is closed and gets null for it. An
	    		// exception here sets success false even when the commit has already happened.
	    		if(sbm != null)
	    		{
	    			//这里是完善监听程序的地方，通过outro属性返回处理的结果。以便用于根据结果增加对应的逻辑
	    			//2000 update table success.
	    			//-2000 update table failing and rolling back.
	    			try
	    			{
	    				sbm.machining(null, null, cb, null, outro);
	    			}catch(Exception ex)
	    			{
	    				returnMap.put("success", false);
	    				returnMap.put("msg", ex.getMessage());
	    				ISystem.catchException(request, this, ex);
	    			}
	    		}
	    	}//end if doBasework
	    }//end if
	   /*
	    *如果fwname不为空，需要跳转到到相应的页面
	    *如果fwname为空，则直接返回json数据提示操作成功或是失败
	    */
	    if(fwname.equals(""))
	    {
	      request.setAttribute("result", JSON.toJSONString(returnMap));
	      //页面路径约定，-jsonresult，则会引向约定的jsp页面
	      forward = mapping.findForward("jsonresult");
	    }else
	    {
	    	//发送重定向
	    	forward = new ActionForward();
	    	// With a redirect, returnMap is not sent, so the client gets no success or msg value.
	    	forward.setPath(fwname);
	    	forward.setRedirect(true);
	    }
	    return forward;
	  }

}
