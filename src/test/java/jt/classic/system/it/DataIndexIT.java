/*
 * Integration test of the data index tree, run as admin. Nodes are inserted by form post and then
 * found by key among their parent's children in managetree. The user-facing dataindexshow tree is
 * compared with managetree to show that the node with divalid 0 is filtered out. Deleting the top
 * node in finally must also take its children, which the checks after the block confirm.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

/** The data index tree (DataIndexAction, DataIndexShowAction) in ISYS_DATAINDEX. */
public class DataIndexIT {

    private static final String DI = "/system/dataindex.do";

    /** Adds a node under the parent and returns its id, found by its key among the children. */
    private static String insert(WebClient c, String parent, String key, String valid) throws Exception {
        // Fields not under test are sent empty, and every node gets order 1.
        assertEquals("{success: true}", c.post(DI, "method", "insert", "diparent", parent, "diname", "n" + key,
                "dikey", key, "didesc", "", "divalid", valid, "diorder", "1", "dipycode", "", "diywcode", ""));
        // The insert reply carries no id, so the new node is looked up among its parent's children
        // by its unique key.
        JSONArray nodes = JSON.parseArray(c.get(DI + "?method=managetree&node=" + parent));
        for (int i = 0; i < nodes.size(); i++) {
            if (key.equals(nodes.getJSONObject(i).getString("key"))) {
                return nodes.getJSONObject(i).getString("id");
            }
        }
        throw new AssertionError("no node " + key + " in " + nodes);
    }

    @Test
    public void nodesAreAddedShownEditedAndDeletedWithTheirChildren() throws Exception {
        WebClient c = WebClient.admin();
        String k = "di" + System.nanoTime();
        // The neu form comes prefilled with parent -1, the root that the top node is inserted
        // under.
        assertTrue(c.get(DI + "?method=neu&pid=-1").contains("name=\"diparent\" value=\"-1\""));
        String top = insert(c, "-1", k, "1");
        try {
            String on = insert(c, top, k + "a", "1");
            // divalid 0 makes this child invalid, so it appears to the manager but not in the user
            // tree.
            insert(c, top, k + "b", "0");
            // the manager sees both children, the user tree only the valid one
            assertEquals(2, JSON.parseArray(c.get(DI + "?method=managetree&node=" + top)).size());
            JSONArray shown = JSON.parseArray(c.get("/system/dataindexshow.do?method=tree&node=" + top));
            assertEquals(1, shown.size());
            assertEquals(on, shown.getJSONObject(0).getString("id"));
            // alltree by the top node's key yields one entry, marked as a leaf.
            JSONArray all = JSON.parseArray(c.get("/system/dataindexshow.do?method=alltree&key=" + k));
            assertEquals(1, all.size());
            assertTrue(all.getJSONObject(0).getBooleanValue("leaf"));

            // save takes upper-case DI_ field names, unlike insert, and echoes the saved row under
            // data.
            String saved = c.post(DI, "method", "save", "DI_ID", on, "DI_NAME", "new", "DI_DESC", "", "DI_KEY", k + "a",
                    "DI_PYCODE", "", "DI_YWCODE", "", "DI_VALID", "1", "DI_ORDER", "2");
            assertTrue(saved, saved.startsWith("{success: true,data:{") && saved.contains("\"DI_NAME\":\"new\""));
            String edit = c.get(DI + "?method=edit&id=" + on);
            // DI_PARENT is still top, so save left the node's parent alone.
            assertTrue(edit, edit.startsWith("{success: true,data :") && edit.contains("\"DI_NAME\":\"new\"")
                    && edit.contains("\"DI_PARENT\":\"" + top + "\""));
        } finally {
            assertEquals("{success:true}", c.post(DI, "method", "delete", "ids", top));
        }
        // The children are gone as well as the top node, whose edit now fails.
        assertEquals("[]", c.get(DI + "?method=managetree&node=" + top));
        assertEquals("{success: false}", c.get(DI + "?method=edit&id=" + top));
    }

    @Test
    public void nodeUnderAMissingParentIsRefused() throws Exception {
        WebClient c = WebClient.admin();
        String k = "di" + System.nanoTime();
        // A parent id that does not exist is refused, and the user tree under it stays empty.
        assertEquals("{success: false}", c.post(DI, "method", "insert", "diparent", "none" + k, "diname", "x", "dikey", k));
        assertEquals("[]", c.get("/system/dataindexshow.do?method=tree&node=none" + k));
    }
}
