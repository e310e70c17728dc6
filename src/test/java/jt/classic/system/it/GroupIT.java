/*
 * Integration test of departments over HTTP. A saved department shows up on the edit page only
 * once the background loader has picked it up, so await polls before the test relies on it. The
 * test builds a parent with two children, then reorders, renames, moves and deletes them, and
 * finally checks the refusals for an unknown id.
 */
package jt.classic.system.it;

import static jt.classic.system.it.WebClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Departments (GroupAction); GroupMapScriptTimmer brings new ones into GroupCenter. */
public class GroupIT {

    /** Saves a department and returns its id. */
    static String save(WebClient c, String pid, String name) throws Exception {
        // The reply must match the whole pattern, and the id is its captured word characters.
        return find(c.post("/system/group.do", "method", "save", "pid", pid, "gname", name), "^\\{success: true, id: '(\\w+)'\\}$");
    }

    /** Waits until GroupMapScriptTimmer has loaded the department into GroupCenter. */
    static String await(WebClient c, String id, String name) throws Exception {
        // A 20-second budget polled every 500 ms allows about 40 edit requests before failing.
        long end = System.currentTimeMillis() + 20000;
        // The edit page contains gname:'name' once the department is loaded.
        while (!c.get("/system/group.do?method=edit&id=" + id).contains("gname:'" + name + "'")) {
            assertTrue("department " + name + " not loaded", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        return id;
    }

    @Test
    public void departmentsAreCreatedSortedMovedAndDeleted() throws Exception {
        WebClient c = WebClient.admin();
        String n = "G" + System.nanoTime(), g = "/system/group.do";
        assertTrue(c.get(g + "?method=neu&pid=root").contains("name=\"pid\" value=\"root\""));
        String p = await(c, save(c, "root", n), n);
        assertTrue(c.get(g + "?method=append&pid=" + p).contains("name=\"pid\" value=\"" + p + "\""));
        // a is not awaited here but after b is loaded, so the two loads can overlap.
        String a = save(c, p, n + "a");
        String b = await(c, save(c, p, n + "b"), n + "b");
        await(c, a, n + "a");

        // ids and idxs pair by position: a gets 2 and b gets 1, so b is listed before a on the
        // sort page.
        assertEquals("{success: true}", c.post(g, "method", "savesort", "ids", a + "," + b, "idxs", "2,1"));
        String page = c.get(g + "?method=sort&tp=group&id=" + p);
        assertTrue(page, page.indexOf(n + "b") < page.indexOf(n + "a"));
        assertEquals("{success: true, gname: '" + n + "A'}", c.post(g, "method", "update", "gid", a, "gname", n + "A"));
        // Moves group b under group a; the sort page of a then lists b as its name followed by its
        // id in parentheses.
        assertEquals("{success:true,msg:'login'}", c.post(g, "method", "moveit", "oid", b, "otp", "g", "tid", a, "ttp", "g"));
        assertTrue(c.get(g + "?method=sort&tp=group&id=" + a).contains(n + "b (" + b + ")"));

        assertEquals("{success: true}", c.post(g, "method", "delete", "gid", b));
        assertFalse(c.get(g + "?method=sort&tp=group&id=" + a).contains(n + "b"));
        // unknown departments
        assertEquals("{success: false}", c.get(g + "?method=edit&id=none"));
        // The sort page for an unknown id shows a deleted-group notice instead of failing.
        assertTrue(c.get(g + "?method=sort&tp=group&id=none").contains("组已被删除"));
        assertEquals("{success: false}", c.post(g, "method", "delete", "gid", "none"));
    }
}
