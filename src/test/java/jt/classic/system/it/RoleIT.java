/*
 * Exercises the role and permission actions as admin over HTTP, using a nanoTime suffix so each
 * run's role keys and object ids are new. The first test saves roles with members, lists them,
 * edits and trims the members, and checks that deleting a role also clears its permission rows.
 * The second test adds permission rows for a module, changes and deletes them by pid, and checks
 * bulk and form-based updates. Members and permission rows are posted as indexed fields such as
 * otype_i, rid_i and purview_i, and a countO or countName field names which indexes are present.
 */
package jt.classic.system.it;

import static jt.classic.system.it.WebClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Roles and their members (RoleAction, RoleListAction); permissions (PurviewAction). */
public class RoleIT {

    @Test
    public void rolesAndMembersAreManaged() throws Exception {
        WebClient c = WebClient.admin();
        String n = "k" + System.nanoTime();
        String r = "/system/role.do";
        assertTrue(c.get(r + "?method=neu").contains("name=\"rkey\""));
        // countO names member indexes 0 and 1, and each index has its own otype/oid/oname set: a
        // user n and the group temp.
        assertEquals("{success: true}", c.post(r, "method", "save", "rkey", n + "a", "rname", "A", "rrv", "1",
                "countO", "0,1", "otype_0", "user", "oid_0", n, "oname_0", "U", "otype_1", "group", "oid_1", "temp", "oname_1", "T"));
        assertEquals("{success: true}", c.post(r, "method", "save", "rkey", n + "b", "rname", "B", "rrv", "1"));
        // The same rkey again gives errCode -2; an empty key gives -3.
        assertEquals("{success: false, errCode: '-2'}", c.post(r, "method", "save", "rkey", n + "a"));
        assertEquals("{success: false, errCode: '-3'}", c.post(r, "method", "save", "rkey", ""));
        String sl = c.get("/system/rolelist.do?method=selectlist");
        // Role ids are generated by the server, so they are read back from selectlist by key.
        String a = find(sl, "\"id\":\"(\\w+)\",\"key\":\"" + n + "a\",\"name\":\"A\"");
        String b = find(sl, "\"id\":\"(\\w+)\",\"key\":\"" + n + "b\"");
        // role.do selectlist returns the same body as rolelist.do.
        assertEquals(sl, c.get(r + "?method=selectlist"));
        assertTrue(c.get(r + "?method=list").contains(n + "b"));
        // With limit=1, the regex accepts only one brace-free object inside roleList, i.e. a
        // single role on the page.
        assertTrue(c.get(r + "?method=listp&start=0&limit=1").matches(".*\"roleList\":\\[\\{[^{]*\\}\\]\\}"));

        String edit = c.get(r + "?method=edit&id=" + a);
        assertTrue(edit, edit.contains("name=\"oid_1\" value=\"temp\"") && edit.contains("name=\"countO\" value=\"0,1\""));
        // Update replaces the member set. countO 0 keeps only the user, so temp is gone
        // afterwards, and the key becomes n plus c.
        assertEquals("{success: true}", c.post(r, "method", "update", "rid", a, "rkey", n + "c", "rname", "C", "rrv", "1",
                "countO", "0", "rid_0", a, "otype_0", "user", "oid_0", n, "oname_0", "U"));
        // Renaming to role b's key is refused as a duplicate.
        assertEquals("{success: false, errCode: '-2'}", c.post(r, "method", "update", "rid", a, "rkey", n + "b"));
        String members = c.get(r + "?method=objlist&id=" + a);
        assertTrue(members, members.contains("<td>U</td>") && !members.contains("temp"));
        // deleteobj removes a single member, picked by oid and otype.
        assertEquals("{success: true}", c.post(r, "method", "deleteobj", "rid", a, "oid", n, "otype", "user"));
        assertFalse(c.get(r + "?method=objlist&id=" + a).contains("<td>U</td>"));

        // a deleted role's permissions go with it
        String pv = "/system/purview.do?method=givenPurview&rtype=role&rid=" + b + "&oid=" + n + "&otype=module";
        // The same URL with method remix adds a permission row for role b on module n; pid 0 makes
        // a new row.
        assertTrue(c.post(pv.replace("givenPurview", "remix") + "&purview=1&pid=0", "oname", "O", "otname", "ISYS_MODULE").startsWith("{success: true"));
        assertTrue(c.get(pv).contains("\"ROLE_ID\":\"" + b + "\""));
        assertEquals("{success: true}", c.post(r, "method", "delete", "rid", b));
        // Once b is deleted, its permission query has no ROLE_ID left.
        assertFalse(c.get(pv).contains("ROLE_ID"));
        // Deleting the same role again gives errCode -1.
        assertEquals("{success: false, errCode: '-1'}", c.post(r, "method", "delete", "rid", b));
        sl = c.get(r + "?method=selectlist");
        // The renamed role shows under n plus c, and b no longer appears.
        assertTrue(sl, sl.contains("\"key\":\"" + n + "c\"") && !sl.contains(n + "b"));
    }

    @Test
    public void permissionsAreGivenListedChangedAndRemoved() throws Exception {
        WebClient c = WebClient.admin();
        String o = "o" + System.nanoTime();
        // A shared prefix ending in &, so each call only appends its method and own parameters.
        String p = "/system/purview.do?oid=" + o + "&otype=module&";
        // The posted body for remix: object name and table, plus the receiver id, which here is
        // the same value o.
        String[] obj = {"oname", "O", "otname", "ISYS_MODULE", "rid", o};
        // purview 0,1 with pid 0,0 adds two rows in one call. resultCode lists their new ids
        // comma-separated, e.g. "7,8" splits into p1 7 and p2 8.
        String ids = find(c.post(p + "method=remix&purview=0,1&pid=0,0&rtype=role", obj), "^\\{success: true, resultCode: '(\\w+,\\w+)'\\}$");
        String p1 = ids.split(",")[0], p2 = ids.split(",")[1];
        // A third row, for a user receiver.
        assertTrue(c.post(p + "method=remix&purview=2&pid=0&rtype=user", obj).startsWith("{success: true"));
        String l = c.get(p + "method=purview");
        // Rows are grouped by receiver. The two role rows form one entry with pid and purview as
        // lists, the user row forms another, giving totalCount 2.
        assertTrue(l, l.startsWith("{\"totalCount\":\"2\"") && l.contains("\"pid\":\"" + ids + "\",\"purview\":\"0,1\""));
        assertTrue(c.get(p + "method=givenPurview&rtype=role&rid=" + o).contains("\"ID\":\"" + p2 + "\""));

        // a row named by pid is changed
        assertEquals("{success: true, resultCode: '" + p2 + "'}", c.post(p + "method=remix&purview=3&rtype=role&pid=" + p2, obj));
        // rolePurviewList for purview 3 finds only row p2, on object o of type module.
        assertEquals("{success: true,objIds:\"" + o + "\",objTypes:\"module\",ids:\"" + p2 + "\"}",
                c.get("/system/purview.do?method=rolePurviewList&purviewType=role&purview=3&rid=" + o));
        // purview x gives the short failure body.
        assertEquals("{success:false}", c.get("/system/purview.do?method=rolePurviewList&purviewType=role&purview=x&rid=" + o));
        assertEquals("{success: true, resultCode: '" + p1 + "'}", c.post("/system/purview.do", "method", "delete", "pid", p1));
        // Only p2 remains in the role entry, now with purview 3.
        assertTrue(c.get(p + "method=purview").contains("\"purview\":\"3\",\"purviewName\":\"3\""));
        // remixM adds one group row through the indexed fields.
        assertEquals("{success: true}", c.post("/system/purview.do", "method", "remixM", "countName", "0",
                "rid_0", o, "rtype_0", "group", "oid_0", o, "otype_0", "module", "purview_0", "1"));

        // update replaces the object's permissions kept with its table (otname), not the remixM row
        c.post("/system/purview.do", "method", "update", "oid", o, "oname", "O", "otype", "module", "otname", "ISYS_MODULE",
                "countName", "0", "rid_0", o, "rtype_0", "role", "purview_0", "5");
        // update answers with a redirect to o's permission page; only the location is checked.
        assertTrue(c.location, c.location.contains("/system/purview.do?method=purview&type=purview&oid=" + o));
        l = c.get(p + "method=purview");
        // Two entries remain: the group row from remixM and the role row, now at 5.
        assertTrue(l, l.startsWith("{\"totalCount\":\"2\"") && l.contains("\"purview\":\"5\"") && l.contains("\"rtype\":\"group\""));
    }
}
