/*
 * Builds JSON response bodies with fastjson and stores each one as the request attribute "result",
 * replacing any earlier value. Success and error calls wrap the payload with a boolean success
 * flag. List calls put a count next to a named array. Map calls either nest the map under a name
 * or emit it as the top-level object. No method writes to the response, so a forward to a page
 * that prints "result" must follow.
 */
package jt.classic.system.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.limp.mine.StringTool;

public class ResultJsonLoader {

	/**
	 * 把成功的结果放到Request中，存在相应的属性中
	 * success	true
	 * resultData	{}
	 * @param object
	 */
	public static void loadSuccessJson(HttpServletRequest request,Object object)
	{
		Map exMap = new HashMap();
		exMap.put("success", true);
		// A null payload leaves the key out, so the JSON is just {"success":true}.
		if(object != null)
			exMap.put("resultData", object);
		request.setAttribute("result", JSON.toJSONString(exMap));
	}
	
	/**
	 * 把错误的结果放到Request中，存在相应的属性中
	 * success	false
	 * errorMsg	{}
	 * @param object
	 */
	public static void loadErrorJson(HttpServletRequest request,Object object)
	{
		Map exMap = new HashMap();
		exMap.put("success", false);
		// With a null object the output is only {"success":false}.
		if(object != null)
			exMap.put("errorMsg", object);//输出值为null，将不输出该字段
		request.setAttribute("result", JSON.toJSONString(exMap));
	}
	
	/**
	 * 把List集合类的结果放入Request中，存在相应的属性中
	 * 如果list集合为空，输出的是空数组("[]")
	 * 输出json的格式为：
	 * totalCount 总数据条数
	 * rootName	[{},{}]
	 * @param renderRoot json字符串的root属性名称
	 * @param list 要被转为json的List集合
	 */
	public static void loadReturnListJson(HttpServletRequest request,String renderRoot,List list)
	{
		Map exMap = new HashMap();
		// A null list counts as 0 and renders as an empty array under renderRoot; for example,
		// three rows with root "rows" give {"totalCount":3,"rows":[...]}.
		exMap.put("totalCount", list != null ? list.size() : 0);
		exMap.put(renderRoot, list != null ? list : new ArrayList());
		request.setAttribute("result", JSON.toJSONString(exMap));
	}
	
	/**
	 * 把Map结果放入Request中，存在相应的属性中
	 * 如果map为空，输出的是空对象("{}")
	 * 输出json的格式为：
	 * rootName	{}
	 * @param renderRoot json字符串的root属性名称,若为空则不会加此名称
	 * @param map 要被转为json的Map
	 */
	public static void loadReturnMapJson(HttpServletRequest request,String renderRoot,Map map)
	{
		if (map == null)
			request.setAttribute("result", JSON.toJSONString(new HashMap()));
		else
		{
			String key = StringTool.checkString(renderRoot);
			// An empty checked root serializes the map itself as the top-level object; otherwise
			// it is nested under the key, so root "data" gives {"data":{...}}.
			if(key.equals(""))
				request.setAttribute("result", JSON.toJSONString(map));
			else
			{
				Map exMap = new HashMap();
				exMap.put(key, map);
				request.setAttribute("result", JSON.toJSONString(exMap));
			}
		}
	}
}
