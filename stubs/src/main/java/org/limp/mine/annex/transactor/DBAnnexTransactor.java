/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex.transactor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.limp.mine.DataTrimmer;
import org.limp.mine.DataTrimmerI;
import org.limp.mine.ImageTool;
import org.limp.mine.annex.AnnexInfo;
import org.limp.mine.annex.AnnexItem;
import org.limp.mine.annex.AttFileItem;

/**
 * Annex rows in table XSYSTEM_ANNEX, bytes on disk.
 * A file is stored as HOME + path + id + "." + type, where HOME is REALPATH/RESTRICTHOME ("restrict")
 * or FREEHOME ("free"), and path is "/" + owner name + "/" + yyyyMM + "/". The stored link is
 * path + id + "." + type. Images get a thumbnail REALPATH/temp-store + path + "thumb_" + id + "." + type,
 * and clones are copied to REALPATH/temp-store + path + id + "." + type with link "/temp-store" + path + ....
 */
public class DBAnnexTransactor implements AnnexTransactor {

    private static final String COLUMNS = "XSYSTEM_ANNEX_ID,FK_ANNEX_ID,ANNEX_OBJECT,ANNEX_OBJECT_FIELD,"
            + "ANNEX_NAME,ANNEX_FOLDER,ANNEX_PATH,ANNEX_STYLE,ANNEX_LOCATION,ANNEX_MEMO";
    private static final String ORDER = " ORDER BY CAST(XSYSTEM_ANNEX_ID AS DECIMAL(30,0))";
    private static final int THUMB_SIZE = 120;
    private static BigInteger lastId = BigInteger.ZERO;

    private Connection conn;
    private String realPath = "";
    private String restrictHome = "";
    private String freeHome = "";
    private boolean free;

    /** A transactor without connection or homes yet. */
    public DBAnnexTransactor() {
    }

    public void needHelp(Connection conn) {
        this.conn = conn;
    }

    public void setHome(String realPath, String restrictHome, String freeHome) {
        this.realPath = realPath == null ? "" : realPath;
        this.restrictHome = restrictHome == null ? "" : restrictHome;
        this.freeHome = freeHome == null ? "" : freeHome;
    }

    public void setFreeHome(boolean free) {
        this.free = free;
    }

    public List save(AnnexItem item) throws AnnexTransactorException {
        List<AnnexInfo> list = new ArrayList<AnnexInfo>();
        List fields = item.getFieldNames();
        for (int i = 0; i < fields.size(); i++) {
            list.addAll(save(item, (String) fields.get(i)));
        }
        return list;
    }

    public List save(AnnexItem item, String fieldName) throws AnnexTransactorException {
        List<AnnexInfo> list = new ArrayList<AnnexInfo>();
        AttFileItem file = item.getAnnexFile(fieldName);
        if (file != null) {
            InputStream in = null;
            try {
                in = file.getInputStream();
                list.add(insert(item.getObjectName(), item.getObjectId(), fieldName, file.getFileName(), in));
            } catch (IOException ex) {
                throw new AnnexTransactorException("cannot read upload " + file.getFileName(), ex);
            } finally {
                closeQuietly(in);
            }
        }
        return list;
    }

    public AnnexInfo select(String id) {
        Map row = new DataTrimmerI(conn).searchSingleData(
                "SELECT " + COLUMNS + " FROM XSYSTEM_ANNEX WHERE XSYSTEM_ANNEX_ID = ?", new Object[] {id});
        return row == null ? null : fill(new AnnexInfo(row));
    }

    public List select(String objectName, String oid) {
        return infos(new DataTrimmerI(conn).searchMultiData("SELECT " + COLUMNS
                + " FROM XSYSTEM_ANNEX WHERE ANNEX_OBJECT = ? AND FK_ANNEX_ID = ?" + ORDER,
                new Object[] {objectName, oid}));
    }

    public AnnexInfo select(String objectName, String fieldName, String oid) {
        List list = selects(objectName, fieldName, oid);
        return list.isEmpty() ? null : (AnnexInfo) list.get(list.size() - 1);
    }

    public List selects(String objectName, String fieldName, String oid) {
        return infos(new DataTrimmerI(conn).searchMultiData("SELECT " + COLUMNS
                + " FROM XSYSTEM_ANNEX WHERE ANNEX_OBJECT = ? AND ANNEX_OBJECT_FIELD = ? AND FK_ANNEX_ID = ?" + ORDER,
                new Object[] {objectName, fieldName, oid}));
    }

    public void delete(String id) throws AnnexTransactorException {
        AnnexInfo info = select(id);
        if (info == null) {
            return;
        }
        if (!new DataTrimmerI(conn).execute("DELETE FROM XSYSTEM_ANNEX WHERE XSYSTEM_ANNEX_ID = ?",
                new Object[] {id})) {
            throw new AnnexTransactorException("cannot delete annex " + id);
        }
        new File(info.getPhysicalPath()).delete();
        tempFile(info, diskName(info)).delete();
        if (!info.getThumb().equals("")) {
            tempFile(info, info.getThumb()).delete();
        }
    }

    public AnnexInfo clone(String id) throws AnnexTransactorException {
        AnnexInfo info = existing(id);
        File target = tempFile(info, diskName(info));
        try {
            target.getParentFile().mkdirs();
            Files.copy(new File(info.getPhysicalPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new AnnexTransactorException("cannot clone annex " + id, ex);
        }
        if (!info.getThumb().equals("") && !tempFile(info, info.getThumb()).exists()) {
            thumb(info);
        }
        info.setLinkString("/temp-store" + info.getPath() + diskName(info));
        return info;
    }

    public void copy(AnnexInfo info) throws AnnexTransactorException {
        byte[] content = info.getContent();
        if (content == null) {
            content = read(info);
        }
        insert(info.getObjectName(), info.getObjectID(), info.getFieldName(), info.getFullName(),
                new ByteArrayInputStream(content));
    }

    public byte[] annexConent(String id) throws AnnexTransactorException {
        return read(existing(id));
    }

    public void download(String id, HttpServletResponse resp) throws AnnexTransactorException {
        AnnexInfo info = existing(id);
        File file = new File(info.getPhysicalPath());
        if (!file.isFile()) {
            throw new AnnexTransactorException("annex file is missing: " + info.getPhysicalPath());
        }
        try {
            String name = URLEncoder.encode(info.getFullName(), "UTF-8").replace("+", "%20");
            resp.setContentType("application/octet-stream");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*=UTF-8''" + name);
            resp.setHeader("Content-Length", String.valueOf(file.length()));
            OutputStream out = resp.getOutputStream();
            Files.copy(file.toPath(), out);
            out.flush();
        } catch (IOException ex) {
            throw new AnnexTransactorException("cannot send annex " + id, ex);
        }
    }

    /** Writes the stream as a new annex file and adds its row. */
    private AnnexInfo insert(String objectName, String oid, String fieldName, String fileName, InputStream in)
            throws AnnexTransactorException {
        String fname = fileName == null ? "" : fileName;
        int dot = fname.lastIndexOf('.');
        String folder = (objectName == null ? "" : objectName).replaceAll("[^A-Za-z0-9_-]", "_");
        Map<String, String> row = new HashMap<String, String>();
        row.put("XSYSTEM_ANNEX_ID", nextId(conn));
        row.put("FK_ANNEX_ID", oid);
        row.put("ANNEX_OBJECT", objectName);
        row.put("ANNEX_OBJECT_FIELD", fieldName);
        row.put("ANNEX_NAME", dot > 0 ? fname.substring(0, dot) : fname);
        row.put("ANNEX_STYLE", dot > 0 ? fname.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "") : "");
        row.put("ANNEX_FOLDER", folder.equals("") ? "annex" : folder);
        row.put("ANNEX_PATH", "/" + row.get("ANNEX_FOLDER") + "/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/");
        row.put("ANNEX_LOCATION", free ? "free" : "restrict");
        AnnexInfo info = fill(new AnnexInfo(row));
        File target = new File(info.getPhysicalPath());
        try {
            target.getParentFile().mkdirs();
            row.put("ANNEX_MEMO", String.valueOf(Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING)));
        } catch (IOException ex) {
            target.delete();
            throw new AnnexTransactorException("cannot write annex file " + target, ex);
        }
        String[] cols = COLUMNS.split(",");
        Object[] values = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            values[i] = row.get(cols[i]);
        }
        if (!new DataTrimmerI(conn).execute("INSERT INTO XSYSTEM_ANNEX (" + COLUMNS
                + ") VALUES (?,?,?,?,?,?,?,?,?,?)", values)) {
            target.delete();
            throw new AnnexTransactorException("cannot store annex row for " + fname);
        }
        if (!info.getThumb().equals("")) {
            thumb(info);
        }
        return info;
    }

    /** Sets physical path, stored link and thumbnail name from the row values. */
    private AnnexInfo fill(AnnexInfo info) {
        File home = "free".equals(info.getLocation()) ? new File(freeHome) : new File(realPath, restrictHome);
        info.setPhysicalPath(new File(home, info.getPath() + diskName(info)).getAbsolutePath());
        info.setLinkString(info.getPath() + diskName(info));
        info.setThumb(ImageTool.isImage(info.getType()) ? "thumb_" + diskName(info) : "");
        return info;
    }

    private List infos(List rows) {
        List<AnnexInfo> list = new ArrayList<AnnexInfo>();
        for (int i = 0; i < rows.size(); i++) {
            list.add(fill(new AnnexInfo((Map) rows.get(i))));
        }
        return list;
    }

    private AnnexInfo existing(String id) throws AnnexTransactorException {
        AnnexInfo info = select(id);
        if (info == null) {
            throw new AnnexTransactorException("no annex with id " + id);
        }
        return info;
    }

    private static byte[] read(AnnexInfo info) throws AnnexTransactorException {
        try {
            return Files.readAllBytes(new File(info.getPhysicalPath()).toPath());
        } catch (IOException ex) {
            throw new AnnexTransactorException("cannot read annex file " + info.getPhysicalPath(), ex);
        }
    }

    private static String diskName(AnnexInfo info) {
        return info.getType().equals("") ? info.getID() : info.getID() + "." + info.getType();
    }

    private File tempFile(AnnexInfo info, String name) {
        return new File(new File(realPath, "temp-store"), info.getPath() + name);
    }

    /** Writes a scaled copy of the image (or, if it cannot be scaled, the image itself) as thumbnail. */
    private void thumb(AnnexInfo info) {
        File src = new File(info.getPhysicalPath());
        File dst = tempFile(info, info.getThumb());
        dst.getParentFile().mkdirs();
        try {
            BufferedImage img = ImageIO.read(src);
            if (img != null) {
                double f = Math.min(1.0, (double) THUMB_SIZE / Math.max(img.getWidth(), img.getHeight()));
                int w = Math.max(1, (int) (img.getWidth() * f));
                int h = Math.max(1, (int) (img.getHeight() * f));
                String fmt = info.getType().toLowerCase();
                boolean alpha = fmt.equals("png") || fmt.equals("gif");
                BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(img, 0, 0, w, h, null);
                g.dispose();
                if (ImageIO.write(out, fmt.equals("jpeg") ? "jpg" : fmt, dst)) {
                    return;
                }
            }
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable ex) {
            try {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex1) {
                dst.delete();
            }
        }
    }

    /** Next numeric id: the larger of MAX(id)+1 on the connection and the last id given out + 1. */
    private static synchronized String nextId(Connection conn) throws AnnexTransactorException {
        Map row = new DataTrimmer(conn).searchSingleData(
                "SELECT MAX(CAST(XSYSTEM_ANNEX_ID AS DECIMAL(30,0)))+1 AS NEXT_ID FROM XSYSTEM_ANNEX");
        if (row == null) {
            throw new AnnexTransactorException("cannot read the next XSYSTEM_ANNEX id");
        }
        Object v = row.get("NEXT_ID");
        BigInteger next = v == null ? BigInteger.ONE : new BigDecimal(String.valueOf(v)).toBigInteger();
        lastId = next.max(lastId.add(BigInteger.ONE));
        return lastId.toString();
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                // nothing more to do with a stream that will not close
            }
        }
    }
}
