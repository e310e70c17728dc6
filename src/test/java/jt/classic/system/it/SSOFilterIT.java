/*
 * Checks the sign-in gate as an anonymous client. A protected page redirects to the context root,
 * and an Ajax request gets 200 with a sessionstatus header instead of the redirect. Paths on the
 * three exception lists pass through to their own outcome. The second test adds a path to
 * filterException at run time and removes it in finally.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** SSOFilter on /*: without a signed-in user only the context root, the console and the wordbook lists pass. */
public class SSOFilterIT {

    @Test
    public void pageNeedsSignInWhileWhitelistedPathsPass() throws Exception {
        WebClient anon = new WebClient();
        anon.get("/system/user.do?method=list");
        assertEquals(302, anon.status);
        assertEquals(WebClient.BASE + "/", anon.location);
        anon.get("/system/console/login.jsp"); // filterException
        assertEquals(200, anon.status);
        // A 404 rather than a 302 shows that the filter let the path through.
        anon.get("/it" + System.nanoTime() + ".css"); // appFilterException: passes, then not found
        assertEquals(404, anon.status);
        anon.get("/temp-store/it" + System.nanoTime()); // includeFilterException
        assertEquals(404, anon.status);

        HttpURLConnection ajax = (HttpURLConnection) new URL(WebClient.BASE + "/system/user.do?method=list").openConnection();
        ajax.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        // Redirects are not followed, so the 200 seen here is the reply to this request itself.
        ajax.setInstanceFollowRedirects(false);
        assertEquals(200, ajax.getResponseCode());
        assertEquals("timeout", ajax.getHeaderField("sessionstatus"));
    }

    @Test
    public void filterExceptionEditTakesEffectAtOnce() throws Exception {
        String path = "/system/it" + System.nanoTime() + ".jsp";
        WebClient anon = new WebClient();
        WebClient admin = WebClient.admin();
        admin.post("/system/wordbook.do?method=updateitem", "wbtype", "filterException", "itemid", path,
                "itemvalue", "1", "itemidesc", "", "itemidx", "99");
        try {
            anon.get(path);
            assertEquals(404, anon.status);
        } finally {
            admin.post("/system/wordbook.do?method=deleteitem", "wbtype", "filterException", "itemid", path);
        }
        anon.get(path);
        // Once the item is removed, the same path redirects again.
        assertEquals(302, anon.status);
    }
}
