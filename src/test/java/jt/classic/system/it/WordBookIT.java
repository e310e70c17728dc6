/*
 * Tests wordbook types and their items through wordbook.do and wordbookutil.do. A type is created,
 * given two items, listed in idx order, edited and trimmed, then deleted in a finally block so
 * that a failed check still removes it. Once the type is gone, each edit of it answers errCode -1.
 * A second test shows that an existing type key, or a file name climbing out with ../, is refused.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

/** Wordbooks (WordBookAction, WordBookUtilAction) kept in conf/bizkit/wordbook/wordbook.xml. */
public class WordBookIT {

    private static final String WB = "/system/wordbook.do";

    @Test
    public void typeAndItemsAreAddedSortedChangedAndRemoved() throws Exception {
        WebClient c = WebClient.admin();
        String t = "it" + System.nanoTime();
        // savetype echoes the new type id and name back in data.
        assertEquals("{success: true, data:{wbtypeid : '" + t + "', wbtypename : '测试'}}",
                c.post(WB, "method", "savetype", "wbtype", t, "wbtypename", "测试"));
        try {
            assertTrue(c.get(WB + "?method=storetype&type=json").contains("\"wbtypeid\":\"" + t + "\""));
            // itemidx is sent as a string, 02 here; the store listing sorts by it, so b with 01
            // comes first.
            c.post(WB, "method", "updateitem", "wbtype", t, "itemid", "a", "itemvalue", "甲", "itemidesc", "d", "itemidx", "02");
            c.post(WB, "method", "updateitem", "wbtype", t, "itemid", "b", "itemvalue", "乙", "itemidesc", "", "itemidx", "01");
            // items come sorted by idx
            assertEquals("[['b','乙', '', '" + t + "','01'],['a','甲', 'd', '" + t + "','02']]",
                    c.get(WB + "?method=store&type=" + t));
            // Moving a to idx 00 puts it ahead of b, as staticloadwblist then shows: id,value
            // pairs joined by semicolons.
            assertEquals("{success: true}", c.post(WB, "method", "updateitem", "wbtype", t, "itemid", "a",
                    "itemvalue", "甲2", "itemidesc", "d", "itemidx", "00"));
            assertEquals("a,甲2;b,乙", c.get("/system/wordbookutil.do?method=staticloadwblist&wbname=" + t));
            assertEquals("{success: true}", c.post(WB, "method", "deleteitem", "wbtype", t, "itemid", "b"));
            // dataType=json switches the store answer to a JSON array whose objects carry the item
            // value as wname.
            JSONArray left = JSON.parseArray(c.get(WB + "?method=store&dataType=json&type=" + t));
            assertEquals(1, left.size());
            assertEquals("甲2", left.getJSONObject(0).getString("wname"));
        } finally {
            assertEquals("{success: true}", c.post(WB, "method", "deletetype", "wbtype", t));
        }
        // A deleted type lists as an empty array rather than as an error.
        assertEquals("[]", c.get(WB + "?method=store&type=" + t));
        // the type is gone: each edit of it is refused
        String no = "{success: false, errCode: '-1'}";
        assertEquals(no, c.post(WB, "method", "deletetype", "wbtype", t));
        assertEquals(no, c.post(WB, "method", "updateitem", "wbtype", t, "itemid", "a", "itemvalue", "x"));
        assertEquals(no, c.post(WB, "method", "deleteitem", "wbtype", t, "itemid", "a"));
    }

    @Test
    public void newTypeMustBeNewAndItsFileRelative() throws Exception {
        WebClient c = WebClient.admin();
        // area already exists (it is read at the end), so errCode -2 is the refusal of a duplicate
        // key.
        assertEquals("{success: false, errCode: '-2'}", c.post(WB, "method", "savetype", "wbtype", "area", "wbtypename", "x"));
        // A fresh key with a file name that climbs up with ../ is refused with errCode -1.
        assertEquals("{success: false, errCode: '-1'}", c.post(WB, "method", "savetype", "wbtype", "it" + System.nanoTime(),
                "wbtypename", "x", "fileName", "../wordbook.xml"));
        assertTrue(c.get(WB + "?method=store&type=area").startsWith("[['01','华北'"));
    }
}
