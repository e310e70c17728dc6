/*
 * Struts action methods for the system shell: they list the session user's modules for the index
 * page, forward to the desktop, end the session, check an unlock password, export modules, menus
 * and roles as a downloadable XML init file, and save admin-only system settings and images. Most
 * handlers take a connection from SystemDataSource and close it in a finally block, and the write
 * paths commit explicitly and roll back on failure. Outcomes reach the client through the request
 * attribute "result" and the "result" forward, while the export writes straight into the response.
 * The two configuration handlers end by reloading the mounted BaseProductInitializtion so it picks
 * up the saved values.
 */
package jt.classic.system.action;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jt.classic.system.IApplication;
import jt.classic.system.ISystem;
import jt.classic.system.ISystemException;
import jt.classic.system.context.ISystemContext;
import jt.classic.system.database.SystemDataSource;
import jt.classic.system.init.Initializtion;
import jt.classic.system.init.SystemMounting;
import jt.classic.system.module.IMenu;
import jt.classic.system.module.IModule;
import jt.classic.system.module.ModuleManager;
import jt.classic.system.role.RoleManager;
import jt.classic.system.user.IUser;
import jt.classic.system.user.UserManager;
import jt.classic.system.utils.AnnexTool;
import jt.classic.system.utils.SystemTool;
import jt.classic.system.wordbook.WordBookInitializtion;
import jt.classic.system.wordbook.XWordbook;
import jt.classic.system.wordbook.XWordbookMain;
import jt.classic.system.wordbook.impl.WordbookImpl;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.limp.basework.impl.CommonBean4HSQ;
import org.limp.mine.FileTool;
import org.limp.mine.StringTool;
import org.limp.mine.annex.AnnexInfo;
import org.limp.mine.annex.AnnexItem;

/**
 * 类描述：系统
 */
public class SystemAction extends SimpleAction {

	/**
	 * Loads the modules visible to the session user through ModuleManager and exposes them as
	 * request attribute "list" for the "index" forward. Any failure switches to the "error"
	 * forward after ISystem records the exception.
	 */
	public ActionForward index(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		ActionForward forward = null;

		IUser user = ISystemContext.getSessionUser(request);
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			ModuleManager manager = new ModuleManager(conn);

			List list = manager.getMyModuleList(user);
			request.setAttribute("list", list);

			forward = mapping.findForward("index");
		} catch (Exception ex) {
			forward = mapping.findForward("error");
			ISystem.catchException(request, this, ex);
		} finally {
			// Runs on both paths, so the connection is closed even when the module lookup throws.
			SystemDataSource.closeConnection(conn);
		}
		return forward;
	}

	/**
	 * Only forwards to "desktop"; the session-user result is discarded and no connection is ever
	 * opened, so conn is still null when the finally block runs.
	 */
	public ActionForward desktop(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		ActionForward forward = null;

		ISystemContext.getSessionUser(request);
		try {
			forward = mapping.findForward("desktop");
		} catch (Exception ex) {
			forward = mapping.findForward("error");
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return forward;
	}

	public ActionForward destroy(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Removes the session user only when invalidSesstion reports false; the result is "1" in
		// every case.
		if (!ISystemContext.invalidSesstion(request)) {
			ISystemContext.removeSessionUser(request);
		}
		request.setAttribute("result", "1");
		return mapping.findForward("result");
	}

	/**
	 * 解锁
	 */
	public ActionForward unlock(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Checks the submitted pwd against the session user's login id. The result is "1" on a
		// match and "0" on a mismatch or any exception, so the client cannot tell those two
		// failures apart.
		Connection conn = null;
		IUser user = ISystemContext.getSessionUser(request);
		String pwd = StringTool.checkString(request.getParameter("pwd"));
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();
			UserManager manager = new UserManager(conn);
			if (manager.unlockcheck(user.ilogid(), pwd)) {
				request.setAttribute("result", "1");
			} else {
				request.setAttribute("result", "0");
			}
		} catch (Exception ex) {
			request.setAttribute("result", "0");
			ISystem.catchException(request, this, ex);
		} finally {
			SystemDataSource.closeConnection(conn);
		}
		return mapping.findForward("result");
	}

	/**
	 * 
	 * 类方法：加载初始化配置文件
	 * 
	 */
	public ActionForward loadInitFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		File file = null;
		File initFile = null;
		ISystemContext.getSessionUser(request);
		try {
			SystemDataSource ds = SystemDataSource.getInstance();
			conn = ds.getConnection();

			// Document layout: a product-init root, one module element per module holding its
			// nested menu elements, then one self-closing role element per role. Every text
			// attribute goes through xmlEscape so quotes or angle brackets in names cannot break
			// the markup.
			StringBuffer xmlString = new StringBuffer();
			xmlString.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			xmlString.append("<product-init>\n");
			// write module and menu
			ModuleManager mm = new ModuleManager(conn);
			List list = mm.getAllModule();
			for (int i = 0; i < list.size(); i++) {
				IModule module = (IModule) list.get(i);
				xmlString.append("<module name=\"" + StringTool
						.xmlEscape(module.iname()) + "\" memo=\"" + StringTool
						.xmlEscape(module.imemo()) + "\" url=\"" + StringTool
						.xmlEscape(module.iurl()) + "\" sort=\"" + StringTool
						.xmlEscape(module.isort()) + "\">\n");

				// Only top-level menus are taken here; initMenuXMLString descends into their
				// children.
				List mlist = module.istairmenus();
				if (mlist == null || mlist.isEmpty()) {
					// 没有菜单
				} else {
					for (int j = 0; j < mlist.size(); j++) {
						IMenu menu = (IMenu) mlist.get(j);

						initMenuXMLString(menu, xmlString);
					}
				}
				// No newline follows the closing module tag, so the next element starts on the
				// same line.
				xmlString.append("</module>");
			}
			// end

			// write role
			RoleManager rm = new RoleManager(conn);
			List rlist = rm.getList();
			if (rlist == null || rlist.isEmpty()) {
				// 没有角色
			} else {
				for (int i = 0; i < rlist.size(); i++) {
					// Each role row is a map keyed by the upper-case column names NAME, MEMO and
					// ROLEKEY.
					Map role = (Map) rlist.get(i);
					xmlString.append("<role name=\""
							+ StringTool.xmlEscape((String) role.get("NAME")) + "\" memo=\""
							+ StringTool.xmlEscape((String) role.get("MEMO")) + "\" key=\""
							+ StringTool.xmlEscape((String) role.get("ROLEKEY")) + "\"/>\n");
				}
			}
			// end
			xmlString.append("</product-init>\n");

			// 输出
			file = Files.createTempDirectory("tempfile").toFile();
			// A fresh temporary directory per request keeps concurrent exports from sharing one
			// productloading.xml path.
			initFile = new File(file, "productloading.xml");
			FileTool.makeFull(xmlString.toString(), initFile, charsetName);

			// download writes the file as the response body, which is why the method returns null
			// and Struts renders no view.
			AnnexTool.download(initFile, response);
		} catch (Exception ex) {
			request.setAttribute("result", "0");
			ISystem.catchException(request, this, ex);
			// After download has started writing, the response is committed and a forward cannot
			// be used, so the result page is returned only when nothing has been sent yet.
			if (!response.isCommitted()) {
				return mapping.findForward("result");
			}
		} finally {
			SystemDataSource.closeConnection(conn);
			// The file is deleted before its directory because File.delete does not remove a
			// directory that still has entries.
			if (initFile != null) {
				initFile.delete();
			}
			if (file != null) {
				file.delete();
			}
		}
		return null;
	}

	/**
	 * 
	 * 类方法：配置系统信息
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ActionForward configure(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Users who are not admins get {success: false} and nothing is changed.
		IUser user = ISystemContext.getSessionUser(request);

		if (ISystemContext.isAdmin(user)) {
			// CommonBean4HSQ gathers the form fields and any uploaded files into one map, and the
			// upload sits under the AnnexItem class-name key that is read further down.
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);

			Map param = cbh.getResource();

			String systemName = (String) param.get("systemName");
			String systemWelcome = (String) param.get("systemWelcome");
			String systemLogin = (String) param.get("systemLogin");
			String systemIndex = (String) param.get("systemIndex");
			String systemTitle = (String) param.get("systemTitle");
			String systemCopyright = (String) param.get("systemCopyright");
			String systemVersion = (String) param.get("systemVersion");
			String systemProducer = (String) param.get("systemProducer");
			String systemDesktop = (String) param.get("systemDesktop");

			// Each of the nine settings becomes a wordbook entry whose key is the field name and
			// whose value and text are both the submitted string.
			List<XWordbook> items = new ArrayList<XWordbook>();
			items.add(new WordbookImpl("systemName", systemName, systemName));
			items.add(new WordbookImpl("systemWelcome", systemWelcome, systemWelcome));
			items.add(new WordbookImpl("systemLogin", systemLogin, systemLogin));
			items.add(new WordbookImpl("systemIndex", systemIndex, systemIndex));
			items.add(new WordbookImpl("systemTitle", systemTitle, systemTitle));
			items.add(new WordbookImpl("systemCopyright", systemCopyright, systemCopyright));
			items.add(new WordbookImpl("systemVersion", systemVersion, systemVersion));
			items.add(new WordbookImpl("systemProducer", systemProducer, systemProducer));
			items.add(new WordbookImpl("systemDesktop", systemDesktop, systemDesktop));

			// 更新wordbook.xml
			XWordbookMain wbmain = XWordbookMain.getInstance();
			// Writes the entries under the system-configure group in wordbook.xml and then reloads
			// that file, so the wordbook in memory matches what was just saved.
			wbmain.insertWordbookItems("system-configure", items, "wordbook.xml");
			WordBookInitializtion wbinit = new WordBookInitializtion();
			wbinit.reload("wordbook.xml");
			// End

			// 保存上传的图片
			AnnexItem annexItem = (AnnexItem) param
					.get("org.limp.mine.tools.annex.AnnexItem");
			// If no image was uploaded, the settings update alone counts as success.
			if (annexItem == null || annexItem.isEmpty()) {
				request.setAttribute("result", "{success: true}");
			} else {
				// Images are filed against the fixed owner SYSTEMCONFIGURE, which gives one
				// system-wide thumb slot and one icon slot.
				annexItem.setObjectId("SYSTEMCONFIGURE");
				annexItem.setObjectName("SYSTEMCONFIGURE");
				Connection conn = null;
				try {
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();

					AnnexTool annexTool = new AnnexTool(conn);
					// For each slot that has a new file, the stored attachment is deleted before
					// the new one is saved, so the slot is replaced rather than duplicated. Both
					// slots share one transaction, which is committed below.
					if (annexItem.getAnnexFile("thumb") != null) {
						AnnexInfo thumb = annexTool.getAnnex("SYSTEMCONFIGURE",
								"SYSTEMCONFIGURE", "thumb");
						if (thumb != null) {
							annexTool.deleteAnnex(thumb.getID());
						}
						annexTool.saveAnnex(annexItem, "thumb", true);
					}
					if (annexItem.getAnnexFile("icon") != null) {
						AnnexInfo icon = annexTool.getAnnex("SYSTEMCONFIGURE",
								"SYSTEMCONFIGURE", "icon");
						if (icon != null) {
							annexTool.deleteAnnex(icon.getID());
						}
						annexTool.saveAnnex(annexItem, "icon", true);
					}

					conn.commit();
					request.setAttribute("result", "{success: true}");
				} catch (Exception ex) {
					request.setAttribute("result", "{success: false}");
					// Rolls back both slot changes together, but the wordbook.xml update above has
					// already been written.
					SystemDataSource.rollbackConnection(conn);
					ISystem.catchException(request, this, ex);
				} finally {
					SystemDataSource.closeConnection(conn);
				}
			}
			// End

			// reload basic Initializtion object
			SystemMounting mount = SystemMounting.getInstance();
			// If BaseProductInitializtion is not mounted, the request reports failure even though
			// the settings were saved.
			Initializtion init = mount
					.find("jt.classic.system.initializtion.BaseProductInitializtion");
			if (init != null) {
				init.reload();
			} else {
				request.setAttribute("result", "{success: false}");
				ISystem.catchException(request, this,
						new ISystemException(
								"jt.classic.system.initializtion.BaseProductInitializtion not found."));
			}
		} else {
			request.setAttribute("result", "{success: false}");
		}
		return mapping.findForward("result");
	}

	/**
	 * 
	 * 类方法：上传系统图片
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ActionForward configureimg(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		IUser user = ISystemContext.getSessionUser(request);

		if (ISystemContext.isAdmin(user)) {
			CommonBean4HSQ cbh = new CommonBean4HSQ(request);

			Map param = cbh.getResource();
			// imgName names the slot whose previous image is removed, such as thumb or icon; an
			// empty value skips the delete step.
			String imgName = StringTool.checkString(param.get("imgName"));

			// 删除上次保存的图片
			if (!imgName.equals("")) {
				Connection conn = null;
				try {
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();

					AnnexTool annexTool = new AnnexTool(conn);
					// Deletes the old record and its cached temp file, and commits this on its own
					// connection before the new upload is handled.
					AnnexInfo image = annexTool.getAnnex("SYSTEMCONFIGURE", "SYSTEMCONFIGURE",
							imgName);
					if (image != null) {
						annexTool.deleteAnnex(image.getID());
						SystemTool.removeTempFile(image.getName(), image.getType());
					}

					conn.commit();
					request.setAttribute("result", "{success: true}");
				} catch (Exception ex) {
					request.setAttribute("result", "{success: false}");
					SystemDataSource.rollbackConnection(conn);
					ISystem.catchException(request, this, ex);
				} finally {
					SystemDataSource.closeConnection(conn);
				}
			}
			// End

			// 保存上传的图片
			AnnexItem annexItem = (AnnexItem) param
					.get("org.limp.mine.tools.annex.AnnexItem");
			if (annexItem == null || annexItem.isEmpty()) {
				request.setAttribute("result", "{success: true}");
			} else {
				annexItem.setObjectId("SYSTEMCONFIGURE");
				annexItem.setObjectName("SYSTEMCONFIGURE");
				Connection conn = null;
				try {
					SystemDataSource ds = SystemDataSource.getInstance();
					conn = ds.getConnection();

					AnnexTool annexTool = new AnnexTool(conn);
					// New files are saved with no lookup of existing records; clearing a slot
					// depends on the imgName step above.
					if (annexItem.getAnnexFile("thumb") != null) {
						annexTool.saveAnnex(annexItem, "thumb", true);
					}
					if (annexItem.getAnnexFile("icon") != null) {
						annexTool.saveAnnex(annexItem, "icon", true);
					}

					// No success is set here. The final block writes it, and any false set by this
					// try is kept.
					conn.commit();
				} catch (Exception ex) {
					request.setAttribute("result", "{success: false}");
					SystemDataSource.rollbackConnection(conn);
					ISystem.catchException(request, this, ex);
				} finally {
					SystemDataSource.closeConnection(conn);
				}
			}
			// End

			// reload basic Initializtion object
			SystemMounting mount = SystemMounting.getInstance();
			Initializtion init = mount
					.find("jt.classic.system.initializtion.BaseProductInitializtion");
			if (init != null) {
				init.reload();
				String imgSrc = null;
				// Example: with imgName "icon" the reload runs and systemIcon is read, giving
				// {success: true, imgSrc : '<systemIcon value>'}. Any other name leaves imgSrc
				// null, which is concatenated as the text null.
				if (imgName.equals("icon")) {
					imgSrc = IApplication.D("systemIcon");
				} else if (imgName.equals("thumb")) {
					imgSrc = IApplication.D("systemThumb");
				}
				// Keeps an earlier {success: false} from either database step instead of
				// overwriting it with success.
				if (!"{success: false}".equals(request.getAttribute("result"))) {
					request.setAttribute("result", "{success: true, imgSrc : '" + imgSrc
							+ "'}");
				}
			} else {
				request.setAttribute("result", "{success: false}");
				ISystem.catchException(request, this,
						new ISystemException(
								"jt.classic.system.initializtion.BaseProductInitializtion not found."));
			}
		} else {
			request.setAttribute("result", "{success: false}");
		}
		return mapping.findForward("result");
	}

	/**
	 * Appends one menu element and, when the menu reports children, recursively appends each child
	 * inside it before closing it, so the XML nesting follows the menu tree depth-first. Children
	 * are fetched from the owning module by this menu's id, and blank is written as its raw value
	 * without escaping.
	 */
	private void initMenuXMLString(IMenu menu, StringBuffer xmlString) {
		xmlString.append("<menu name=\""
				+ StringTool.xmlEscape(menu.iname()) + "\" memo=\""
				+ StringTool.xmlEscape(menu.imemo()) + "\" url=\""
				+ StringTool.xmlEscape(menu.iurl()) + "\" sort=\""
				+ StringTool.xmlEscape(menu.isort()) + "\" blank=\""
				+ menu.iblank() + "\">\n");
		if (menu.ihaschildren()) {
			List mlist = menu.imodule().ichildmenu(menu.id());
			if (mlist != null && !mlist.isEmpty()) {
				for (int j = 0; j < mlist.size(); j++) {
					IMenu mu = (IMenu) mlist.get(j);
					initMenuXMLString(mu, xmlString);
				}
			}
		}
		xmlString.append("</menu>\n");
	}
}
