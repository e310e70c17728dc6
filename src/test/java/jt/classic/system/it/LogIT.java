/*
 * Integration test of the audit log. Counts are read from totalCount. Rows dated 1901 are added
 * through the generic record save, so date filters and deletes can be tested without touching
 * today's rows, and the closing sign-in count confirms those rows are unchanged.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.Test;

/** The audit log (LogAction list, query, exportXML, delete) over ISYS_LOG. */
public class LogIT {

    /**
     * The query text follows method=, so it carries both the method name and its filters.
     */
    private static int count(WebClient c, String query) throws Exception {
        return JSON.parseObject(c.get("/system/log.do?method=" + query)).getIntValue("totalCount");
    }

    /** Adds a log row of a past day through the generic record save; returns its id. */
    private static String oldRow(WebClient c, String name, String time) throws Exception {
        // Posts the row fields to the ISYS_LOG table through the generic record save; the new key
        // comes back as ID in resultData.
        String r = c.post("/system/basework/save.do", "tableNames", "ISYS_LOG", "handleTypes", "single",
                "counterNames", "x", "logname", name, "logid", "it", "logtype", "insert", "logoper", "itop",
                "logtime", time, "logmemo", "m");
        return JSON.parseObject(r).getJSONObject("resultData").getString("ID");
    }

    @Test
    public void signInIsLoggedAndRowsAreQueriedExportedAndDeleted() throws Exception {
        WebClient c = WebClient.admin();
        String logins = "query&userId=admin&oper=loginconsole&type=insert";
        // The second admin sign-in must add exactly one row with the loginconsole operation.
        int before = count(c, logins);
        WebClient.admin();
        assertEquals(before + 1, count(c, logins));

        String name = "itlog" + System.nanoTime();
        // The logtime 19010203101010 is 1901-02-03 10:10:10, and the second row falls on the next
        // day.
        oldRow(c, name, "19010203101010");
        String second = oldRow(c, name, "19010204101010");
        assertEquals(2, count(c, "list&qname=" + name));
        assertEquals(2, count(c, "query&userName=" + name + "&startTime=1901-02-03&endTime=1901-02-05"));
        // With only startTime set to 1901-02-04, the earlier row drops out.
        assertEquals(1, count(c, "query&userName=" + name + "&startTime=1901-02-04"));
        String xml = c.get("/system/log.do?method=exportXML&userName=" + name);
        // split with limit -1 yields occurrences plus one parts, so 3 means exactly two rows.
        assertTrue(xml, xml.startsWith("<?xml") && xml.split("<LOGNAME>" + name + "</LOGNAME>", -1).length == 3);
        // the end day counts whole
        xml = c.get("/system/log.do?method=exportXML&userName=" + name + "&startTime=1901-02-03&endTime=1901-02-04");
        assertTrue(xml, xml.split("<LOGNAME>" + name + "</LOGNAME>", -1).length == 3);

        // a date range wins over ids: only the row of 1901-02-03 goes, the listed id stays
        assertEquals("{success: true}", c.post("/system/log.do", "method", "delete", "ids", second,
                "stime", "1901-02-03", "etime", "1901-02-03"));
        assertEquals(1, count(c, "list&qname=" + name));
        assertEquals(1, count(c, "query&userName=" + name + "&startTime=1901-02-04"));
        // An ids list with a quoted entry and a blank tail still succeeds and removes the
        // remaining row.
        assertEquals("{success: true}", c.post("/system/log.do", "method", "delete", "ids", second + ",'x', "));
        assertEquals(0, count(c, "list&qname=" + name));
        // today's rows are not touched
        assertEquals(before + 1, count(c, logins));
    }
}
