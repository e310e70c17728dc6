/*
 * Integration test of branding and of the init file, run as admin. The first test sets a unique
 * system name and uploads two icons in turn. Its finally block calls configureimg for the icon and
 * restores the name Classic System. The second test builds a module with a parent and a child menu
 * and checks where they appear in the exported XML, then deletes the module.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Branding (SystemAction configure, configureimg) and the module/menu/role file (loadInitFile). */
public class BrandingIT {

    /** The form of configure with the shipped texts of wordbook.xml and the given system name. */
    private static String[] form(String name) {
        // All fields are sent, so a test run and the restore differ only in systemName.
        return new String[] {"method", "configure", "systemName", name, "systemWelcome", "欢迎使用",
            "systemLogin", "系统登录", "systemIndex", "系统首页", "systemTitle", "Classic System",
            "systemCopyright", "Copyright", "systemVersion", "1.0", "systemProducer", "jt.classic",
            "systemDesktop", "桌面"};
    }

    @Test
    public void adminSetsNameAndIcon() throws Exception {
        WebClient c = WebClient.admin();
        String name = "IT" + System.nanoTime();
        try {
            // The reply is compared as exact text, spacing included.
            assertEquals("{success: true}", c.post("/system/system.do", form(name)));
            assertTrue(c.get("/system/system.do?method=desktop").contains("<h1>" + name + "</h1>"));
            for (String content : new String[] {"one", "two"}) {
                // Both uploads use the same imgName, and the asserted reply reports the same
                // /temp-store/icon.png path each time.
                String r = c.upload("/system/system.do", "icon", "logo.png", content.getBytes(StandardCharsets.UTF_8),
                        "method", "configureimg", "imgName", "icon");
                assertEquals("{success: true, imgSrc : '/temp-store/icon.png'}", r);
                // the new image replaces the old one in the temp store
                assertEquals(content, c.get("/temp-store/icon.png"));
            }
        } finally {
            // configureimg for icon without a file is posted as cleanup after the uploads.
            c.post("/system/system.do", "method", "configureimg", "imgName", "icon");
            c.post("/system/system.do", form("Classic System"));
        }
    }

    @Test
    public void initFileListsModulesMenusAndRoles() throws Exception {
        WebClient c = WebClient.admin();
        String n = "E" + System.nanoTime();
        String m = ModuleIT.saveModule(c, n);
        String p = ModuleIT.saveMenu(c, m, "0", n + "p");
        ModuleIT.saveMenu(c, m, p, n + "c");
        try {
            String xml = c.get("/system/system.do?method=loadInitFile");
            // Checks shipped content: the system management module, the user list URL and the
            // admin key.
            assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<module name=\"系统管理\"")
                    && xml.contains("url=\"/user.do?method=list\"") && xml.contains("key=\"admin\""));
            // the child menu is written once, nested in its parent
            String child = "<menu name=\"" + n + "c\"";
            // Equal first and last positions mean at most one occurrence; the next check, which
            // needs the child after its parent, rules out none.
            assertEquals(xml.indexOf(child), xml.lastIndexOf(child));
            assertTrue(xml.indexOf(child) > xml.indexOf("<menu name=\"" + n + "p\""));
        } finally {
            // Cleanup is done by module id only.
            c.post("/system/module.do", "method", "delete", "ids", m);
        }
    }
}
