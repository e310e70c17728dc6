/*
 * Drives the table-query endpoint over HTTP as a signed-in admin. Orders are seeded through
 * TableViewIT.saveOrder, then the tests check the query panel and model descriptors, filtered and
 * sorted listing, the Excel export, refusals for an unknown query or a zero page size, and the
 * save, list, edit, update and delete cycle of .query definition files. Each test opens its own
 * admin client. Tags built from System.nanoTime keep a run's rows and query IDs apart from those
 * left by earlier runs, so the asserted counts cover only what the test itself wrote.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/** Running table queries on the shipped sampleOrderQuery, and managing .query files. */
public class TableQueryIT {

    /**
     * The query key comes last, so callers append the key and then further parameters, as in ARG +
     * "sampleOrderQuery&method=list".
     */
    static final String ARG = "/system/tablearg.do?querykey=";
    static final String MANAGE = "/system/tablequery.do";

    @Test
    public void queryListsFiltersSortsAndExportsExcel() throws Exception {
        WebClient c = WebClient.admin();
        // The tag is both the order-number prefix and part of the customer name, so a like-filter
        // on the tag matches exactly the two orders saved here.
        String tag = "Q" + System.nanoTime();
        // The amounts 12.5 and 1000 differ, so a descending sort by AMOUNT has to put the second
        // order first.
        TableViewIT.saveOrder(c, tag + "a", "Acme " + tag, "12.5");
        TableViewIT.saveOrder(c, tag + "b", "Bolt " + tag, "1000");

        // querycmp returns the filter panel; finding CUSTOMER in it shows the shipped query offers
        // that column as a condition.
        String panel = c.get(ARG + "sampleOrderQuery&method=querycmp");
        assertTrue(panel, panel.startsWith("{success: true") && panel.contains("\"column\":\"CUSTOMER\""));
        String model = c.get(ARG + "sampleOrderQuery&method=modelcmp&comptype=Order");
        assertTrue(model, model.contains("\"id\":\"sampleOrder\"") && model.contains("renderOrderHeader"));

        // CUSTOMER compares with mode 07 (like), ORDER_NO with mode 01 (=)
        String list = ARG + "sampleOrderQuery&method=list&queryAction=1&start=0&limit=20";
        // ocustomer matches both orders through like; sorted by AMOUNT descending, the first row
        // is the 1000 order, formatted with two decimals as 1000.00.
        JSONObject both = JSON.parseObject(c.get(list + "&ocustomer=" + tag + "&orderbykey=SAMPLE_ORDER.AMOUNT&orderby=desc"));
        assertEquals("2", both.getString("totalCount"));
        assertEquals("1000.00", both.getJSONArray("queryList").getJSONObject(0).getString("AMOUNT"));
        // ono compares with =, so the bare tag matches no order number (each ends in a or b) and
        // the count is 0.
        assertEquals("0", JSON.parseObject(c.get(list + "&ono=" + tag)).getString("totalCount"));
        // With both filters, the exact number tag+a and the URL-encoded full customer name (it
        // contains a space) narrow the result to one row.
        JSONObject one = JSON.parseObject(c.get(list + "&ono=" + tag + "a&ocustomer=" + URLEncoder.encode("Acme " + tag, "UTF-8")));
        assertEquals("1", one.getString("totalCount"));

        // Export takes the same conditions as the list but no orderby, and the row checks below
        // expect ORDER_NO ascending.
        byte[] xls = c.download(ARG + "sampleOrderQuery&method=export&expType=excel&queryAction=1&ocustomer=" + tag);
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
        // Row 0 holds the query title, row 1 the column headers, and data starts at row 2.
        assertEquals("示例订单查询", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("金额", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals(tag + "a", sheet.getRow(2).getCell(0).getStringCellValue()); // ORDER_NO ASC
        // The amount cell is numeric rather than the text 12.50, so it is read with
        // getNumericCellValue and a small tolerance.
        assertEquals(12.5, sheet.getRow(2).getCell(2).getNumericCellValue(), 0.001); // formatMoney
        // getLastRowNum is zero-based: a title, a header and two data rows give 3 + 1 = 4.
        assertEquals(4, sheet.getLastRowNum() + 1);
    }

    @Test
    public void unknownQueryAndBadPagingAreRefused() throws Exception {
        WebClient c = WebClient.admin();
        // An unknown key fails with a msg for list, querycmp and export alike.
        assertTrue(c.get(ARG + "noSuchQuery&method=list").startsWith("{success: false, msg"));
        assertTrue(c.get(ARG + "noSuchQuery&method=querycmp").startsWith("{success: false, msg"));
        // limit=0 on a known query gets a bare failure with no msg.
        assertEquals("{success: false}", c.get(ARG + "sampleOrderQuery&method=list&limit=0"));
        assertTrue(c.get(ARG + "noSuchQuery&method=export&expType=excel").startsWith("{success: false, msg"));
    }

    @Test
    public void queryDefinitionIsSavedRunUpdatedAndDeleted() throws Exception {
        WebClient c = WebClient.admin();
        // nanoTime keeps the query ID unique across runs, since a second save under the same ID is
        // refused.
        String id = "itq" + System.nanoTime();
        String xml = "<query ID=\"" + id + "\"><name>N1</name><table>SAMPLE_ORDER</table>"
                + "<result-item><item name=\"ORDER_NO\"/></result-item></query>";
        assertEquals("{success: true}", c.post(MANAGE, "method", "save", "fname", "it.query", "xmlString", xml));
        // Saving the same file name and ID again is refused with a message containing Duplicate.
        assertTrue(c.post(MANAGE, "method", "save", "fname", "it.query", "xmlString", xml).contains("Duplicate"));
        // A file name that climbs out with ../ is refused even under a fresh ID, so this refusal
        // comes from the name and not from a duplicate.
        assertTrue(c.post(MANAGE, "method", "save", "fname", "../it.query", "xmlString", xml.replace(id, id + "x"))
                .startsWith("{success: false, msg: 'invalid file name"));
        // A fresh ID and a valid name, but a table that does not exist: refused with not found
        // table.
        assertTrue(c.post(MANAGE, "method", "save", "fname", "it.query", "xmlString",
                xml.replace(id, id + "y").replace("SAMPLE_ORDER", "NO_SUCH_TABLE")).contains("not found table"));

        // The list entry shows the file, the ID, an empty jsfile and the name N1, in that field
        // order.
        assertTrue(c.get(MANAGE + "?method=list").contains("\"fileName\":\"it.query\",\"id\":\"" + id + "\",\"jsfile\":\"\",\"name\":\"N1\""));
        assertTrue(c.get(MANAGE + "?method=neu&type=json").contains("{\"fid\":\"it.query\",\"fname\":\"it.query\"}"));
        // edit returns the XML HTML-escaped, so the name element is matched as &lt;name&gt;.
        assertTrue(c.get(MANAGE + "?method=edit&id=" + id).contains("&lt;name&gt;N1&lt;/name&gt;"));
        // The new definition can be run at once through the same query endpoint as the shipped
        // one.
        assertTrue(c.get(ARG + id + "&method=list").contains("\"queryList\":["));

        assertEquals("{success: true}", c.post(MANAGE, "method", "update", "id", id, "xmlString", xml.replace("N1", "N2")));
        assertTrue(c.get(MANAGE + "?method=edit&id=" + id).contains("&lt;name&gt;N2&lt;/name&gt;"));
        assertEquals("{success: true}", c.get(MANAGE + "?method=delete&ids=" + id));
        // After delete, edit of the ID answers a bare failure and update reports that the
        // definition is not found.
        assertEquals("{success: false}", c.get(MANAGE + "?method=edit&id=" + id));
        assertTrue(c.post(MANAGE, "method", "update", "id", id, "xmlString", xml).contains("not fount tablequery<" + id + ">"));
        assertFalse(c.get(MANAGE + "?method=list").contains(id));
    }
}
