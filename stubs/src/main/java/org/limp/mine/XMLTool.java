/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * XML helpers on dom4j.
 */
public final class XMLTool {

    private static final Logger LOG = Logger.getLogger(XMLTool.class.getName());

    private XMLTool() {
    }

    /** Pretty-print format in the encoding. */
    public static OutputFormat defaultFormat(String encoding) {
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding(encoding == null ? "UTF-8" : encoding);
        return format;
    }

    /** Writes the document to the file; true on success. */
    public static boolean writeXML(File f, Document doc, OutputFormat format) {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(doc);
            writer.flush();
            return true;
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "cannot write " + f, ex);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, "cannot close " + f, ex);
                }
            }
        }
    }

    /** Parses the XML text and writes it formatted to the file; true on success. */
    public static boolean writeXML(String xml, File f, OutputFormat format) {
        try {
            return writeXML(f, DocumentHelper.parseText(xml), format);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "cannot parse XML for " + f, ex);
            return false;
        }
    }

    /** Root attributes and child elements (name to trimmed text) of an XML body; empty on bad input. */
    public static Map parseXML2Param(InputStream in, String encoding) {
        Map<String, String> param = new HashMap<String, String>();
        try {
            SAXReader reader = new SAXReader();
            reader.setEncoding(encoding == null ? "UTF-8" : encoding);
            Element root = reader.read(in).getRootElement();
            for (Iterator it = root.attributeIterator(); it.hasNext();) {
                Attribute a = (Attribute) it.next();
                param.put(a.getName(), a.getValue());
            }
            for (Iterator it = root.elementIterator(); it.hasNext();) {
                Element e = (Element) it.next();
                param.put(e.getName(), e.getTextTrim());
            }
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "cannot parse XML parameters", ex);
        }
        return param;
    }

    /** Result rows as &lt;result&gt;&lt;row&gt;&lt;column name="K"&gt;v&lt;/column&gt;...; binary values in Base64. */
    public static String result2XML(List rows) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("result");
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                Element row = root.addElement("row");
                Object o = rows.get(i);
                if (!(o instanceof Map)) {
                    continue;
                }
                for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
                    Map.Entry en = (Map.Entry) it.next();
                    Object v = en.getValue();
                    String text = v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v)
                            : (v == null ? "" : String.valueOf(v));
                    row.addElement("column").addAttribute("name", String.valueOf(en.getKey())).setText(text);
                }
            }
        }
        return doc.asXML();
    }

    /**
     * Entity-encodes XML text so it can sit in a double-quoted string inside HTML: HTMLTool.htmlEscape
     * with the apostrophe left as it is.
     */
    public static String xml2html(String xml) {
        return HTMLTool.htmlEscape(xml).replace("&apos;", "'");
    }

    /** The exact reverse of xml2html. */
    public static String html2xml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&#13;", "\r").replace("&#10;", "\n").replace("&#92;", "\\").replace("&quot;", "\"")
                .replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
    }
}
