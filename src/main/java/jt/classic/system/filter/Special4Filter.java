/*
 * Decides which request paths skip the login check, using rules loaded from the word book.
 * reloadFilterException fills two static maps: includeMap, from the filterException and
 * appFilterException words, is keyed by an exact path or an extension. includeContextMap, from
 * includeFilterException, is keyed by a directory prefix. isContains tests a full request path
 * against both maps, and the two methods lock the class so a reload and a check never interleave.
 * Until the first reload, only the context root and /system/console pass.
 */
package jt.classic.system.filter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookMain;

import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

/**
 * 统一单点登录过滤器的放行规则
 */
public final class Special4Filter {
	
	private static String context = (String) XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");
	private static Map includeMap = new HashMap();
	private static Map includeContextMap = new HashMap();
	
	public static synchronized boolean isContains(String container) {
		boolean result = false;
		// The context root, with or without a trailing slash, always passes.
		if(container.equals(context) || container.equals(new StringBuilder(String.valueOf(context)).append("/").toString()))
			result = true;
		else {
			String subContainer = container.substring(context.length());
			// 命令行界面放行
			if(subContainer.equals("/system/console"))
				result = true;
			else {
				// An extension counts only after the last slash, so "/a/b.jsp" gives ".jsp" while
				// "/a.b/c" gives "".
				String extension = (subContainer.lastIndexOf(".") > subContainer.lastIndexOf("/")) ? subContainer.substring(subContainer.lastIndexOf(".")) : "";
				if(!includeContextMap.isEmpty()) {
					String includeString = null;
					// Builds the directory to compare with the prefixes: "/a/b.jsp" becomes "/a/",
					// and "/a/b" without an extension becomes "/a/b/".
					if(extension.equals(""))
						includeString = (subContainer.lastIndexOf("/") < (subContainer.length() - 1)) ? new StringBuilder(subContainer).append("/").toString() : subContainer;
					else
						includeString = (subContainer.lastIndexOf("/") < (subContainer.length() - 1)) ? subContainer.substring(0, subContainer.lastIndexOf("/") + 1) : subContainer;
					Iterator keys = includeContextMap.keySet().iterator();
					String key, value;
					while(keys.hasNext()) {
						key = StringTool.checkString(keys.next());
						value = StringTool.checkString(includeContextMap.get(key));
						// A rule whose value is "-1" is switched off and never grants a pass.
						if(includeString.startsWith(key) && !value.equals("-1")) {
							result = true;
							break;
						}
					}
				}
				// Exact-path and extension rules are consulted only when no prefix rule matched.
				if(!result && !includeMap.isEmpty()) {
					if((includeMap.containsKey(subContainer) && !includeMap.get(subContainer).equals("-1")) ||
						(includeMap.containsKey(extension) && !includeMap.get(extension).equals("-1")))
						result = true;
				}
			}
		}
		return result;
	}
	
	public static synchronized void reloadFilterException() {
		if(!includeMap.isEmpty()) {
			includeMap.clear();
		}
		XWordbookMain wbmain = XWordbookMain.getInstance();
    	List list = wbmain.getWord("filterException");
    	if(list != null && !list.isEmpty()) {
    		for(int i = 0; i < list.size(); i++) {
    			XWordbook wb = (XWordbook) list.get(i);
    			includeMap.put(wb.getID(), wb.getName());
    		}
    	}
    	
    	List appList = wbmain.getWord("appFilterException");
    	if(appList != null && !appList.isEmpty()) {
    		for(int i = 0; i < appList.size(); i++) {
    			XWordbook wb = (XWordbook) appList.get(i);
    			includeMap.put(wb.getID(), wb.getName());
    		}
    	}
    	
    	if(!includeContextMap.isEmpty()) {
    		includeContextMap.clear();
    	}
    	List includeList = wbmain.getWord("includeFilterException");
    	if(includeList != null && !includeList.isEmpty()) {
    		for(int i = 0; i < includeList.size(); i++) {
    			XWordbook wb = (XWordbook) includeList.get(i);
    			String key = StringTool.checkString(wb.getID());
    			// 规范为以"/"开头并以"/"结尾的路径
    			if(key.indexOf("/") == -1 || key.indexOf("/") > 0)
    				key = new StringBuilder("/").append(key).toString();
    			if(key.lastIndexOf("/") < (key.length() - 1))
    				key = new StringBuilder(key).append("/").toString();
    			includeContextMap.put(key, wb.getName());
    		}
    	}
	}

}
