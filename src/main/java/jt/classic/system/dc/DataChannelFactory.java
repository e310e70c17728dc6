/*
 * Keeps one process-wide registry of DataChannel instances keyed by string. init empties it and
 * registers the default channel under its own class name. It then reads every .dc file in
 * conf/datachannel under the configured system home and creates each class listed there by
 * reflection. getDataChannel serves lookups from that map, so lookups before init return null.
 */
package jt.classic.system.dc;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jt.classic.system.ISystemException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;

/**
 * 数据通道(Data Channel)工厂类
 */
public final class DataChannelFactory {

	private static DataChannelFactory dcf = null;
	private Map<String, DataChannel> dcMap = new HashMap<String, DataChannel>();
	
	public static final String DEFAULT_DATACHANNEL = "jt.classic.system.dc.impl.DefaultDataChannel";
	
	private DataChannelFactory() {
		
	}
	
	/**
	 * 获取数据通道工厂实例
	 * @return DataChannelFactory 数据通道工厂实例
	 */
	public static synchronized DataChannelFactory getInstance() {
		if(dcf == null)
			dcf = new DataChannelFactory();
		return dcf;
	}
	
	/**
	 * 初始化数据通道工厂。<br>
	 * @throws ISystemException 未知数据错误。
	 */
	public void init() throws ISystemException {
		// 删除已缓存的数据通道实例Map集合
		if(!this.dcMap.isEmpty()) {
			this.dcMap.clear();
		}
		// 初始化默认数据通道实例
		try {
			// Registered first, so a .dc entry whose key equals this class name replaces it.
			this.dcMap.put(DEFAULT_DATACHANNEL, this.getDataChannelInstance(DEFAULT_DATACHANNEL));
		} catch (Exception ex) {
			throw new ISystemException("DataChannel initializtion error,", ex);
		}
		String syshome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
		File folder = new File(syshome, new StringBuilder("conf").append(File.separator).append("datachannel").toString());
		if(folder.isDirectory()) {
			File[] files = folder.listFiles(new DCFileFilter());
			if(files != null && files.length > 0) {
				SAXReader reader;
				Document document;
				for (int i = 0; i < files.length; i++) {
					try {
						reader = new SAXReader();
						// External general and parameter entities are switched off before each
						// file is read.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						document = reader.read(files[i]);
						// Each dataChannel child of the root maps its key attribute to an instance
						// of the class named in its text, and a repeated key keeps the later
						// entry. The first file or class that fails aborts init, and the entries
						// loaded so far stay in place.
						Iterator iter = document.getRootElement().elementIterator("dataChannel");
						while(iter.hasNext()) {
							Element element = (Element) iter.next();
							String key = StringTool.checkString(element.attributeValue("key"));
							String desc = StringTool.checkString(element.attributeValue("desc"));
							String className = StringTool.checkString(element.getText());
							this.dcMap.put(key, this.getDataChannelInstance(className));
						}
					} catch (Exception ex) {
						throw new ISystemException("DataChannel initializtion error,", ex);
					}
				}
			}
		}
	}
	
	/**
	 * 根据类名获取数据通道实例
	 * @param className 类名
	 * @return 数据通道实例
	 * @throws Exception
	 */
	private DataChannel getDataChannelInstance(String className) throws Exception {
		// The class needs a public no-argument constructor and must implement DataChannel, or the
		// cast fails.
		DataChannel dc = (DataChannel) Class.forName(className).newInstance();
		return dc;
	}
	
	/**
	 * 获取指定性质的数据通道实例。
	 * @param key 数据通道性质
	 * @return DataChannel 指定性质的数据通道实例
	 */
	public synchronized DataChannel getDataChannel(String key) {
		// Returns null for any key that init did not register.
		return this.dcMap.get(key);
	}
	
	/**
	 * 数据通道定义文件过滤器
	 */
	private class DCFileFilter implements FileFilter {

		@Override
        public boolean accept(File file) {
			if(file.isFile()) {
				String fileName = file.getName();
				// Takes the text after the last dot, so "a.dc" passes while "a.dc.bak", "a." and
				// "A.DC" do not.
				String expandName = fileName.lastIndexOf(".") > -1 && fileName.lastIndexOf(".") < fileName.length() ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
				return expandName.equals("dc");
			}
	        return false;
        }
		
	}
	
}
