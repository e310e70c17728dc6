/*
 * Reads dictionary XML files from the folder named by XSYSTEM_BIZKIT_WORDBOOK under
 * XSYSTEM_SYSTEM_HOME and registers them in the XWordbookMain singleton. Each child of a file's
 * root element is one dictionary type, named by its element name and described by its "desc"
 * attribute. The type's item children become WordbookImpl objects that keep id, text and every
 * attribute, sorted by the "idx" attribute. load reads every .xml file in the folder, while reload
 * rereads one file by name.
 */
package jt.classic.system.wordbook;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jt.classic.system.ISystemException;
import jt.classic.system.wordbook.impl.WordbookImpl;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

/**
 * 将XML文件转换为字典数据在内存中
 */
@SuppressWarnings("unchecked")
public class WordBookInitializtion {
	public WordBookInitializtion(){}

	/**
	 * 加载字典
	 * @throws ISystemException
	 */
	@SuppressWarnings("unchecked")
	public void load() throws ISystemException{
		String syshome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		String folderPath = (String)XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_WORDBOOK");
		File folder = new File(syshome,folderPath);
		
		// A missing folder, or a path that is not a directory, loads no dictionaries and raises no
		// error.
		if(!folder.isDirectory()) return;
		File[] files = folder.listFiles(new WordbookFileFilter());
		if(files == null || files.length<1) return;
		
		XWordbookMain wb = XWordbookMain.getInstance();
		for(int i=0;i<files.length;i++){
			// Any parse or registration error is wrapped in ISystemException and ends the loop, so
			// files after the failing one are not loaded.
			try{
				// A new reader is made per file, and the three features switch off external
				// entities and external DTD loading before parsing.
				SAXReader reader = new SAXReader();
				// 禁止加载外部实体
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document document = reader.read(files[i]);
				Iterator iter = document.getRootElement().elementIterator();
				// 遍历根节点
				while (iter.hasNext()) {
					Element element = (Element) iter.next();
					String key = element.getName();							// 字典类型
					String desc = StringTool.checkString(element.attributeValue("desc"));	// 描述
					// The file's name is passed to setWord along with each type's item list.
					wb.setWord(key, getWordList(element),files[i].getName());
					wb.setDesc(key, desc);
				}
			}catch (Exception ex) {throw new ISystemException("wordbook initializtion error,",ex);}
		}
	}
	
	/**
	 * 重加载某个字典XML
	 */
	public void reload(String fileName) throws ISystemException{
		String syshome = (String)XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		String folderPath = (String)XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_WORDBOOK");
		File folder = new File(syshome,folderPath);
		// fileName is taken relative to the wordbook folder, with no .xml check here.
		File file = new File(folder,fileName);
		
		XWordbookMain wb = XWordbookMain.getInstance();
		try{
			SAXReader reader = new SAXReader();
			// 禁止加载外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    Document document = reader.read(file);
			Iterator iter = document.getRootElement().elementIterator();
			// 遍历根节点
			while (iter.hasNext()) {
				Element element = (Element) iter.next();
				String key = element.getName();							// 字典类型
				String desc = StringTool.checkString(element.attributeValue("desc"));	// 描述
				wb.setWord(key, getWordList(element),file.getName());
				wb.setDesc(key, desc);
			}
		}catch (Exception ex) {throw new ISystemException("wordbook initializtion error,",ex);}
	}
	
	@SuppressWarnings("unchecked")
	private List getWordList(Element element) {
		List list = new ArrayList();
		// Only direct children named item are read, and other child elements are skipped.
		Iterator iter = element.elementIterator("item");
		while (iter.hasNext()) {
			Element item = (Element) iter.next();
			Iterator att = item.attributeIterator();
			String id = StringTool.checkString(item.attributeValue("id"));
			String name = StringTool.checkString(item.getText());
			WordbookImpl wb = new WordbookImpl(id, name);
			while (att.hasNext()) {
				Attribute attribute = (Attribute) att.next();
				// Every attribute, including id, desc and idx, is stored as item content, which is
				// how getContent("desc") and the idx sort find them.
				wb.setContent(attribute.getName(), StringTool.checkString(attribute.getText()));
				wb.setContent(attribute.getName(), StringTool.checkString(attribute.getText()));
			}
			list.add(wb);
		}
		WBItemComparator comp = new WBItemComparator();
		// Items are sorted by idx as a string, so "10" comes before "9"; items without idx compare
		// as "" and go first, and Collections.sort is stable, so ties keep document order.
		Collections.sort(list,comp);
		return list;
	}
	
	/**
	 * 文件过滤器，用于获取指定的wordbook文件
	 */
	private class WordbookFileFilter implements FileFilter{
		public boolean accept(File file) {
			if (file.isFile()) {
				String fileName = file.getName();
				// The extension is the text after the last dot, compared case-sensitively, so
				// "a.xml" passes while "a.XML" and a bare "xml" do not.
				String expandName = (fileName.lastIndexOf(".") > -1 && fileName.lastIndexOf(".") < fileName.length())
						? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
				return expandName.equals("xml");
			}
			return false;
		}
	}
	
	/**
	 * 字典对象比较器
	 */
	@SuppressWarnings("unchecked")
	private class WBItemComparator implements Comparator {
		/*
		 * (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2) {
			XWordbook c1 = (XWordbook) o1;
			XWordbook c2 = (XWordbook) o2;
			
			String c1idx = StringTool.checkString(c1.getContent("idx"), "");
			String c2idx = StringTool.checkString(c2.getContent("idx"), "");
			if (c1idx.compareTo(c2idx) < 0)
				return -1;
			else
				return (c1idx.compareTo(c2idx) == 0) ? 0 : 1;
		}
	}
} //end WordBookInitializtion
