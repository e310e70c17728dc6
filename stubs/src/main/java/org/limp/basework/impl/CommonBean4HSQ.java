/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.basework.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.limp.mine.annex.AnnexItemImpl;
import org.limp.mine.annex.AttMemoryFileItemImpl;

/**
 * The request's data as a bean: parameters by name (several values joined with ","), overridden by
 * String or number request attributes; for multipart requests also the form fields and, under
 * {@link #ANNEX_KEY}, the uploaded files.
 */
public class CommonBean4HSQ extends SimpleBeanImpl {

    /** The resource key of the upload (an org.limp.mine.annex.AnnexItem). */
    private static final String ANNEX_KEY = "org.limp.mine.tools.annex.AnnexItem";

    /** Request attribute caching the parsed multipart body: Object[]{fields, files}. */
    private static final String PARTS_ATTRIBUTE = "org.limp.basework.impl.CommonBean4HSQ.parts";

    private final HttpServletRequest request;

    public CommonBean4HSQ(HttpServletRequest request) {
        this.request = request;
        Map params = this.info;
        for (Iterator it = request.getParameterMap().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            params.put(e.getKey(), join((String[]) e.getValue()));
        }
        String type = request.getContentType();
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            Object[] parts = parts(request);
            Map fields = (Map) parts[0];
            for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (!params.containsKey(e.getKey())) {
                    params.put(e.getKey(), e.getValue());
                }
            }
            params.put(ANNEX_KEY, new AnnexItemImpl(new LinkedHashMap((Map) parts[1])));
        }
        // Values the action set as request attributes beforehand (e.g. the creator in
        // ObjectCreatorAction.save4session) override the parameters of the same name.
        for (Enumeration names = request.getAttributeNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            Object value = request.getAttribute(name);
            if (value instanceof String || value instanceof Number) {
                params.put(name, value.toString());
            }
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** Parses the parts once per request (Servlet 3.1) and caches them as a request attribute. */
    private static Object[] parts(HttpServletRequest request) {
        Object[] cached = (Object[]) request.getAttribute(PARTS_ATTRIBUTE);
        if (cached != null) {
            return cached;
        }
        Map fields = new LinkedHashMap();
        Map files = new LinkedHashMap();
        try {
            String charset = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
            Collection<Part> all = request.getParts();
            for (Part part : all) {
                String fileName = part.getSubmittedFileName();
                byte[] content = read(part.getInputStream());
                if (fileName == null) {
                    String value = new String(content, charset);
                    Object old = fields.get(part.getName());
                    fields.put(part.getName(), old == null ? value : old + "," + value);
                } else {
                    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                    if (!fileName.equals("") && !files.containsKey(part.getName())) {
                        files.put(part.getName(), new AttMemoryFileItemImpl(fileName, content));
                    }
                }
            }
        } catch (Exception ex) {
            // Not a readable multipart body (or no multipart-config): keep what was read.
            System.err.println("CommonBean4HSQ: can't read multipart request: " + ex);
        }
        cached = new Object[] {fields, files};
        request.setAttribute(PARTS_ATTRIBUTE, cached);
        return cached;
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String join(String[] values) {
        if (values == null || values.length == 0) {
            return "";
        }
        if (values.length == 1) {
            return values[0];
        }
        StringBuilder sb = new StringBuilder(values[0]);
        for (int i = 1; i < values.length; i++) {
            sb.append(',').append(values[i]);
        }
        return sb.toString();
    }
}
