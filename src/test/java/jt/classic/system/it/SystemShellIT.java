package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shell (SystemAction index, desktop, unlock, destroy). */
public class SystemShellIT {

    @Test
    public void adminSeesStartModulesUnlocksAndSignsOut() throws Exception {
        WebClient c = WebClient.admin();
        String index = c.get("/system/system.do?method=index");
        // the start loads productloading.xml and productloading.sql: the admin sees the modules
        assertTrue(index, index.contains("系统管理") && index.contains("日志"));
        c.get("/system/system.do?method=desktop");
        assertEquals(200, c.status);
        assertEquals("0", c.post("/system/system.do", "method", "unlock", "pwd", "wrong"));
        assertEquals("1", c.post("/system/system.do", "method", "unlock", "pwd", "888888"));
        assertEquals("1", c.get("/system/system.do?method=destroy"));
        // signed out: the session gate (SSOFilter's redirect, or the action's own page) answers instead
        String after = c.get("/system/system.do?method=index");
        assertTrue(after, (c.status == 302 || after.contains("当前会话已失效")) && !after.contains("系统管理"));
    }
}
