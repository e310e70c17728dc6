/*
 * Keeps an in-memory cache of wordbooks (named lists of entries, grouped by the XML file each was
 * registered with) and edits those XML files on disk. The cache is filled only through setWord and
 * setDesc, and emptied through the remove methods. The file methods resolve a file name under
 * systemHome/wordbookPath, read it with a reader that skips external entities, change the dom4j
 * tree and rewrite the whole file through writeMessageXML. Writing a file never touches the cache,
 * so the two stay in step only when callers also call setWord or removeWord. Every public instance
 * method is synchronized on the single shared instance.
 */
package jt.classic.system.wordbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jt.classic.system.ISystem;
import jt.classic.system.wordbook.impl.XWordbookQueryImpl;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.limp.basework.console.XSystemConfig;
import org.limp.mine.StringTool;
import org.xml.sax.SAXException;

public class XWordbookMain {

    /**
     * Lazily created single instance; only getInstance assigns it.
     */
    private static XWordbookMain wordbook;

    public static final String defaultFileName = "wordbook.xml";

    /**
     * Wordbook name to its list of entries; getWord and getWordbookQuery hand out copies of these
     * lists.
     */
    private Map map;
    private Map descMap;//别名集合
    /**
     * Each value is a List of Object[]{name, list} pairs in registration order, with one pair per
     * wordbook name within that file.
     */
    private Map fileMap;//xml文件集合
    /**
     * Wordbook name to the file name it was registered with, used to locate its XML file under
     * systemHome/wordbookPath.
     */
    private Map filePathMap;

    private String encoding;

    private String systemHome;
    private String wordbookPath;

    private OutputFormat format;

    private XWordbookMain() {
        // Configuration is read once, at construction; the charset drives both the XML declaration
        // and the stream encoding in writeMessageXML, and the two paths form the base directory
        // for every file.
        encoding = (String) XSystemConfig.config().getProperty("XSYSTEM_CHARSETNAME");
        systemHome = (String) XSystemConfig.config().getProperty("XSYSTEM_SYSTEM_HOME");
        wordbookPath = (String) XSystemConfig.config().getProperty("XSYSTEM_BIZKIT_WORDBOOK");

        map = new HashMap();
        descMap = new HashMap();
        fileMap = new HashMap();
        filePathMap = new HashMap();

        format = OutputFormat.createPrettyPrint();
        format.setEncoding(encoding);
        // 输出xml声明
        format.setSuppressDeclaration(false);
        format.setIndent(true);
        // 设置每行的缩进为1个空格
        format.setIndent(" ");
        // 设置是否换行
        format.setNewlines(true);
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized XWordbookMain getInstance() {
        if (wordbook == null) wordbook = new XWordbookMain();
        return wordbook;
    }

    /**
     * 创建不解析外部实体的读取器
     */
    private SAXReader newReader() throws SAXException {
        SAXReader reader = new SAXReader();
        // With both entity features off, reading a wordbook file does not resolve entities that
        // point outside it.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return reader;
    }

    /**
     * Registers or replaces a wordbook. Within the file's pair list, an existing pair with the
     * same name is replaced in place, and otherwise a pair is appended, so a name appears once per
     * file. Registering a name under a second file leaves its old pair in the first file's list.
     */
    public synchronized void setWord(String name, List list, String fileName) {
        map.put(name, list);
        filePathMap.put(name, fileName);
        if (fileMap.containsKey(fileName)) {
            List fileList = (List) fileMap.get(fileName);
            int index = -1;
            Object obj[];
            for (int i = 0; i < fileList.size(); i++) {
                obj = (Object[]) fileList.get(i);
                if (obj[0].equals(name)) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                fileList.set(index, new Object[]{name, list});
            } else {
                fileList.add(new Object[]{name, list});
            }
        } else {
            List fileList = new ArrayList();
            fileList.add(new Object[]{name, list});
            fileMap.put(fileName, fileList);
        }
    }

    public synchronized void setDesc(String key, String desc) {
        descMap.put(key, desc);
    }

    public synchronized void removeWord(String name) {
        // Read before the removals below, which clear this mapping.
        String fileName = (String) filePathMap.get(name);
        map.remove(name);
        descMap.remove(name);
        filePathMap.remove(name);
        List fileList = (List) fileMap.get(fileName);
        Object obj[];
        // Only the first pair with a matching name is removed, which is enough because setWord
        // keeps names unique per file.
        for (int i = 0; i < fileList.size(); i++) {
            obj = (Object[]) fileList.get(i);
            if (obj[0].equals(name)) {
                fileList.remove(i);
                break;
            }
        }
    }

    public synchronized void removeDesc(String key) {
        descMap.remove(key);
    }

    /**
     * Drops the file's pair list only; map, descMap and filePathMap keep their entries for that
     * file's names.
     */
    public synchronized void removeFile(String key) {
        fileMap.remove(key);
    }

    /**
     * Returns a shallow copy, so callers can't change the stored descriptions map.
     */
    public synchronized Map getWordDescMap() {
        return new HashMap(descMap);
    }

    public synchronized List getWord(String name) {
        if (map.containsKey(name))
            return new ArrayList((List) map.get(name));
        return null;
    }

    /**
     * Unlike getWord, returns the stored map itself, so changes made through it alter the cache.
     */
    public synchronized Map getWordMap() {
        return map;
    }

    /**
     * 获取基础类型文件路径
     */
    public synchronized String getWordFilePath(String type) {
        String filePath = (String) filePathMap.get(type);
        return filePath;
    }

    /**
     * The query wraps a copy of the list, so later setWord calls don't change it; null for an
     * unknown name.
     */
    public synchronized XWordbookQuery getWordbookQuery(String name) {
        if (map.containsKey(name))
            return new XWordbookQueryImpl(new ArrayList((List) map.get(name)));
        return null;
    }

    /**
     * Pair list registered under wordbook.xml, or null if nothing was registered under that name;
     * the stored list is returned, not a copy.
     */
    public synchronized List getWords() {
        return (List) fileMap.get(defaultFileName);
    }

    public synchronized List getWords(String fileName) {
        return (List) fileMap.get(fileName);
    }

    public synchronized Map getWordbookFileMap() {
        return fileMap;
    }

    /**
     * Reads the file registered for key from disk on each call and returns the root's first child
     * named key, or null when there is none or the read fails.
     */
    public synchronized Element getObjectElement(String key) {
        String filePath = (String) filePathMap.get(key);
        File file = new File(new File(systemHome, wordbookPath), filePath);
        Element element = null;
        try {
            SAXReader reader = newReader();
            Document document = reader.read(file);
            element = document.getRootElement().element(key);
        } catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
        return element;
    }

    /**
     * Scans the type element's children in document order and returns the first whose id attribute
     * equals itemid; returns null when none match or an exception is caught.
     */
    public synchronized Element getItemElement(String type, String itemid) {
        String filePath = (String) filePathMap.get(type);
        File file = new File(new File(systemHome, wordbookPath), filePath);
        Element itemElement = null;
        try {
            SAXReader reader = newReader();
            Document document = reader.read(file);
            Element element = document.getRootElement().element(type);
            String id;
            for (Iterator iter = element.elementIterator(); iter.hasNext(); ) {
                itemElement = (Element) iter.next();
                id = StringTool.checkString(itemElement.attributeValue("id"));
                if (id.equals(itemid))
                    return itemElement;
            }
        } catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
        return null;
    }

    /**
     * Writes the entire document that owns element back to filePath, so element must belong to a
     * document read from that same file.
     */
    public synchronized boolean setObjectElement(String type, Element element, String filePath) {
        File file = new File(new File(systemHome, wordbookPath), filePath);
        return writeMessageXML(file, element.getDocument());
    }

    /**
     * Appends a new child named type with a desc attribute to the root and rewrites the file. A
     * second element is added even if one named type already exists; returns false when an
     * exception is caught.
     */
    public synchronized boolean insertWordbook(String type, String wbtypedesc, String fileName) {
        Element root = null;
        boolean rnt = false;
        try {
            File file = new File(new File(systemHome, wordbookPath), fileName);
            SAXReader reader = newReader();
            Document document = reader.read(file);
            root = document.getRootElement();
            Element element = root.addElement(type);
            element.addAttribute("desc", wbtypedesc);

            rnt = writeMessageXML(file, element.getDocument());
        } catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
        return rnt;
    }

    /**
     * Inserts or updates one item by id. Example: on a file without a sex element, calling with
     * wbtype sex, itemId 1 and itemName Male writes a sex element with desc sex holding an item
     * with id 1 and text Male; a second call with itemId 1 and name M changes that item's text to
     * M instead of adding another.
     */
    public synchronized boolean insertWordbookItem(String wbtype, String itemId, String itemName, String itemDesc, String fileName) {
        boolean rnt = false;
        File file = new File(new File(systemHome, wordbookPath), fileName);
        Element element = null;
        try {
            SAXReader reader = newReader();
            Document document = reader.read(file);
            element = document.getRootElement().element(wbtype);
            // A missing type element is created with the type name as its description.
            if (element == null) {
                element = document.getRootElement().addElement(wbtype);
                element.addAttribute("desc", wbtype);
            }
            Element itemElement = null;
            for (Iterator iter = element.elementIterator(); iter.hasNext(); ) {
                Element tempElement = (Element) iter.next();
                String id = StringTool.checkString(tempElement.attributeValue("id"));
                if (id.equals(itemId)) {
                    itemElement = tempElement;
                    break;
                }
            }
            if (itemElement == null) {
                itemElement = element.addElement("item");
                itemElement.addAttribute("id", itemId);
                itemElement.addAttribute("desc", itemDesc);
                itemElement.addText(itemName);
                rnt = setObjectElement(wbtype, itemElement, fileName);
            } else {
                // Id and desc are overwritten, or added when absent, and setText replaces the
                // item's text.
                Attribute attId = itemElement.attribute("id");
                if (attId == null)
                    itemElement.addAttribute("id", itemId);
                else
                    attId.setValue(itemId);

                Attribute attDesc = itemElement.attribute("desc");
                if (attDesc == null)
                    itemElement.addAttribute("desc", itemDesc);
                else
                    attDesc.setValue(itemDesc);

                itemElement.setText(itemName);
                rnt = setObjectElement(wbtype, itemElement, fileName);
            }
        } catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
        return rnt;
    }

    /**
     * Applies the same upsert as insertWordbookItem to each item in order, taking desc from each
     * item's desc content. Write results are ignored and exceptions only reach
     * ISystem.catchException.
     */
    public synchronized void insertWordbookItems(String wbtype, List<XWordbook> items, String fileName) {
        File file = new File(new File(systemHome, wordbookPath), fileName);
        Element element = null;
        try {
            SAXReader reader = newReader();
            Document document = reader.read(file);
            element = document.getRootElement().element(wbtype);
            if (element == null) {
                element = document.getRootElement().addElement(wbtype);
                element.addAttribute("desc", wbtype);
            }
            // A null or empty list returns before any write, so a type element just created above
            // is not saved.
            if (items == null || items.isEmpty()) return;
            for (int i = 0; i < items.size(); i++) {
                XWordbook item = items.get(i);
                Element itemElement = null;
                // Children are rescanned for every item, so a later item with a repeated id
                // updates the element the earlier one created.
                for (Iterator iter = element.elementIterator(); iter.hasNext(); ) {
                    Element tempElement = (Element) iter.next();
                    String id = StringTool.checkString(tempElement.attributeValue("id"));
                    if (id.equals(item.getID())) {
                        itemElement = tempElement;
                        break;
                    }
                }
                if (itemElement == null) {
                    itemElement = element.addElement("item");
                    itemElement.addAttribute("id", item.getID());
                    itemElement.addAttribute("desc", item.getContent("desc"));
                    itemElement.addText(item.getName());
                } else {
                    Attribute attId = itemElement.attribute("id");
                    if (attId == null)
                        itemElement.addAttribute("id", item.getID());
                    else
                        attId.setValue(item.getID());

                    Attribute attDesc = itemElement.attribute("desc");
                    if (attDesc == null)
                        itemElement.addAttribute("desc", item.getContent("desc"));
                    else
                        attDesc.setValue(item.getContent("desc"));

                    itemElement.setText(item.getName());
                }
                // The whole file is rewritten after every item, so an exception partway leaves
                // earlier items saved.
                setObjectElement(wbtype, itemElement, fileName);
            }
        } catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
    }

    /**
     * Removes the root's child named wbtype from the file registered for it and rewrites the file;
     * the cache keeps the wordbook until removeWord is called.
     */
    public synchronized boolean deleteWordbook(String wbtype) {
        String filePath = (String) filePathMap.get(wbtype);
        boolean rnt = false;
        try {
            File file = new File(new File(systemHome, wordbookPath), filePath);
            SAXReader reader = newReader();
            Document document = reader.read(file);
            Element element = document.getRootElement().element(wbtype);
            document.getRootElement().remove(element);
            rnt = writeMessageXML(file, document);
        } catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
        return rnt;
    }

    /**
     * 输出xml
     *
     * @param file     File
     * @param document Document
     */
    private boolean writeMessageXML(File file, Document document) {
        XMLWriter writer = null;
        boolean rnt = false;
        try {
            // The configured charset is given to the stream writer as well as the format, so the
            // written bytes match the declared encoding.
            writer = new XMLWriter(new OutputStreamWriter(new FileOutputStream(file), encoding), format);
            writer.write(document);
            rnt = true;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
                // Returns false when close throws, even after the write itself succeeded.
                rnt = false;
            }
        }
        return rnt;
    }

}
