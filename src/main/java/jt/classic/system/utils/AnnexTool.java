/*
 * Serves attachments through an AnnexTransactor whose class name comes from the
 * XSYSTEM_ANNEX_TRANSACTOR setting. Each AnnexTool builds its own transactor, hands it the JDBC
 * connection, and sets the real path, restricted home and free home. Save methods first set the
 * transactor's free or restricted flag and then delegate. Lookup methods pass results through
 * get(), which prefixes link strings according to the attachment's location. Deletes re-apply the
 * homes and delete by id. Static helpers stream files to an HTTP response or disk, store uploaded
 * items, and pull the uploaded AnnexItem out of a request's resource map.
 */
package jt.classic.system.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jt.classic.system.ISystem;

import org.limp.basework.console.XSystemConfig;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.ImageTool;
import org.limp.mine.annex.AnnexInfo;
import org.limp.mine.annex.AnnexItem;
import org.limp.mine.annex.AnnexItemImpl;
import org.limp.mine.annex.AttDiscFileItemImpl;
import org.limp.mine.annex.AttFileItem;
import org.limp.mine.annex.transactor.AnnexTransactor;
import org.limp.mine.annex.transactor.AnnexTransactorException;

/**
 * 附件基础服务类, 根据附件事务提供具体的业务
 */
public class AnnexTool {

	/**
	 * All settings are read once when the class loads, so later configuration changes are not seen
	 * by this class.
	 */
	private static String transactor = (String)XSystemConfig.config().getProperty("XSYSTEM_ANNEX_TRANSACTOR");
    private static String FREEHOME;
    private static String RESTRICTHOME;
    private static String REALPATH;
    private static String CONTEXT  = (String)XSystemConfig.config().getProperty("XSYSTEM_CONTEXT");  
    
    static {
        FREEHOME = (String)XSystemConfig.config().getProperty("XSYSTEM_ANNEX_FREEHOME");
        RESTRICTHOME = (String)XSystemConfig.config().getProperty("XSYSTEM_ANNEX_RESTRICTHOME");
        REALPATH = (String)XSystemConfig.config().getProperty("XSYSTEM_REALPATH");
    }

    /**
     * Stays null if init fails, because the exception is only passed to ISystem.catchException.
     */
    private AnnexTransactor trans;

    /**
     * 构造方法
     * @param conn Connection
     */
    public AnnexTool(Connection conn) {
        init(conn);
    }

    /**
     * 附件事务初始化
     */
    private void init(Connection conn) {
        try { //初始时加载事务处理器并设置基本信息
            // The configured class needs a public no-argument constructor. The connection is
            // supplied before the homes are set.
            trans = (AnnexTransactor) (Class.forName(transactor).newInstance());
            trans.needHelp(conn);
            trans.setHome(REALPATH, RESTRICTHOME, FREEHOME);
        }
        catch (Exception ex) {
            ISystem.catchException(this, ex);
        }
    }

    /**
     * 存储附件项信息
     * @param file File
     * @param oid String
     * @param oname String
     * @param free boolean
     * @throws AnnexTransactorException
     * @return List
     */
    public List saveAnnex(File file, String oid, String oname, boolean free) throws
            AnnexTransactorException {
        // The file is wrapped under the fixed field key "file1" with UTF-8 encoding, then tagged
        // with the owning object's id and name.
        AttDiscFileItemImpl impl = new AttDiscFileItemImpl(file, "UTF-8");
        Map annexInfo = new HashMap();
        annexInfo.put("file1", impl);
        AnnexItem annexitem = new AnnexItemImpl(annexInfo);
        annexitem.setObjectId(oid);
        annexitem.setObjectName(oname);
        // The free flag is state held by the transactor, so it is set on every save rather than
        // once.
        trans.setFreeHome(free);
        List list = trans.save(annexitem);
        return list;
    }

    /**
     * 存储附件项信息
     * @param annexitem AnnexItem
     * @param free boolean
     * @throws AnnexTransactorException
     * @return List
     */
    public List saveAnnex(AnnexItem annexitem, boolean free) throws AnnexTransactorException {
        trans.setFreeHome(free);
        List list = trans.save(annexitem);
        return list;
    }

    /**
     * 存储附件项信息
     * @param annexitem AnnexItem
     * @param fieldName 附件字段名
     * @param free boolean
     * @throws AnnexTransactorException
     * @return List
     */
    public List saveAnnex(AnnexItem annexitem, String fieldName, boolean free) throws AnnexTransactorException {
        trans.setFreeHome(free);
        List list = trans.save(annexitem, fieldName);
        return list;
    }

    /**
     * 克隆附件
     * @param id String
     * @throws AnnexTransactorException
     * @return AnnexInfo
     */
    public AnnexInfo cloneAnnex(String id) throws AnnexTransactorException {
        // Delegates to the transactor's clone; the returned info is not passed through get(), so
        // its link string is not prefixed.
        AnnexInfo info = trans.clone(id);
        return info;
    }

    /**
     * 存储附件信息
     * @param annex AnnexInfo
     * @throws AnnexTransactorException
     */
    public void copyAnnex(AnnexInfo annex) throws AnnexTransactorException {
        // The content is fetched by id and attached before copy, so the transactor receives the
        // bytes along with the metadata.
        byte[] content = trans.annexConent(annex.getID());
        annex.setContent(content);
        // "free" annexes go to the free home; any other location is copied to the restrict home.
        trans.setFreeHome("free".equals(annex.getLocation()));
        trans.copy(annex);
    }

    /**
     * 删除附件
     * @param id String
     * @throws AnnexTransactorException
     */
    public void deleteAnnex(String id) throws AnnexTransactorException {
        // A null lookup result is skipped by delete, so an unknown id deletes nothing.
        AnnexInfo info = trans.select(id);
        delete(info, trans);
    }


    /**
     * 删除附件
     * @param oid String
     * @param obj String
     * @throws AnnexTransactorException
     */
    public void deleteAnnex(String oid, String obj) throws AnnexTransactorException {
        // The transactor takes the object name first and the object id second, the reverse of this
        // method's parameters; every returned attachment is deleted.
        List list = trans.select(obj, oid);
        for (int i = 0; i < list.size(); i++) {
            AnnexInfo info = (AnnexInfo) list.get(i);
            delete(info, trans);
        }
    }

    /**
     * 删除附件,适用于单个附件字段的删除
     * @param oid String
     * @param obj String
     * @param fieldName String
     * @throws AnnexTransactorException
     */
    public void deleteAnnex(String oid, String obj, String fieldName) throws
            AnnexTransactorException {
        // Deletes at most the single attachment that the lookup for this field returns.
        AnnexInfo info = trans.select(obj, fieldName, oid);
        delete(info, trans);
    }

    /**
     * 获取附件信息
     * @param id String
     * @return AnnexInfo
     */
    public AnnexInfo getAnnex(String id) {
        // Returns null for an unknown id; otherwise the same object comes back with its link
        // string prefixed.
        return get(trans.select(id));
    }
    
    
    /**
     * 获取附件内容
     * @param id String
     * @return byte[]
     * @throws AnnexTransactorException
     */
    public byte[] getAnnexConent(String id) throws AnnexTransactorException {
    	return trans.annexConent(id);
    }
    
    /**
     * Same as the id overload, using the id taken from the given info.
     */
    public byte[] getAnnexConent(AnnexInfo annex) throws AnnexTransactorException {
    	return trans.annexConent(annex.getID());
    }
    
    

    /**
     * 获取附件数组信息
     * @param oid String
     * @param obj String
     * @return AnnexInfo[]
     */
    public AnnexInfo[] getAnnexs(String oid, String obj) {
        // The array has one slot per lookup result, each with its link string rewritten by get().
        List list = trans.select(obj, oid);
        AnnexInfo[] annexs = new AnnexInfo[list.size()];
        for (int i = 0; i < list.size(); i++) {
            annexs[i] = get((AnnexInfo) list.get(i));
        }
        return annexs;
    }

    /**
     * 获取附件数组信息
     * @param oid String
     * @param obj String
     * @param field String
     * @return AnnexInfo[]
     */
    public AnnexInfo[] getAnnexs(String oid, String obj, String field) {
        // Uses the plural selects, so all attachments of one field are returned rather than one.
        List list = trans.selects(obj, field, oid);
        AnnexInfo[] annexs = new AnnexInfo[list.size()];
        for (int i = 0; i < list.size(); i++) {
            annexs[i] = get((AnnexInfo) list.get(i));
        }
        return annexs;
    }

    /**
     * 获取附件信息
     * @param oid String
     * @param obj String
     * @param field String
     * @return AnnexInfo
     */
    public AnnexInfo getAnnex(String oid, String obj, String field) {
        AnnexInfo info = trans.select(obj, field, oid);
        return get(info);
    }


    /**
     * 下载
     * @param id String
     * @param response HttpServletResponse
     */
    public void download(String id, HttpServletResponse response) {
        try {
            // Exceptions are only printed to standard output; the response is left in whatever
            // state the transactor reached.
            trans.download(id, response);
        }
        catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }
    
    

    /**
     * 下载
     * @param file File
     * @param response HttpServletResponse
     */
    public static void download(File file, HttpServletResponse response) {

    	BufferedInputStream input = null;
    	OutputStream output = null;
        try {

        	// The file name is URL-encoded as UTF-8, so "my file.txt" is sent as "my+file.txt".
        	// The content length comes from available() on the freshly opened stream.
        	input = new BufferedInputStream(new FileInputStream(file));
            String head = "attachment; filename=" + URLEncoder.encode(file.getName(), "UTF-8");
            response.setHeader("Content-Disposition", head);
            response.setContentType("application/x-msdownload");
            response.setContentLength(input.available());

            output = new BufferedOutputStream(response.getOutputStream());
            int count = 0;
            // Copies in 8192-byte chunks until read returns -1.
            byte[] b = new byte[8192];
            while ((count = input.read(b)) != -1) {
            	output.write(b, 0, count);
            }
            // The finally block closes both streams again, which releases them when an exception
            // stops the copy midway.
            input.close();
            output.flush();
            output.close();
        }
        catch (FileNotFoundException ex) {
            // A missing file produces a small script alert page instead of the download. Other
            // IOExceptions are printed to standard output.
            try {
	              response.setContentType("text/html;charset=UTF-8");
	              response.getWriter().println("<script>");
	              response.getWriter().println("alert(\"您要下载的文件并不存在\");");
	              response.getWriter().println("</script>");
            } catch (IOException ex1) {
	            ex1.printStackTrace(System.out);
            }
        } catch (IOException e) {
            e.printStackTrace(System.out);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    /**
     * 下载到指定目录
     * @param annex AnnexInfo
     * @param downLoadFolder File
     */
    public void download(AnnexInfo annex, File downLoadFolder) {
        // A null annex or a missing physical file makes this return without any output or error.
        if (annex != null) {
            File file = new File(annex.getPhysicalPath());
            if (file.exists()) {
                BufferedInputStream in = null;
                BufferedOutputStream os = null;
                try {

                    in = new BufferedInputStream(new
                            FileInputStream(file));

                    // The copy is named by getFullName inside the folder. createNewFile leaves an
                    // existing file in place, and the FileOutputStream then overwrites it.
                    File tempFile = new File(downLoadFolder, annex.getFullName());
                    tempFile.createNewFile();

                    os = new BufferedOutputStream(new
                            FileOutputStream(tempFile));
                    int count = 0;
                    byte[] b = new byte[8192];
                    while ( (count = in.read(b)) != -1) {
                        os.write(b, 0, count);
                    }
                    in.close();
                    os.flush();
                    os.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    closeQuietly(in);
                    closeQuietly(os);
                }
            }
        }
    }

    /**
     * 以附件标识为文件名下载到指定目录
     * @param annex AnnexInfo
     * @param downLoadFolder File
     */
    public void downloadas(AnnexInfo annex, File downLoadFolder) {
        if (annex != null) {
            File file = new File(annex.getPhysicalPath());
            if (file.exists()) {
                BufferedInputStream in = null;
                BufferedOutputStream os = null;
                try {

                    in = new BufferedInputStream(new
                            FileInputStream(file));
                    // The copy is named by id and type, e.g. id "a1" with type "pdf" gives
                    // "a1.pdf" in the folder.
                    File tempFile = new File(downLoadFolder, annex.getID() + "." + annex.
                                             getType());
                    tempFile.createNewFile();
                    os = new BufferedOutputStream(new
                            FileOutputStream(tempFile));
                    int count = 0;
                    byte[] b = new byte[8192];
                    while ( (count = in.read(b)) != -1) {
                        os.write(b, 0, count);
                    }
                    in.close();
                    os.flush();
                    os.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    closeQuietly(in);
                    closeQuietly(os);
                }
            }
        }
    }

    /**
     * Close failures are printed, never thrown, so cleanup cannot hide the caller's own exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * 附件存储
     *
     * @param file File
     * @param item AttFileItem
     * @throws Exception
     */
    public static void store(File file, AttFileItem item) throws Exception {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;

        try {
        	// Creates the target if needed; the FileOutputStream truncates an existing file before
        	// the upload is copied in.
        	if (!file.exists()) {
        		file.createNewFile();
        	}
            is = new BufferedInputStream(item.getInputStream());
            os = new BufferedOutputStream(new FileOutputStream(file));

            int count = 0;
            byte[] b = new byte[8192];
            while ( (count = is.read(b)) != -1) {
                os.write(b, 0, count);
            }
        }
        catch (Exception ex) {
            // Any failure during the copy is rethrown wrapped in a plain Exception. Failures while
            // closing in the finally block are only printed.
            throw new Exception(ex);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
            if (os != null) {
                try {
                    // The output is flushed before closing so buffered bytes reach the file.
                    os.flush();
                    os.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * 获得客户端提交的附件项信息
     *
     * @param req CommonBean4HSQ
     * @return List
     */
    public static List parseRequest(CommonBean4HSQ req) {
        Map param = req.getResource();
        List list = null;
        // The uploaded AnnexItem sits in the resource map under this fixed key; when it is absent
        // the method returns null.
        if (param.containsKey("org.limp.mine.tools.annex.AnnexItem")) {
            AnnexItem item = (AnnexItem) param.get(
                    "org.limp.mine.tools.annex.AnnexItem");
            list = item.getAnnexFileList();
        }
        return list;
    }

    /**
     * 获得客户端提交的附件项信息
     *
     * @param req CommonBean4HSQ
     * @param fileName String
     * @return AttFileItem
     */
    public static AttFileItem parseRequest(CommonBean4HSQ req,
                                           String fileName) {
        Map param = req.getResource();
        AttFileItem afitem = null;
        if (param.containsKey("org.limp.mine.tools.annex.AnnexItem")) {
            AnnexItem item = (AnnexItem) param.get(
                    "org.limp.mine.tools.annex.AnnexItem");
            // Returns null when the request carries no AnnexItem; otherwise it returns whatever
            // getAnnexFile gives for that name.
            afitem = item.getAnnexFile(fileName);
        }
        return afitem;
    }

    /**
     * delete
     * @param info AnnexInfo
     * @param trans AnnexTransactor
     * @throws AnnexTransactorException
     */
    private void delete(AnnexInfo info, AnnexTransactor trans) throws AnnexTransactorException {
        if (info != null) {
            // The homes are re-applied before each delete.
            trans.setHome(REALPATH, RESTRICTHOME, FREEHOME);
            trans.delete(info.getID());
        }
    }

    /**
     * 获取附件信息
     * @param info AnnexInfo
     * @return AnnexInfo
     */
    private AnnexInfo get(AnnexInfo info) {

        if (info != null) {
            // The info is modified in place: "free" links get FREEHOME prefixed, "restrict" links
            // get the context plus the normalised restricted home, and other locations are left
            // unchanged.
            if ("free".equals(info.getLocation())) {
                info.setLinkString(FREEHOME + info.getLinkString());
            }
            else if ("restrict".equals(info.getLocation())) {
                // The regex "\\\\" matches one backslash. Example: "upload\restrict\" becomes
                // "upload/restrict/"; the first "/" sits after position 0, giving
                // "/upload/restrict/", and the trailing slash is then dropped, giving
                // "/upload/restrict". A value already starting with "/" gets no extra slash.
                String restrictHome = RESTRICTHOME.replaceAll("\\\\", "/");
                if (restrictHome.indexOf("/") > 0) {
                    restrictHome = "/" + restrictHome;
                }
                if (restrictHome.lastIndexOf("/") == restrictHome.length() - 1) {
                	restrictHome = restrictHome.substring(0, restrictHome.length() - 1);
                }
                info.setLinkString(CONTEXT + restrictHome + info.getLinkString());
            }
            return info;
        }
        else {
            return null;
        }
    }

    /**
     * 获取部分  Map
     */
    public static Map getAnnexInfo4JSONMap(AnnexInfo ai) {
        // Builds a flat map of the attachment's id, name, field, type, folder, link and thumbnail
        // name from the given info.
        Map annexInfo = new HashMap();
        annexInfo.put("id", ai.getID());
        annexInfo.put("name", ai.getName());
        annexInfo.put("fieldname", ai.getFieldName());
        annexInfo.put("type", ai.getType());
        annexInfo.put("folder", ai.getRepository());
        annexInfo.put("url", ai.getLinkString());
        annexInfo.put("thumb", ai.getThumb());

        // Only for image types, a thumbnail URL is built under CONTEXT + "/temp-store" from the
        // path and thumbnail name, and httpurl repeats the link string.
        if (ImageTool.isImage(ai.getType())) {
            annexInfo.put("thumburl", CONTEXT + "/temp-store" + ai.getPath() + ai.getThumb());
            annexInfo.put("httpurl", ai.getLinkString());
        }
        return annexInfo;
    }

}
