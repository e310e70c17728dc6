/*
 * Drives the object (document template) features end to end over HTTP as the signed-in admin. Each
 * test builds a fresh object whose key carries a per-call suffix, so keys from earlier runs are
 * not reused. The helpers chain together: newObject saves the form built by form, newDocument
 * reads the create action off the "new" page before posting, and newQuery saves an XML query
 * definition over an object. Tests then check the JSON or HTML each action returns. The shared
 * admin client is set once in signIn, and every static helper that uses it needs that to have run
 * first.
 */
package jt.classic.system.it;

import static jt.classic.system.it.WebClient.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Objects (document templates), documents, object query definitions and running them. */
public class ObjectIT {

    /**
     * The exact body the actions return on success. Replies are compared as whole strings, so
     * spacing and braces must match.
     */
    static final String OK = "{success: true}";
    /**
     * Action paths: O for object definitions, C for documents, Q for query definitions, A for
     * running a query and listing its rows.
     */
    static final String O = "/system/object.do", C = "/system/objectcreator.do", Q = "/system/objectquery.do",
            A = "/system/objectarg.do";
    /**
     * Set by signIn before any test runs, then shared by all tests and by the static helpers.
     */
    static WebClient admin;

    @BeforeClass
    public static void signIn() throws Exception {
        admin = WebClient.admin();
    }

    /**
     * The nanosecond clock in base 36, which yields lowercase letters and digits; e.g. 46656
     * becomes "1000". The suffix keeps keys, query ids and user names apart between calls, and
     * form upper-cases it for the table id.
     */
    static String run() {
        return Long.toString(System.nanoTime(), 36);
    }

    /** The form HTML of an object: TITLE and AMOUNT (single-row table) and a multi-row table DOC_L<run>. */
    static String form(String run, String extra) {
        // Each colname/coltype pair declares a column. The table id is DOC_L plus the upper-cased
        // run, the exact name setlist reports later. extra lands between the single-row fields and
        // the table, so update can add a column there.
        return "<input name=\"TITLE\" colname=\"TITLE\" collabel=\"标题\" coltype=\"varchar\" colsize=\"50\">"
                + "<input name=\"AMOUNT\" colname=\"AMOUNT\" collabel=\"数量\" coltype=\"integer\">" + extra
                + "<table id=\"DOC_L" + run.toUpperCase() + "\"><tr><td><input colname=\"ITEM\" coltype=\"varchar\">"
                + "</td></tr></table>";
    }

    /**
     * Registers object it<run> under system grooveSV with the plain form and fails unless the
     * reply is OK. The returned key is what later document and query calls pass as key and objkey.
     */
    static String newObject(String run) throws Exception {
        assertEquals(OK, admin.post(O, "method", "save", "okey", "it" + run, "oname", "IT单" + run, "system",
                "grooveSV", "ocontent", form(run, "")));
        return "it" + run;
    }

    /** Saves a document the way the "new" page posts it (the session user is its creator); returns its id. */
    static String newDocument(WebClient c, String key, String name, String title) throws Exception {
        // The save method name is not hard-coded: it is taken from the form action of the new
        // page, and the post below uses whatever that page offers.
        String method = find(c.get(C + "?method=neu&key=" + key), "action=\"objectcreator.do\\?method=(\\w+)\"");
        // Only a body of exactly {success: true, id : '<digits>'} matches, and the captured digits
        // are returned as the document id.
        return find(c.post(C, "method", method, "objkey", key, "okey", key, "oname", name, "TITLE", title,
                "AMOUNT", "2"), "^\\{success: true, id : '(\\d+)'\\}$");
    }

    /**
     * Wraps the item XML in one query whose ID is q over object key. It returns the raw reply so
     * callers can check both success and the duplicate refusal; items may be empty.
     */
    static String newQuery(String q, String key, String items) throws Exception {
        String xml = "<queries><query ID=\"" + q + "\"><name>IT查询</name><object>" + key + "</object>" + items
                + "</query></queries>";
        return admin.post(Q, "method", "save", "qkey", q, "xmlscript", xml);
    }

    /**
     * Covers a definition's whole life: save, list, the two refusals, update, the fields derived
     * from the form, the edit pages and delete.
     */
    @Test
    public void objectDefinitionsAreSavedListedUpdatedAndDeleted() throws Exception {
        String run = run(), key = newObject(run);
        assertTrue(admin.get(O + "?method=neu").contains("value=\"grooveSV\""));
        String list = admin.get(O + "?method=list");
        assertTrue(list, list.contains("{\"id\":\"" + key + "\",\"key\":\"" + key + "\",\"memo\":\"\",\"name\":\"IT单"));
        // a key already registered, and a form without content, are refused
        assertEquals("{success: false, errCode: '1'}", admin.post(O, "method", "save", "okey", key, "ocontent", "<p>"));
        // errCode 1 is the reply for the already-registered key; errCode 2 is for the new key
        // x<run> sent with no ocontent at all.
        assertEquals("{success: false, errCode: '2'}", admin.post(O, "method", "save", "okey", "x" + run));
        // the form's fields became tables: one single-row table, one multi-row; update adds a column
        assertEquals(OK, admin.post(O, "method", "update", "okey", key, "oname", "IT单", "system", "grooveSV",
                "ocontent", form(run, "<textarea colname=\"NOTE\" coltype=\"varchar\"></textarea>")));
        // setlist lists one entry per field. TITLE, AMOUNT, the added NOTE and the table's ITEM
        // make the total of 4, and the DOC_L table is marked for multi-row handling.
        String fields = admin.get(Q + "?method=setlist&obj=" + key);
        assertTrue(fields, fields.contains("\"totalCount\":\"4\"") && fields.contains("\"column\":\"NOTE\"")
                && fields.contains("\"table\":\"DOC_L" + run.toUpperCase() + "\",\"tableHandleType\":\"多数据处理\""));
        // The edit page echoes the stored form HTML-escaped, which is why the quotes appear as
        // &quot;.
        assertTrue(admin.get(O + "?method=edit&key=" + key).contains("colname=&quot;NOTE&quot;"));
        assertTrue(admin.get(O + "?method=neuqueryset&objkey=" + key).contains("&lt;object&gt;" + key));
        assertEquals(OK, admin.post(O, "method", "delete", "okey", key));
        // The key is matched with its quotes, so only an entry with exactly this value counts as
        // still listed.
        assertFalse(admin.get(O + "?method=list").contains("\"" + key + "\""));
    }

    @Test
    public void documentsAreSavedEditedCopiedAndDeleted() throws Exception {
        String run = run(), key = newObject(run);
        assertTrue(admin.get(C + "?method=neu&key=" + key).contains("colname=\"TITLE\""));
        // A key with no object (no<run>) answers with the page text saying the object is not in
        // the system.
        assertTrue(admin.get(C + "?method=neu&key=no" + run).contains("系统中不存在对象"));
        String a = newDocument(admin, key, "甲", "t1"), b = newDocument(admin, key, "乙", "t2");
        String edit = admin.get(C + "?method=edit&id=" + a);
        // The edit form carries a field PK_DOC_<table> holding the row key of the document's
        // table. That name and value are posted back with update, next to okid.
        Matcher pk = Pattern.compile("name=\"(PK_DOC_\\w+)\" value=\"(\\d+)\"").matcher(edit);
        assertTrue(edit, pk.find());
        // Update answers with the same id it was given.
        assertEquals("{success: true, id : '" + a + "'}", admin.post(C, "method", "update", "objkey", key, "okid", a,
                pk.group(1), pk.group(2), "TITLE", "t1b", "AMOUNT", "5"));
        String view = admin.get(C + "?method=view&id=" + a);
        assertTrue(view, view.contains("AMOUNT=5") && view.contains("TITLE=t1b"));
        // updatecore changes only the header fields, name and summary; editcore and load4json then
        // show the new name.
        assertEquals(OK, admin.post(C, "method", "updatecore", "okid", a, "oname", "甲2", "osummary", "摘要"));
        assertTrue(admin.get(C + "?method=editcore&id=" + a).contains("oname : '甲2', osummary : '摘要'"));
        assertTrue(admin.get(C + "?method=load4json&id=" + a).contains("甲2"));
        assertTrue(admin.get(C + "?method=purviewset&id=" + a).contains("name=\"oid\" value=\"" + a + "\""));
        // a copy of a document whose multi-row table is empty
        assertEquals("1", admin.postRaw(C + "?method=copy&id=" + a, "text/xml",
                "<copy><oname>丙</oname><otitle>TITLE</otitle></copy>"));
        // substring(3) strips the PK_ prefix, so PK_DOC_X becomes tableName DOC_X. The id is the
        // row key read from the edit form, so this removes that table row.
        assertEquals(OK, admin.get(C + "?method=deleteitem&id=" + pk.group(2) + "&tableName=" + pk.group(1).substring(3)));
        // With its row gone, the view shows an empty map.
        assertTrue(admin.get(C + "?method=view&id=" + a).contains("<pre>{}</pre>"));
        // deleting with a query key goes back to that query's list
        admin.get(C + "?method=deleteS&ids=" + a + "," + b + "&querykey=q" + run);
        // status belongs to the last request. The deleteS body is ignored, and only its redirect
        // is checked.
        assertEquals(302, admin.status);
        // The redirect goes to the objectarg list of the given query key, even though no such
        // query was saved in this test.
        assertTrue(admin.location, admin.location.endsWith("/system/objectarg.do?method=list&querykey=q" + run));
        // After deleteS, b's view no longer shows its title.
        assertFalse(admin.get(C + "?method=view&id=" + b).contains("TITLE=t2"));
    }

    @Test
    public void objectQueriesAreDefinedAndRun() throws Exception {
        String run = run(), key = newObject(run), q = "q" + run;
        String a = newDocument(admin, key, "甲", "alpha");
        newDocument(admin, key, "乙", "beta");
        // Finds the table holding TITLE. [^}]* keeps the match inside one field entry, so the
        // captured table is the one that entry names.
        String t = find(admin.get(Q + "?method=setlist&obj=" + key), "\"column\":\"TITLE\"[^}]*\"table\":\"(DOC_\\w+)\"");
        // The query item on TITLE is what the later TITLE=... conditions filter on. The result
        // item puts TITLE into each listed row.
        String items = "<query-item><item tableName=\"" + t + "\" name=\"TITLE\" label=\"标题\" mode=\"07\" idx=\"1\"/>"
                + "</query-item><result-item><item tableName=\"" + t + "\" name=\"TITLE\" label=\"标题\" idx=\"1\"/>"
                + "</result-item>";
        assertEquals(OK, newQuery(q, key, items));
        // A second save with the same qkey is refused with result 0.
        assertEquals("{success: false, result : 0}", newQuery(q, key, items));
        assertTrue(admin.get(Q + "?method=list").contains("\"key\":\"" + q + "\",\"name\":\"IT查询\",\"object\":\"" + key));
        assertTrue(admin.get(Q + "?method=edit&key=" + q).contains("value=\"" + q + "\""));
        assertTrue(admin.get(A + "?method=querycmp&querykey=" + q).contains("{success: true, \"queryCmp\":[{\"column\":\"TITLE\""));
        assertTrue(admin.get(A + "?method=modelcmp&querykey=" + q).contains("title: 'IT查询'"));
        String all = admin.get(A + "?method=list&querykey=" + q);
        // This object is new, so its two documents make the unfiltered totalCount 2.
        assertTrue(all, all.contains("\"totalCount\":\"2\"") && all.contains("\"TITLE\":\"beta\""));
        // a condition: TITLE like "lph"
        String one = admin.get(A + "?method=list&queryAction=1&TITLE=lph&querykey=" + q);
        // Only alpha contains lph, so the single row is document a.
        assertTrue(one, one.contains("\"totalCount\":\"1\"") && one.contains("\"ID\":\"" + a + "\""));
        // the copy takes the new name in its title column
        assertEquals("1", admin.postRaw(C + "?method=copy&id=" + a, "text/xml",
                "<copy><oname>copy" + run + "</oname><otitle>TITLE</otitle></copy>"));
        // The copy's TITLE is its oname, copy<run>, and a condition on copy finds it.
        assertTrue(admin.get(A + "?method=list&queryAction=1&TITLE=copy&querykey=" + q).contains("\"TITLE\":\"copy" + run));
        // saving with a query key redirects to its list
        admin.post(C, "method", "save4session", "objkey", key, "okey", key, "oname", "丁", "TITLE", "delta", "querykey", q);
        // save4session with a querykey answers with a redirect.
        assertEquals(302, admin.status);
        // location is an absolute URL, so BASE is cut off before the get. The list now holds
        // alpha, beta, the copy and delta: 4 rows.
        assertTrue(admin.get(admin.location.substring(WebClient.BASE.length())).contains("\"totalCount\":\"4\""));
        // update takes the old key as qkey and the new one as qkey1. Both are q here, so only the
        // name changes, and the stored definition now has no items.
        assertEquals(OK, admin.post(Q, "method", "update", "qkey", q, "qkey1", q, "xmlscript",
                "<queries><query ID=\"" + q + "\"><name>改名</name><object>" + key + "</object></query></queries>"));
        assertTrue(admin.get(Q + "?method=list").contains("\"key\":\"" + q + "\",\"name\":\"改名\""));
        assertEquals(OK, admin.post(Q, "method", "delete", "ids", q));
        // Once the query is deleted, the query component reports the setting as invalid.
        assertTrue(admin.get(A + "?method=querycmp&querykey=" + q).contains("通用查询设置无效"));
    }

    @Test
    public void documentWithoutRightsIsRefusedUntilGranted() throws Exception {
        // The document a is created by the admin, so the new user u is neither its creator nor
        // granted anything on it.
        String run = run(), key = newObject(run), a = newDocument(admin, key, "甲", "secret"), u = "u" + run;
        assertEquals(OK, UserIT.saveUser(admin, u, "temp"));
        WebClient user = WebClient.user(u, "pw");
        // Viewing, editing and opening the permission page are each refused with their own
        // message.
        assertTrue(user.get(C + "?method=view&id=" + a).contains("您没有访问该对象的权限"));
        assertTrue(user.get(C + "?method=edit&id=" + a).contains("您没有编辑该对象的权限"));
        assertTrue(user.get(C + "?method=purviewset&id=" + a).contains("您不能对该对象进行权限设置"));
        // updatecore without rights gives errCode -2 instead of a page.
        assertEquals("{success: false, errCode: '-2'}", user.post(C, "method", "updatecore", "okid", a, "oname", "x"));
        // deleteS by this user answers {success: false} rather than redirecting.
        assertEquals("{success: false}", user.get(C + "?method=deleteS&ids=" + a));
        // The row key is read through the admin, because the user's edit page is refused.
        Matcher pk = Pattern.compile("name=\"(PK_DOC_\\w+)\" value=\"(\\d+)\"").matcher(admin.get(C + "?method=edit&id=" + a));
        assertTrue(pk.find());
        assertEquals("{success: false}", user.get(C + "?method=deleteitem&id=" + pk.group(2) + "&tableName=" + pk.group(1).substring(3)));
        // the creator may edit their own document; its query row gives the user's id
        String own = newDocument(user, key, "自己", "mine");
        // The creator opens the edit form of their own document, which carries its okid.
        assertTrue(user.get(C + "?method=edit&id=" + own).contains("name=\"okid\" value=\"" + own + "\""));
        // A query with no items still lists the creator columns, and that is where the user's
        // internal id is found.
        assertEquals(OK, newQuery("q" + run, key, ""));
        // Captures the creator id from the row whose creator name and log id are both u.
        String uid = find(admin.get(A + "?method=list&querykey=q" + run),
                "\"OBJ_CREATORID\":\"(\\w+)\",\"OBJ_CREATORNAME\":\"" + u + "\",\"USER_LOGID\":\"" + u + "\"");
        // Grants the user uid permission 1 on document a. countName 1 names the index suffix
        // shared by rtype_1, rid_1 and purview_1.
        admin.post("/system/purview.do", "method", "update", "oid", a, "oname", "a", "otype", key, "otname",
                "ISYS_OBJECT", "type", "object", "countName", "1", "rtype_1", "user", "rid_1", uid, "purview_1", "1");
        // The permission update answers with a redirect, which is taken as its success.
        assertEquals(302, admin.status);
        // After the grant the user can view a, while edit is still refused.
        assertTrue(user.get(C + "?method=view&id=" + a).contains("TITLE=secret"));
        assertTrue(user.get(C + "?method=edit&id=" + a).contains("您没有编辑该对象的权限"));
        // Removes the query this test added.
        assertEquals(OK, admin.post(Q, "method", "delete", "ids", "q" + run));
    }
}
