/*
 * Integration test of modules and their menus, run as admin. A module's id comes from the
 * resultCode in its save reply, and a menu's id is read back by name from the module tree. The
 * test walks through creating modules, list paging, update and edit, adding, renaming, moving and
 * deleting menus, and finally deleting modules together with their permission rows. A nanoTime
 * name prefix keeps rows from other runs from matching.
 */
package jt.classic.system.it;

import static jt.classic.system.it.WebClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Modules and their menu trees (ModuleAction). */
public class ModuleIT {

    static String saveModule(WebClient c, String name) throws Exception {
        String r = c.post("/system/module.do", "method", "save", "mname", name, "mmemo", "", "murl", "", "msort", "-5");
        // The module id is the captured resultCode.
        return find(r, "success: true, resultCode: '(\\w+)'");
    }

    /** Saves a menu and returns its id, read back from the module tree. */
    static String saveMenu(WebClient c, String mid, String pid, String name) throws Exception {
        // Menu 0 as parent puts the menu at top level. Each URL carries the menu name, so a
        // redirect shows which menu opened.
        assertEquals("{success: true}", c.post("/system/module.do", "method", "savemenu", "mid", mid,
                "mnpid", pid, "mnname", name, "mnmemo", "", "mnurl", "/log.do?method=list&it=" + name,
                "mnsort", "1", "mnblank", "0"));
        // Relies on realid coming right before text in each tree node's JSON.
        return find(c.get("/system/module.do?method=moduletree&id=" + mid), "\"realid\":\"(\\w+)\",\"text\":\"" + name + "\"");
    }

    @Test
    public void modulesAndMenusAreManaged() throws Exception {
        WebClient c = WebClient.admin();
        String n = "M" + System.nanoTime();
        assertTrue(c.get("/system/module.do?method=neu").contains("name=\"mname\""));
        String a = saveModule(c, n + "a");
        String b = saveModule(c, n + "b");
        String list = c.get("/system/module.do?method=list&start=0&limit=20");
        assertTrue(list, list.contains("\"mname\":\"" + n + "a\"") && list.contains("\"mname\":\"" + n + "b\""));
        list = c.get("/system/module.do?method=list&start=0&limit=1");
        // With limit 1, splitting on "mname": gives two parts, which means one row.
        assertEquals(list, 2, list.split("\"mname\":", -1).length);
        // update echoes the module's own id as resultCode.
        assertEquals("{success: true, resultCode: '" + a + "'}", c.post("/system/module.do", "method", "update",
                "mid", a, "mname", n + "A", "mmemo", "", "murl", "", "msort", "-5"));
        assertTrue(c.get("/system/module.do?method=edit&id=" + a).contains("value=\"" + n + "A\""));
        assertTrue(c.get("/system/module.do?method=purview&id=" + a).contains(n + "A"));
        assertTrue(c.get("/system/module.do?method=addmenu&id=0&mid=" + a).contains("name=\"mid\" value=\"" + a + "\""));

        String p = saveMenu(c, a, "0", n + "p");
        // addmenu with a menu id prefills that menu as the parent.
        assertTrue(c.get("/system/module.do?method=addmenu&id=" + p).contains("name=\"mnpid\" value=\"" + p + "\""));
        String ch = saveMenu(c, a, p, n + "c");
        assertTrue(c.get("/system/module.do?method=editmenu&id=" + ch).contains("value=\"" + n + "c\""));
        // savemenu with mnid set updates the menu's name.
        assertEquals("{success: true}", c.post("/system/module.do", "method", "savemenu", "mnid", ch, "mnname", n + "C"));
        String tree = c.get("/system/module.do?method=moduletree&id=" + a);
        assertTrue(tree, tree.contains("\"mnpid\":\"" + p + "\"") && tree.contains("\"text\":\"" + n + "C\""));
        assertTrue(c.get("/system/module.do?method=allmoduletree").contains("\"text\":\"" + n + "C\""));
        // a menu with children is not deleted
        assertEquals("{success: false, errCode: '-2'}", c.get("/system/module.do?method=deletemenu&id=" + p));

        // moving a menu to another module takes its children along and keeps them under it
        assertEquals("{success: true}", c.get("/system/module.do?method=move&id=" + p + "&targetId=" + b + "&targetType=module"));
        assertFalse(c.get("/system/module.do?method=moduletree&id=" + a).contains(n + "p"));
        tree = c.get("/system/module.do?method=moduletree&id=" + b);
        assertTrue(tree, tree.contains("\"mnpid\":\"" + p + "\"") && tree.contains("\"text\":\"" + n + "C\""));

        // The child goes first, since a menu with children is refused.
        assertEquals("{success: true}", c.get("/system/module.do?method=deletemenu&id=" + ch));
        assertEquals("{success: true}", c.get("/system/module.do?method=deletemenu&id=" + p));
        // a deleted module takes its menus' permissions and its own along
        String m = saveMenu(c, a, "0", n + "m");
        // The rid here is the name prefix, not a user id; the rows only need to exist so that
        // their removal can be seen.
        GuideIT.grant(c, n, m, "menu", "1");
        GuideIT.grant(c, n, a, "module", "1");
        // totalCount comes back as a quoted string.
        assertTrue(c.get("/system/purview.do?method=purview&oid=" + m + "&otype=menu").startsWith("{\"totalCount\":\"1\""));
        assertEquals("{success: true}", c.post("/system/module.do", "method", "delete", "ids", a + "," + b));
        assertTrue(c.get("/system/purview.do?method=purview&oid=" + m + "&otype=menu").startsWith("{\"totalCount\":\"0\""));
        assertTrue(c.get("/system/purview.do?method=purview&oid=" + a + "&otype=module").startsWith("{\"totalCount\":\"0\""));
        assertFalse(c.get("/system/module.do?method=list&start=0&limit=20").contains(n));
        // The edit page of a deleted module shows a not-found notice.
        assertTrue(c.get("/system/module.do?method=edit&id=" + a).contains("模块不存在"));
    }
}
