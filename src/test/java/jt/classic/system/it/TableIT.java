/*
 * Tests the table registry and data backup through the admin HTTP client. JUnit builds one
 * instance per test, so each test signs in anew in the constructor and gets its own s suffix for
 * table and file names. register builds the indexed form fields of a registration, and save and
 * select write and read rows by form name through the generic basework actions. The tests check
 * listings, reregistering, the deletion rules, and a backup-restore round trip that waits for the
 * backup to appear.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Table registry (TableAction register…alllist) and data backup/restore (backup…restore). */
public class TableIT {

    /**
     * The data source sent with delete and backup for each table.
     */
    static final String DS = "jdbc/classic";

    private final WebClient c;
    /**
     * Nanoseconds modulo 10^9, so at most nine digits; e.g. 12345678901 gives 345678901.
     */
    private final String s = Long.toString(System.nanoTime() % 1000000000L);

    public TableIT() throws Exception {
        c = WebClient.admin();
    }

    /**
     * Registers a table through the form. Columns are "NAME:type:length:formName[:PARENT]" (PARENT:
     * a foreign key to PARENT.ID); the first one is the primary key.
     */
    static String register(WebClient c, String table, String file, String... cols) throws Exception {
        // The base fields of the register form, with fakeName and dataSource left empty.
        List<String> p = new ArrayList<>(Arrays.asList("method", "register", "tableName", table,
                "fileName", file, "fakeName", "", "dataSource", "", "tableDesc", table.toLowerCase()));
        StringBuilder count = new StringBuilder();
        for (int i = 1; i <= cols.length; i++) {
            // split drops trailing empty parts, so f has four parts for NAME:type:length:formName
            // and five when a parent follows; the f.length > 4 checks tell these apart.
            String[] f = (cols[i - 1] + ":").split(":");
            // countP lists the column indexes, e.g. 1,2 for two columns.
            count.append(i > 1 ? "," : "").append(i);
            // Column 1 gets key 0 and notnull 0, and the others get 1. A parent such as
            // A_ID:varchar:32:aid:T sends foreignTable T and foreignColumn ID.
            Collections.addAll(p, "name_" + i, f[0], "type_" + i, f[1], "length_" + i, f[2],
                    "fname_" + i, f[3], "memo_" + i, "", "key_" + i, i == 1 ? "0" : "1",
                    "notnull_" + i, i == 1 ? "0" : "1", "foreignTable_" + i, f.length > 4 ? f[4] : "",
                    "foreignColumn_" + i, f.length > 4 ? "ID" : "");
        }
        Collections.addAll(p, "countP", count.toString());
        return c.post("/system/table.do", p.toArray(new String[0]));
    }

    private String save(String table, String... pairs) throws Exception {
        // A single-row save with no counters; pairs are form names and values, e.g. "aname", "x".
        List<String> p = new ArrayList<>(Arrays.asList("tableNames", table, "handleTypes", "single", "counterNames", ""));
        Collections.addAll(p, pairs);
        return c.post("/system/basework/save.do", p.toArray(new String[0]));
    }

    private JSONObject select(String table, String id) throws Exception {
        // Parses the reply; tests read either its data object or its success flag.
        return JSON.parseObject(c.post("/system/basework/select.do", "tableName", table, "id", id));
    }

    @Test
    public void registerUploadListAndRefuseDuplicate() throws Exception {
        String a = "IT16A" + s, b = "IT16B" + s, file = "it16_" + s;
        assertEquals("{success: true}", register(c, a, file, "ID:varchar:32:aid", "NAME:varchar:40:aname"));
        // b's A_ID names a, registered just above, as its parent.
        assertEquals("{success: true}", register(c, b, file, "ID:varchar:32:bid", "A_ID:varchar:32:aid:" + a));
        // Both tables share one file, which files lists as a quoted pair with the .table suffix.
        assertTrue(c.get("/system/table.do?method=files").contains("['" + file + ".table','" + file + ".table']"));
        JSONObject list = JSON.parseObject(c.get("/system/table.do?method=list&file=" + file));
        assertEquals("2", list.getString("totalCount"));
        assertTrue(list.toJSONString(), list.getString("tableList").contains("\"name\":\"" + b + "\""));

        String u = "IT16U" + s;
        // The uploaded definition holds two tables, and only the first has a description.
        String def = "<tables><table name=\"" + u + "\" description=\"up\"><column name=\"ID\" primaryKey=\"true\"/>"
                + "</table><table name=\"" + u + "X\"><column name=\"ID\" primaryKey=\"true\"/></table></tables>";
        assertEquals("{success: true}", c.upload("/system/table.do", "file1", "u.table",
                def.getBytes(StandardCharsets.UTF_8), "method", "upload", "fileName", "it16u_" + s));
        String up = c.get("/system/table.do?method=list&file=it16u_" + s);
        assertTrue(up, up.contains("\"totalCount\":\"2\"") && up.contains("\"name\":\"" + u + "X\""));
        assertTrue(c.get("/system/table.do?method=alllist&type=0").contains("\"name\":\"" + u + "\""));

        // reregister with otableName a keeps the name, adds an alias and a description, and makes
        // NOTE column 2 in place of NAME.
        assertEquals("{success: true}", c.post("/system/table.do", "method", "reregister", "otableName", a, "ods", "",
                "tableName", a, "fileName", file, "fakeName", "ALIAS" + s, "dataSource", "", "tableDesc", "renamed",
                "countP", "1,2", "name_1", "ID", "type_1", "varchar", "length_1", "32", "fname_1", "aid", "memo_1", "",
                "key_1", "0", "name_2", "NOTE", "type_2", "varchar", "length_2", "20", "fname_2", "anote", "memo_2", "",
                "key_2", "1"));
        String re = c.get("/system/table.do?method=list&file=" + file);
        assertTrue(re, re.contains("\"fname\":\"ALIAS" + s + "\",\"memo\":\"renamed\""));
        // the column added by reregister reaches the database
        String id = JSON.parseObject(save(a, "anote", "added")).getJSONObject("resultData").getString("aid");
        assertEquals("added", select(a, id).getJSONObject("data").getString("NOTE"));

        // The lower-cased name of a, even in another file, is refused with errCode -3.
        assertTrue(register(c, a.toLowerCase(), "other", "ID:varchar:32:x").contains("errCode: '-3'"));
    }

    @Test
    public void deleteDropsOnlyEmptyUserTablesAndKeepsSystemTables() throws Exception {
        String e = "IT16E" + s, f = "IT16F" + s, file = "it16d_" + s;
        register(c, e, file, "ID:varchar:32:eid");
        register(c, f, file, "ID:varchar:32:fid", "NAME:varchar:20:fname");
        String fid = JSON.parseObject(save(f, "fname", "kept")).getJSONObject("resultData").getString("fid");
        // Three tables in one call; names and data sources pair up by position, and ISYS_LOG is a
        // system table.
        assertEquals("{success: true}", c.post("/system/table.do", "method", "delete",
                "tableNames", e + "," + f + ",ISYS_LOG", "dsNames", DS + "," + DS + "," + DS));
        // Both user tables leave the file's registry, whether they had data or not.
        assertEquals("0", JSON.parseObject(c.get("/system/table.do?method=list&file=" + file)).getString("totalCount"));
        // The system table is still registered.
        assertTrue(c.get("/system/table.do?method=alllist&type=-1").contains("\"name\":\"ISYS_LOG\""));
        // the table with a row stays in the database, the empty one was dropped and is built anew
        register(c, f, file, "ID:varchar:32:fid", "NAME:varchar:20:fname");
        // Registering F again finds the old row, so its table kept its data.
        assertEquals("kept", select(f, fid).getJSONObject("data").getString("NAME"));
        register(c, e, file, "ID:varchar:32:eid", "OTHER:varchar:20:other");
        // E was built anew, so its new OTHER column takes a value.
        assertTrue(save(e, "other", "new column").contains("\"success\":true"));
    }

    @Test
    public void backupAndRestoreReplaceRows() throws Exception {
        String k = "IT17K" + s;
        // PIC is a blob column with length 0.
        register(c, k, "it17_" + s, "ID:varchar:32:kid", "NAME:varchar:20:kname", "PIC:blob:0:pic");
        // A multi-row save: counter cnt names row tags a and b, and each field is posted as
        // formName_tag. resultData maps each tag to its new key.
        JSONObject ids = JSON.parseObject(c.post("/system/basework/save.do", "tableNames", k, "handleTypes", "multi",
                "counterNames", "cnt", "cnt", "a,b", "kname_a", "one", "pic_a", "P1", "kname_b", "two", "pic_b", "P2"))
                .getJSONObject("resultData");
        String one = ids.getString("a"), two = ids.getString("b");

        // The reply comes back without the backup listed yet. The loop polls the backup list once
        // a second, up to 25 times, until an annex named bk<s> appears, and keeps its id.
        assertEquals("{success: true}", c.post("/system/table.do", "method", "backup", "bakFileName", "bk" + s,
                "names", "it R&D backup", "tables", k, "ds", DS));
        String annexId = null;
        for (int i = 0; i < 25 && annexId == null; i++) {
            Thread.sleep(1000);
            for (Object o : JSON.parseObject(c.get("/system/table.do?method=backuplist")).getJSONArray("backupList")) {
                if (("bk" + s).equals(((JSONObject) o).getString("ANNEX_NAME"))) {
                    annexId = ((JSONObject) o).getString("XSYSTEM_ANNEX_ID");
                }
            }
        }
        assertTrue("backup not written", annexId != null);
        // The backup bytes are fetched before the rows are changed.
        byte[] backup = c.download("/system/annex.do?method=load&id=" + annexId);

        // After the backup, row one is renamed, row two is deleted and row three is added.
        c.post("/system/basework/update.do", "tableNames", k, "handleTypes", "single", "counterNames", "",
                "kid", one, "kname", "changed");
        c.post("/system/basework/delete.do", "tableNames", k, "handleTypes", "single", "counterNames", "", "kid", two);
        String three = JSON.parseObject(save(k, "kname", "three")).getJSONObject("resultData").getString("kid");

        // The restore brings back one and two as they were backed up, including the blob bytes,
        // and removes three, which the backup did not hold.
        assertEquals("{success: true}", c.upload("/system/table.do", "file1", "bk.xml", backup, "method", "restore"));
        JSONObject row = select(k, one).getJSONObject("data");
        assertEquals("one", row.getString("NAME"));
        assertEquals("P1", new String(row.getBytes("PIC"), StandardCharsets.UTF_8));
        assertEquals("two", select(k, two).getJSONObject("data").getString("NAME"));
        assertFalse(select(k, three).getBooleanValue("success"));
        // keys are still generated after a restore
        assertTrue(save(k, "kname", "four").contains("\"success\":true"));

        // A body that is not XML is refused with {success: false}.
        assertEquals("{success: false}", c.upload("/system/table.do", "file1", "bad.xml",
                "not xml".getBytes(StandardCharsets.UTF_8), "method", "restore"));
        // Removes the backup annex, and the list then no longer shows it.
        assertEquals("{success: true}", c.post("/system/table.do", "method", "delbackup", "ids", annexId));
        assertFalse(c.get("/system/table.do?method=backuplist").contains("\"bk" + s + "\""));
    }
}
