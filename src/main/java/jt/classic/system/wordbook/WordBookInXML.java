/*
 * Provides static lookups against the dictionaries held by XWordbookMain. Each method fetches the
 * query for a type, asks it for the item with the given id, and reads the name, "desc" or a named
 * attribute. Otherwise it returns null, "" or the default.
 */
package jt.classic.system.wordbook;

/**
 * 从XML中获取字典数据
 */
public class WordBookInXML {

	public static XWordbook getWordBookItem(String tp,String id){
		XWordbookQuery query = XWordbookMain.getInstance().getWordbookQuery(tp);
		XWordbook wb = null;
		if(query != null) wb = query.query(id);
		return wb;
	}
	
	public static String getWordBookItemName(String tp,String id){
		XWordbookMain wbmain = XWordbookMain.getInstance();
		XWordbookQuery query = wbmain.getWordbookQuery(tp);
		String name = "";
		if(query != null){
			XWordbook wb = query.query(id);
			if(wb != null) name = wb.getName();
		}
		return name;
	}
	
	public static String getWordBookItemName(String tp,String id,String defaultValue){
		XWordbookMain wbmain = XWordbookMain.getInstance();
		XWordbookQuery query = wbmain.getWordbookQuery(tp);
		
		// A null default becomes "", so the fallback path never returns null.
		String name = (defaultValue==null)?"":defaultValue;
		if(query != null){
			XWordbook wb = query.query(id);
			if(wb != null) name = wb.getName();
		}
		return name;
	}
	
	public static String getWordBookItemDesc(String tp,String id,String defaultValue){
		XWordbookMain wbmain = XWordbookMain.getInstance();
		XWordbookQuery query = wbmain.getWordbookQuery(tp);
		
		String name = (defaultValue==null)?"":defaultValue;
		if(query != null){
			XWordbook wb = query.query(id);
			if(wb != null) name = wb.getContent("desc");
		}
		return name;
	}
	
	public static String getWordBookItemAttribute(String tp,String id,String attName,String defaultValue){
		XWordbookMain wbmain = XWordbookMain.getInstance();
		XWordbookQuery query = wbmain.getWordbookQuery(tp);
		
		String attValue = defaultValue;
		if(query != null){
			XWordbook wb = query.query(id);
			// A found item's value replaces the default whatever getContent returns, and a null
			// defaultValue is passed through unchanged.
			if(wb != null) attValue = wb.getContent(attName);
		}
		return attValue;
	}
}
