/*
 * Checks user administration, self-service password changes and visitor registration over HTTP.
 * usersAreManaged builds two departments through GroupIT, then creates, lists, edits and moves a
 * user, adds and drops a part-time post, disables and re-enables the account, and resets its
 * password. The other tests drive the password endpoints as the user and register an anonymous
 * visitor. Sign-ins go through login with a fresh client; because a non-admin never gets into the
 * console, the OK and WRONG answers tell a right password from a wrong one or a disabled account.
 */
package jt.classic.system.it;

import static jt.classic.system.it.WebClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Users (UserAction), own password (SelfAction, UpdaterAction), self-registration; the admin gate. */
public class UserIT {

    /** A console sign-in of a non-admin answers notadmin when the password is right, notlogin when not. */
    static final String OK = "{success:false,msg:'notadmin'}";
    /**
     * The refusal that a wrong password or a disabled account gets.
     */
    static final String WRONG = "{success:false,msg:'notlogin'}";

    /**
     * countP 0 with PARTTIME_0 0 and gid_0 sends a single department row: a main, not part-time,
     * department given by gid.
     */
    static String saveUser(WebClient c, String logid, String gid) throws Exception {
        return c.post("/system/user.do", "method", "save", "logid", logid, "pwd", "pw", "uname", logid, "SEX", "男",
                "countP", "0", "PARTTIME_0", "0", "gid_0", gid);
    }

    static String login(String logid, String pwd) throws Exception {
        // A new client each time, so the sign-in never reuses an existing session cookie.
        return new WebClient().post("/system/console", "method", "login", "logid", logid, "pwd", pwd);
    }

    static String list(WebClient c, String query) throws Exception {
        return c.get("/system/user.do?method=list&start=0&limit=20&" + query);
    }

    @Test
    public void usersAreManaged() throws Exception {
        WebClient c = WebClient.admin();
        String n = "u" + System.nanoTime(), u = "/system/user.do";
        // Two departments: the user is created in g and moved to h by the update below.
        String g = GroupIT.save(c, "root", n);
        String h = GroupIT.await(c, GroupIT.save(c, "root", n + "h"), n + "h");
        GroupIT.await(c, g, n);
        assertTrue(c.get(u + "?method=neu&gid=" + g).contains("name=\"gid_0\" required value=\"" + g + "\""));
        // opened without a department, the page still asks for one
        assertTrue(c.get(u + "?method=neu").contains("name=\"gid_0\" required value=\"\""));
        assertEquals("{success: true}", saveUser(c, n + "a", g));
        assertEquals("{success: true}", saveUser(c, n + "b", g));
        // errCode 1 answers a login id already in use, and errCode 0 an empty login id.
        assertEquals("{success: false, errCode: '1'}", saveUser(c, n + "a", g));
        assertEquals("{success: false, errCode: '0'}", saveUser(c, "", g));
        String l = list(c, "qgid=" + g);
        // Exactly the two users just saved are in g, listed with the department name n.
        assertTrue(l, l.startsWith("{\"totalCount\":\"2\"") && l.contains("\"groupName\":\"" + n + "\""));
        // find pulls the first id out of the list answer; the login filter makes that the user
        // saved as n+a.
        String id = find(list(c, "qlogid=" + n + "a"), "\"id\":\"(\\w+)\"");
        String e = c.get(u + "?method=edit&id=" + id);
        assertTrue(e.contains("value=\"" + n + "a\"") && e.contains("name=\"gid_0\" required value=\"" + g + "\""));

        // uid_0 and gid_0 rewrite the single department row, moving the user from g to h while the
        // login is renamed to n+c.
        assertEquals("{success: true}", c.post(u, "method", "update", "uid", id, "logid", n + "c",
                "uname", "C", "countP", "0", "PARTTIME_0", "0", "uid_0", id, "gid_0", h));
        // Renaming to the login of user b is refused as taken.
        assertEquals("{success: false, errCode: '1'}", c.post(u, "method", "update", "uid", id, "logid", n + "b"));
        l = list(c, "qlogid=" + n + "c");
        assertTrue(l, l.contains("\"groupName\":\"" + n + "h\"") && l.contains("\"name\":\"C\""));

        // a part-time post in g is not a second main department
        assertEquals("{success: true}", c.post(u, "method", "updatepart", "uid", id, "gid", g,
                "PARTTIME", "1", "upj", "P", "upr", "1", "upo", "3"));
        assertTrue(c.get(u + "?method=editpart&userId=" + id + "&groupId=" + g).contains("name=\"upj\" value=\"P\""));
        // g still lists only user b, so the qgid filter does not count the part-time post.
        assertTrue(list(c, "qgid=" + g).startsWith("{\"totalCount\":\"1\""));
        assertEquals("{success: true}", c.post(u, "method", "deletepart", "uid", id, "gid", g));
        // After deletepart the editpart form shows an empty upj again.
        assertTrue(c.get(u + "?method=editpart&userId=" + id + "&groupId=" + g).contains("name=\"upj\" value=\"\""));

        // disabled and abled both answer 1; while the account is disabled, the right password gets
        // the same notlogin answer as a wrong one.
        assertEquals("1", c.get(u + "?method=disabled&id=" + id));
        assertEquals(WRONG, login(n + "c", "pw"));
        assertEquals("1", c.get(u + "?method=abled&id=" + id));
        assertEquals(OK, login(n + "c", "pw"));
        // resetpwd sets a fixed password, and the next sign-in uses it.
        assertEquals("{success: true}", c.get(u + "?method=resetpwd&id=" + id));
        assertEquals(OK, login(n + "c", "000000"));
        assertEquals("{success:true}", c.post(u, "method", "delete", "ids", id));
        // After delete the login id is free again, and checklogid answers 0.
        assertEquals("0", c.get(u + "?method=checklogid&logid=" + n + "c"));
    }

    @Test
    public void ownPasswordIsChangedAndAdminActionsAreRefused() throws Exception {
        String n = "p" + System.nanoTime();
        // The user goes into the department temp, where the registration test also puts its users.
        assertEquals("{success: true}", saveUser(WebClient.admin(), n, "temp"));
        WebClient u = WebClient.user(n, "pw");
        // A non-admin session calling an admin-only action gets a page demanding system-admin
        // rights rather than a JSON answer.
        assertTrue(u.get("/system/user.do?method=checklogid&logid=admin").contains("需要具有系统管理员权限"));
        assertTrue(u.get("/system/self.do?method=editmypwd").contains("name=\"opwd\""));
        // checkmypwd answers 1 for the session user's current password and 0 for anything else.
        assertEquals("1", u.post("/system/self.do", "method", "checkmypwd", "pwd", "pw"));
        assertEquals("0", u.post("/system/self.do", "method", "checkmypwd", "pwd", "bad"));
        // errCode -1 means the old password did not match.
        assertEquals("{success: false, errCode: '-1'}", u.post("/system/self.do", "method", "updatemypwd", "opwd", "bad", "pwd", "x"));
        assertEquals("{success: true}", u.post("/system/self.do", "method", "updatemypwd", "opwd", "pw", "pwd", "pw2"));
        assertEquals("1", u.post("/system/self.do", "method", "checkmypwd", "pwd", "pw2"));
        // The console sign-in follows the change, so the old password now fails.
        assertEquals(WRONG, login(n, "pw"));
        assertEquals(OK, login(n, "pw2"));

        // by credentials, without a session: pwd is the current password, opwd the new one
        String up = "/system/updater.do";
        // A wrong current password on this endpoint gets errCode -3.
        assertEquals("{success: false, errCode: '-3'}", new WebClient().post(up, "method", "updatepwd", "logid", n, "pwd", "pw", "opwd", "x"));
        assertEquals("{success: true}", new WebClient().post(up, "method", "updatepwd", "logid", n, "pwd", "pw2", "opwd", "pw3"));
        assertEquals(WRONG, login(n, "pw2"));
        assertEquals(OK, login(n, "pw3"));
    }

    @Test
    public void visitorRegistersAndSignsIn() throws Exception {
        String n = "r" + System.nanoTime();
        WebClient v = new WebClient();
        // the department row goes in with the user
        assertEquals("{success: true}", v.post("/system/register.do", "logid", n, "pwd", "pw", "uname", n, "countP", "0",
                "PARTTIME_0", "0", "gid_0", "temp"));
        // Registering the same login again gives errCode 1, and a missing login gives errCode 0,
        // as in user.do.
        assertEquals("{success: false, errCode: '1'}", v.post("/system/register.do", "logid", n, "pwd", "x"));
        assertEquals("{success: false, errCode: '0'}", v.post("/system/register.do", "pwd", "x"));
        assertEquals(OK, login(n, "pw"));
        String l = list(WebClient.admin(), "qlogid=" + n);
        // A self-registered user is listed with flag 0 in the temp department's group.
        assertTrue(l, l.contains("\"flag\":0,\"groupName\":\"临时组\""));
    }
}
