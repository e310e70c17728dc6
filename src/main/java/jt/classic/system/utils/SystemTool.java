/*
 * Groups helpers for the web layer. Image bytes are written into a temp-store folder, the file's
 * URL under the configured context is returned, and such files can later be deleted. Other helpers
 * append the session user's SSO key to a query string, forward to the page that prints the
 * "result" attribute set by ResultJsonLoader, do regex replacement, keep only in-site redirect
 * targets, and escape text for a JavaScript string literal. Both static fields are read from
 * XSystemConfig once, when the class loads.
 */
package jt.classic.system.utils;

import java.io.File;
import java.io.FileOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.user.IUser;

import org.limp.basework.console.XSystemConfig;

public class SystemTool {
	/**
	 * context prefixes every returned URL, and realpath is the disk folder that holds temp-store.
	 */
	private static String context = (String)XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");
	private static String realpath = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
	
	/**
	 * 生成临时的图片，并返回图片的url
	 */
	public static String createTempPic(String fileName,byte[] img,String type){
		FileOutputStream fs = null;
		String picUrl = null;
		try{
			File tempRoot = new File(realpath,"temp-store");
			if(!tempRoot.exists())
				tempRoot.mkdirs();
			
			File tempfile = new File(tempRoot,fileName+"."+type);
			// createNewFile leaves an existing file in place, and the stream then truncates and
			// overwrites it.
			tempfile.createNewFile();
			fs = new FileOutputStream(tempfile);
			fs.write(img);
			// The URL is set only after a successful write, so any exception leaves the result
			// null; for example, fileName "a" with type "png" gives context + "/temp-store/a.png".
			picUrl = context+"/temp-store"+"/"+fileName+"."+type;
		}catch(Exception ex){
			ISystem.catchException(ex);
		}finally{
			// Flush and close run even after a failed write, and their own exceptions go to
			// ISystem.catchException instead of being thrown.
			if(fs!=null){
				try{
				fs.flush();
				fs.close();
				}catch(Exception ex){ISystem.catchException(ex);}
			}
		}
		
		return picUrl;
	}
	
	/**
	 * 生成临时的图片，并返回图片的url
	 */
	public static String createTempPic(String realpath,String fileName,byte[] img){
		FileOutputStream fs = null;
		String picUrl = null;
		try{
			File tempRoot = new File(realpath,"temp-store");
			if(!tempRoot.exists())
				tempRoot.mkdirs();
			
			File tempfile = new File(tempRoot,fileName+".jpg");
			tempfile.createNewFile();
			fs = new FileOutputStream(tempfile);
			fs.write(img);
			picUrl = context+"/temp-store"+"/"+fileName+".jpg";
		}catch(Exception ex){
			ISystem.catchException(ex);
		}finally{
			if(fs!=null){
				try{
				fs.flush();
				fs.close();
				}catch(Exception ex){ISystem.catchException(ex);}
			}
		}
		
		return picUrl;
	}
	
	/**
	 * 移除tempstore的文件
	 */
	public static boolean removeTempFile(String fileName,String type){
		boolean rnt = false;
		try{
			File tempRoot = new File(realpath,"temp-store");
			File tempfile = new File(tempRoot,fileName+"."+type);
			// delete returns false when the file is absent or cannot be removed, and an exception
			// also leaves the result false.
			rnt = tempfile.delete();
		}catch(Exception ex){
			ISystem.catchException(ex);
		}
		
		return rnt;
	}
	
	/**
	 * 返回带有当前用户SSO会话key的URL参数串
	 **/
	public static String getSSOURLKEYString(HttpServletRequest request)
	{
		IUser user = ISystemContext.getSessionUser(request);
		// The result starts with "&" so it can be appended to a URL that already has a query
		// string.
		return "&SSOSESSIONKEY="+ISystemContext.getSSOSessionKey(user);
	}
	
	/**
	 * 返回一个json数据，json数据在request中的属性名叫result
	 * @param request
	 * @param response
	 */
	public static void returnJson(HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			// The "result" attribute must be set before this forward; failures are passed to
			// catchException and not rethrown.
			request.getSession().getServletContext().getRequestDispatcher("/system/jsonresult.jsp").forward(request, response);
		}
		catch(Exception ex)
		{
			ISystem.catchException(ex);
		}
	}
	
	/**
	  * 此方法的目的是把字符串str里面的参数regex替换成replacement，替换个数不限制
	  * @param str		要替换的字符串
	  * @param regex	要替换的字符(串)
	  * @param replacement	替换为的字符(串)
	  * @return
	  */
	 public static String replaceString(Object str,String regex,String replacement){
		 if(str == null) return null;
		 // regex is a regular expression, not a literal, so replaceString("a.b", ".", "-") gives
		 // "---".
		 return str.toString().replaceAll(regex, replacement);
	 }

	/**
	 * 仅保留站内跳转地址
	 */
	public static String localURL(String url) {
		// Spaces and control characters 0x00 to 0x20 are stripped only for the checks, so forms
		// such as " //host" or "/\t/host" are still caught; a null url throws
		// NullPointerException.
		String u = url.replaceAll("[\\x00-\\x20]", "");
		if (u.startsWith("//") || u.startsWith("\\") || u.startsWith("/\\")
				|| u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return "";
		}
		return url;
	}

	/**
	 * 转换为脚本字符串内容
	 */
	public static String jsText(Object value){
		// A null value becomes the text "null".
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				default:
					if(c < 0x20 || c == 0x2028 || c == 0x2029){
						sb.append(String.format("\\u%04x", (int)c));
					}else{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
