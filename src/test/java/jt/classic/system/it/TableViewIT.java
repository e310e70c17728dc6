/*
 * Exercises the table-view endpoint on the shipped sampleOrder view. The tests cover the init
 * descriptor, saving an order with its child lines through remixTableViewData, reading it back
 * with getTableViewData, and a keyed second save that updates in place. They also check refusals:
 * code -1 for an unknown view and -2 for a view whose role the admin lacks. saveOrder is shared
 * with TableQueryIT, which seeds its query rows through it.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** Table views on the shipped view sampleOrder: an order with its lines. */
public class TableViewIT {

    static final String VIEW = "/system/tableview.do";

    /** Saves an order with two lines through the view sampleOrder; returns the order's key. */
    static String saveOrder(WebClient c, String no, String customer, String amount) throws Exception {
        // An empty oid makes this an insert. lines lists the row suffixes 1 and 2, whose iid_n,
        // iproduct_n and iqty_n fields form each line; an empty iid_n marks a new line.
        JSONObject r = JSON.parseObject(c.post(VIEW, "method", "remixTableViewData", "tableViewID", "sampleOrder",
                "oid", "", "ono", no, "ocustomer", customer, "oamount", amount, "odate", "20240102",
                "lines", "1,2", "iid_1", "", "iproduct_1", "Bolt", "iqty_1", "3",
                "iid_2", "", "iproduct_2", "Anchor", "iqty_2", "5"));
        assertTrue(r.toString(), r.getBooleanValue("success"));
        // The new key comes back in resultData.oid, and callers pass it as pkid to read the order.
        return r.getJSONObject("resultData").getString("oid");
    }

    @Test
    public void viewOpensSavesAndReadsAnOrderWithLines() throws Exception {
        WebClient c = WebClient.admin();
        JSONObject def = JSON.parseObject(c.get(VIEW + "?method=init&id=sampleOrder"));
        assertTrue(def.toString(), def.getBooleanValue("success"));
        assertEquals("SAMPLE_ORDER", def.getString("primaryTable"));
        // The date field is expected as the fourth component, so this depends on the component
        // order in the view definition.
        JSONObject date = def.getJSONArray("component").getJSONObject(3);
        assertEquals("odate", date.getString("formName"));
        // Only the eight-digit shape is checked, since the day depends on when the test runs.
        assertTrue(date.toString(), date.getString("defaultValue").matches("\\d{8}")); // @sessionDay
        assertEquals("lines", def.getJSONArray("componentInList").getJSONObject(0).getString("counterName"));

        String no = "V" + System.nanoTime();
        String id = saveOrder(c, no, "Acme", "12.5");
        JSONObject data = JSON.parseObject(c.get(VIEW + "?method=getTableViewData&tableViewID=sampleOrder&pkid=" + id))
                .getJSONObject("resultData");
        assertEquals(no, data.getString("ORDER_NO"));
        // The amount 12.5 is read back with two decimals.
        assertEquals("12.50", data.getString("AMOUNT"));
        JSONArray lines = data.getJSONArray("sampleOrderLines");
        assertEquals(2, lines.size());
        // Lines come back sorted by product, so Anchor, sent second, is first, and the Bolt line
        // at index 1 carries the order key in ORDER_ID.
        assertEquals("Anchor", lines.getJSONObject(0).getString("PRODUCT")); // list orderBy PRODUCT
        assertEquals(id, lines.getJSONObject(1).getString("ORDER_ID"));

        // a second save with the keys updates the order and the one line sent
        String line = lines.getJSONObject(1).getString("ITEM_ID");
        // Only oid, ocustomer and one line are sent; the checks after it expect the other line and
        // the fields not sent to stay as they were.
        c.post(VIEW, "method", "remixTableViewData", "tableViewID", "sampleOrder", "oid", id, "ocustomer", "Acme2",
                "lines", "1", "iid_1", line, "iqty_1", "9");
        data = JSON.parseObject(c.get(VIEW + "?method=getTableViewData&tableViewID=sampleOrder&pkid=" + id))
                .getJSONObject("resultData");
        assertEquals("Acme2", data.getString("CUSTOMER"));
        assertEquals(2, data.getJSONArray("sampleOrderLines").size());
        // Under the product order the updated Bolt line stays at index 1 and now holds quantity 9.
        assertEquals("9", data.getJSONArray("sampleOrderLines").getJSONObject(1).getString("QTY"));
    }

    @Test
    public void unknownViewMissingRoleAndMissingRowAreRefused() throws Exception {
        WebClient admin = WebClient.admin();
        // -1 is the code for an unknown view; init and getTableViewData return this exact body.
        String unknown = "{\"success\":false,\"errorMsg\":\"-1\"}";
        assertEquals(unknown, admin.get(VIEW + "?method=init&id=noSuchView"));
        assertEquals(unknown, admin.get(VIEW + "?method=getTableViewData&tableViewID=noSuchView&pkid=1"));
        assertTrue(admin.get(VIEW + "?method=remixTableViewData&tableViewID=noSuchView&ono=x")
                .contains("\"success\":false"));
        // A key with no row is refused with success false; the exact body is not fixed here.
        assertTrue(admin.get(VIEW + "?method=getTableViewData&tableViewID=sampleOrder&pkid=-7")
                .contains("\"success\":false"));
        // sampleOrderCheck needs the role key groupadmin, which the admin user does not hold
        assertEquals("{\"success\":false,\"errorMsg\":\"-2\"}", admin.get(VIEW + "?method=init&id=sampleOrderCheck"));
        // The -2 answer comes back the same for init, read and save.
        assertEquals("{\"success\":false,\"errorMsg\":\"-2\"}",
                admin.get(VIEW + "?method=getTableViewData&tableViewID=sampleOrderCheck&pkid=1"));
        assertEquals("{\"success\":false,\"errorMsg\":\"-2\"}",
                admin.get(VIEW + "?method=remixTableViewData&tableViewID=sampleOrderCheck&ono=x"));
    }
}
