/*
 * Serializes a map into a JSONP-style string, callback({...}), with the callback name filtered to
 * identifier characters. A totalCount entry is written as a quoted string. Each
 * java.util.ArrayList value becomes an array of flat objects whose values are all quoted strings,
 * and entries of any other type are not written. Every key and value passes through escape.
 */
package jt.classic.system.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.limp.mine.StringTool;

public class ExtJsonArrayUtil {
	public synchronized static String toString(String callback,Map info){
		StringBuffer buffer=new StringBuffer(callbackName(callback)+"({");
		if(info!=null&&!info.isEmpty()){
			Iterator keys=info.keySet().iterator();
			boolean first=true;
			while(keys.hasNext()){
				String key=(String)keys.next();
				Object obj=info.get(key);
				String className=obj==null?"":obj.getClass().getName();
				if(key.equals("totalCount")){
					// totalCount is always written as a string, "0" when missing; 42 becomes
					// "totalCount":"42".
					String totalCount=StringTool.checkString(info.get("totalCount"),"0");//For using in Pageable
					buffer.append((first?"":",")+"\"totalCount\":\""+escape(totalCount)+"\"");
					first=false;
				}else if(className.equals("java.util.ArrayList")){
					List list=(List)obj;
					buffer.append((first?"":",")+"\""+escape(key)+"\":["); 
					first=false;
					if(list!=null&&!list.isEmpty()){
						for(int i=0;i<list.size();i++){
							Map temp=(Map)list.get(i);
							int index=0;
							int count=temp.size();
							Iterator tempkeys=temp.keySet().iterator();
							buffer.append("{");
							while(tempkeys.hasNext()){
								String tempkey=(String)tempkeys.next();
								String value=StringTool.checkString(temp.get(tempkey),"");
								buffer.append("\""+escape(tempkey)+"\":\""+escape(value)+"\"");
								// Commas go between entries by counting against the map size,
								// since the iterator does not mark the last key.
								if(index<count-1){
									buffer.append(",");
								}
								index++;
							}
							buffer.append("}");
							if(i<list.size()-1){
								buffer.append(",");							
							}
						}
					}
					buffer.append("]");
				}
			}
		}
		buffer.append("})");
		return buffer.toString();
	}

	private static String callbackName(String callback){
		if(callback==null)return null;
		StringBuilder sb=new StringBuilder(callback.length());
		for(int i=0;i<callback.length();i++){
			char c=callback.charAt(i);
			// All characters other than letters, digits, _, $ and . are dropped; "cb(1);x" becomes
			// "cb1x".
			if(Character.isLetterOrDigit(c)||c=='_'||c=='$'||c=='.')sb.append(c);
		}
		return sb.toString();
	}

	private static String escape(String s){
		if(s==null)return null;
		StringBuilder sb=new StringBuilder(s.length()+16);
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if(c<0x20||c=='<'||c=='>'||c=='&'||c==0x2028||c==0x2029){
						sb.append(String.format("\\u%04x",(int)c));
					}else{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
