package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** Generic records on registered tables: /system/basework/{save,update,remix,delete*,select*}.do. */
public class BaseWorkIT {

    /**
     * Keeps the last nine digits of nanoTime, for example 12345678901234 % 1000000000 gives
     * 678901234.
     */
    private static final String S = Long.toString(System.nanoTime() % 1000000000L);
    private static final String H = "IT18H" + S, I = "IT18I" + S;
    private static WebClient c;

    @BeforeClass
    public static void tables() throws Exception {
        c = WebClient.admin();
        // Each column spec joins column, type, length and request parameter with colons; the
        // HEAD_ID spec adds H as a fifth part, tying the items to the head table.
        TableIT.register(c, H, "it18_" + S, "ID:varchar:32:hid", "NAME:varchar:40:hname",
                "MODIFYTIME:varchar:20:modifyTime", "USERID:varchar:32:userId");
        TableIT.register(c, I, "it18_" + S, "ID:varchar:32:iid", "HEAD_ID:varchar:32:headid:" + H,
                "ITEM:varchar:40:item");
    }

    private static JSONObject post(String action, String... pairs) throws Exception {
        // Posts flat name, value pairs to /system/basework/<action>.do and parses the reply as
        // JSON.
        return JSON.parseObject(c.post("/system/basework/" + action + ".do", pairs));
    }

    /** A head with two items; returns resultData (hid, a, b). */
    private static JSONObject order(String name, String... more) throws Exception {
        // Tables and handle types pair by position: the head is saved once (single), and the items
        // are saved once per suffix listed in cnt (multi). Suffixes a and b select the fields
        // item_a and item_b, and their generated keys come back under a and b next to hid.
        String[] base = {"tableNames", H + "," + I, "handleTypes", "single,multi", "counterNames", "-,cnt",
            "hname", name, "cnt", "a,b", "item_a", "apple", "item_b", "pear"};
        // Appends the caller's extra pairs after the base ones, so options such as listener ride
        // along.
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        JSONObject r = post("save", all);
        // Fails with the full reply when save reports no success.
        assertTrue(r.toJSONString(), r.getBooleanValue("success"));
        return r.getJSONObject("resultData");
    }

    private static JSONArray items(String hid) throws Exception {
        // A multi select on HEAD_ID returns the rows under list, ordered by ITEM descending, so
        // pear comes before apple.
        return post("selectI", "tableName", I, "columnName", "HEAD_ID", "id", hid, "handleType", "multi",
                "orderByName", "ITEM", "orderBy", "desc").getJSONArray("list");
    }

    @Test
    public void saveUpdateRemixDeleteWithKeysFlowingAndListener() throws Exception {
        JSONObject keys = order("first", "listener", "trace");
        String hid = keys.getString("hid");
        JSONObject head = post("select", "tableName", H, "id", hid).getJSONObject("data");
        // USERID and MODIFYTIME were never posted, so non-empty values show the server filled them
        // in.
        assertFalse(head.getString("USERID").isEmpty());
        assertFalse(head.getString("MODIFYTIME").isEmpty());
        assertEquals(2, items(hid).size());

        // Counter x with iid_x set to item a's key rewrites that item to plum; item b is not named
        // and stays.
        post("update", "tableNames", H + "," + I, "handleTypes", "single,multi", "counterNames", "-,cnt",
                "hid", hid, "hname", "renamed", "cnt", "x", "iid_x", keys.getString("a"), "item_x", "plum");
        assertEquals("renamed", post("select", "tableName", H, "id", hid).getJSONObject("data").getString("NAME"));
        // Descending ITEM order puts plum ahead of pear.
        assertEquals("plum", items(hid).getJSONObject(0).getString("ITEM"));
        // remix with an empty hid stores a new head, so its key differs from the first head's key.
        String other = post("remix", "tableNames", H, "handleTypes", "single", "counterNames", "", "hid", "",
                "hname", "second").getJSONObject("resultData").getString("hid");
        assertFalse(hid.equals(other));

        // Deletes only item b, addressed by its saved key through the single handler.
        post("delete", "tableNames", I, "handleTypes", "single", "counterNames", "", "iid", keys.getString("b"));
        assertEquals(1, items(hid).size());
        // deleteI removes the head and its rows in the listed tables, so neither the head nor any
        // items can be selected afterwards.
        assertTrue(post("deleteI", "id", hid, "primaryTableName", H, "tableNames", I).getBooleanValue("success"));
        assertFalse(post("select", "tableName", H, "id", hid).getBooleanValue("success"));
        assertEquals(0, items(hid).size());

        // An unknown listener name fails the save with the message checked below.
        JSONObject no = post("save", "tableNames", H, "handleTypes", "single", "counterNames", "", "hname", "x",
                "listener", "nosuch");
        assertEquals("listener[nosuch] is null.", no.getString("msg"));
        // A forward parameter turns the reply into a redirect; the given path ends up under
        // /system.
        c.post("/system/basework/save.do", "tableNames", H, "handleTypes", "single", "counterNames", "",
                "hname", "go", "forward", "/basework/select.do?tableName=" + H);
        assertEquals(302, c.status);
        assertTrue(c.location, c.location.endsWith("/system/basework/select.do?tableName=" + H));
    }

    @Test
    public void selectOneRowChildRowsAndMasterDetail() throws Exception {
        String hid = order("reader").getString("hid");
        assertEquals("reader", post("select", "tableName", H, "id", hid).getJSONObject("data").getString("NAME"));
        JSONArray list = items(hid);
        assertEquals("pear", list.getJSONObject(0).getString("ITEM"));
        assertEquals("apple", list.getJSONObject(1).getString("ITEM"));
        // With handleType single, one row comes back under data instead of a list.
        assertEquals(hid, post("selectI", "tableName", I, "columnName", "HEAD_ID", "id", hid, "handleType", "single")
                .getJSONObject("data").getString("HEAD_ID"));
        // The JSON parameter names the primary table and each foreign table; rows of a foreign
        // table come back in resultData under its listid, here items.
        JSONObject both = post("selectII", "jsonparams", "{\"id\":\"" + hid + "\",\"primaryTable\":\"" + H
                + "\",\"foreignTables\":[{\"foreignTable\":\"" + I + "\",\"listid\":\"items\"}]}");
        assertEquals(2, both.getJSONObject("resultData").getJSONArray("items").size());
        post("deleteII", "tableName", I, "columnName", "HEAD_ID", "id", hid);
        assertEquals(0, items(hid).size());
        // An unregistered table gets a bare failure object.
        assertEquals("{\"success\":false}", c.post("/system/basework/select.do", "tableName", "NO_SUCH" + S, "id", "1"));
    }
}
