/*
 * Integration test of navigation. The system module's id is scraped from the index page, and the
 * admin's user id from that module's permission listing. The tests then create a module with menus
 * and add permission rows through grant, showing which rows make modules and menus visible or
 * refused. A fresh user without rows gets an empty shortcut list and cannot change the branding.
 */
package jt.classic.system.it;

import static jt.classic.system.it.WebClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Navigation (GuideAction) over the modules and menus the start loads, by permission rows. */
public class GuideIT {

    @Test
    public void adminOpensStartModulesAndMenus() throws Exception {
        WebClient c = WebClient.admin();
        // Captures the id from the link whose text is the system management module name.
        String sys = find(c.get("/system/system.do?method=index"), "id=(\\w+)\">系统管理<");
        assertTrue(c.get("/system/guide.do?method=expand&id=" + sys).contains("\"mnurl\":\"/role.do?method=list\""));
        // staticexpand lists each menu as id#name#, so the user menu's id is read from that text.
        String menus = c.get("/system/guide.do?method=staticexpand&id=" + sys);
        String user = find(menus, "(\\w+)#用户#");
        String shortcut = c.get("/system/guide.do?method=shortcut");
        assertTrue(shortcut, shortcut.startsWith("{\"menuList\":[") && shortcut.contains("\"url\":\"/log.do?method=list\"")
                && shortcut.contains("\"mname\":\"系统管理\""));
        // invoke redirects to the menu URL, resolved under /system.
        c.get("/system/guide.do?method=invoke&id=" + user);
        assertEquals(302, c.status);
        assertTrue(c.location, c.location.endsWith("/system/user.do?method=list"));
        // mistakes: a module or menu that does not exist
        assertEquals("-2", c.get("/system/guide.do?method=staticexpand&id=x0"));
        assertTrue(c.get("/system/guide.do?method=invoke&id=x0").contains("功能菜单不存在"));
    }

    @Test
    public void permissionRowsDecideWhatTheAdminSees() throws Exception {
        WebClient c = WebClient.admin();
        String n = "G" + System.nanoTime();
        String sys = find(c.get("/system/system.do?method=index"), "id=(\\w+)\">系统管理<");
        // The rid in the permission listing of the system module is taken as the admin's user id.
        String adminId = find(c.get("/system/purview.do?method=purview&otype=module&purviewType=user&oid=" + sys), "\"rid\":\"(\\w+)\"");
        String m = ModuleIT.saveModule(c, n);
        String p = ModuleIT.saveMenu(c, m, "0", n + "p");
        String q = ModuleIT.saveMenu(c, m, "0", n + "q");
        try {
            // no permission rows: the module is hidden and its menus refused
            assertFalse(c.get("/system/system.do?method=index").contains(n));
            assertEquals("-1", c.get("/system/guide.do?method=staticexpand&id=" + m));
            assertTrue(c.get("/system/guide.do?method=invoke&id=" + p).contains("权限不足"));

            // A module row with purview 0 is enough to make the module appear on the index.
            grant(c, adminId, m, "module", "0");
            assertTrue(c.get("/system/system.do?method=index").contains(n));
            // menus without rows of their own leave the tree, but open through the readable module
            assertFalse(c.get("/system/guide.do?method=expand&id=" + m).contains(n + "p"));
            c.get("/system/guide.do?method=invoke&id=" + p);
            // Menu p has no row of its own, yet invoke still redirects to its URL.
            assertTrue(c.location, c.location.endsWith("/system/log.do?method=list&it=" + n + "p"));
            // a hide row on a menu refuses it
            grant(c, adminId, q, "menu", "-1");
            assertTrue(c.get("/system/guide.do?method=invoke&id=" + q).contains("权限不足"));
        } finally {
            // The menus are deleted before their module.
            c.get("/system/module.do?method=deletemenu&id=" + p);
            c.get("/system/module.do?method=deletemenu&id=" + q);
            c.post("/system/module.do", "method", "delete", "ids", m);
        }
    }

    @Test
    public void userWithoutRowsSeesNothingAndCannotBrand() throws Exception {
        String logid = "g" + System.nanoTime();
        assertEquals("{success: true}", UserIT.saveUser(WebClient.admin(), logid, "temp"));
        WebClient u = WebClient.user(logid, "pw");
        // The reply must be exactly an empty menu list.
        assertEquals("{\"menuList\":[],\"success\":true}", u.get("/system/guide.do?method=shortcut"));
        // only an admin may change the branding
        assertEquals("{success: false}", u.post("/system/system.do", "method", "configure", "systemName", "x"));
    }

    /** Gives the user a permission on a module or menu. */
    static void grant(WebClient c, String userId, String oid, String otype, String purview) throws Exception {
        // Posts one permission row: the purview value, the user as rid with rtype user, the object
        // with its type, and a table name chosen from otype. pid and inherit are both 0, and rname
        // is always admin.
        String r = c.post("/system/purview.do", "method", "remix", "pid", "0", "purview", purview, "rid", userId,
                "rname", "admin", "rtype", "user", "oid", oid, "oname", oid, "otype", otype,
                "otname", otype.equals("module") ? "ISYS_MODULE" : "ISYS_MODULE_MENU", "inherit", "0");
        // Only the start of the reply is checked.
        assertTrue(r, r.startsWith("{success: true"));
    }
}
