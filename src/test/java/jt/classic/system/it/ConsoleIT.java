/*
 * Integration test of the console. A signed-in admin gets the index page without a password field.
 * Logout redirects to /system/console, after which the same index shows the sign-in form again. A
 * login with a wrong password gets the notlogin reply.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Console sign-in and sign-out through ConsoleServlet. */
public class ConsoleIT {

    @Test
    public void signInShowsConsoleSignOutEndsSessionWrongPasswordRefused() throws Exception {
        WebClient c = WebClient.admin();
        String index = c.get("/system/console?method=index");
        assertEquals(200, c.status);
        assertTrue(index, !index.contains("name=\"pwd\""));
        c.get("/system/console?method=logout");
        assertEquals(302, c.status);
        assertTrue(c.location, c.location.endsWith("/system/console"));
        String after = c.get("/system/console?method=index");
        assertTrue(after, after.contains("name=\"pwd\""));
        assertEquals("{success:false,msg:'notlogin'}",
                c.post("/system/console", "method", "login", "logid", "admin", "pwd", "wrong"));
    }
}
