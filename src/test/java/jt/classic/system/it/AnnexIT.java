/*
 * Integration test of the attachment endpoints, run over HTTP with an admin WebClient. Branding
 * thumbs are uploaded through the system endpoint, found in the attachment list by their unique
 * names, and then exercised through load, view, get, seeit, delete and batchDelete. GET deletes
 * must be refused while POST deletes succeed. The finally block removes both attachments and calls
 * configureimg even after a failed assertion, so later runs see the same list.
 */
package jt.classic.system.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Attachments (AnnexAction) of the branding images that SystemAction.configureimg takes
 * (owner SYSTEMCONFIGURE, kept in the free home).
 */
public class AnnexIT {

    /**
     * Base path shared by every attachment request below.
     */
    private static final String AX = "/system/annex.do";

    /** Uploads a branding thumb named name.png and returns the id of its attachment. */
    private static String upload(WebClient c, String name) throws Exception {
        // The file content is the UTF-8 bytes of the name, so later load and view calls can
        // compare the served body with the name itself.
        c.upload("/system/system.do", "thumb", name + ".png", name.getBytes(StandardCharsets.UTF_8), "method", "configureimg");
        // The upload reply is not parsed, so the new id is found by scanning the png attachments
        // owned by SYSTEMCONFIGURE.
        JSONArray list = JSON.parseObject(c.get(AX + "?method=list&qname=SYSTEMCONFIGURE&qtype=png"))
                .getJSONArray("annexList");
        for (int i = 0; i < list.size(); i++) {
            JSONObject a = list.getJSONObject(i);
            // Names carry a nanoTime suffix, so a match singles out this upload among any left by
            // earlier runs.
            if (name.equals(a.getString("ANNEX_NAME"))) {
                // Joins location, field and VD with spaces so one assertion checks all three
                // values.
                assertEquals("free thumb -1", a.getString("ANNEX_LOCATION") + " " + a.getString("ANNEX_OBJECT_FIELD")
                        + " " + a.getString("VD"));
                return a.getString("XSYSTEM_ANNEX_ID");
            }
        }
        // Reached only when no listed attachment has the name; the list goes into the message for
        // diagnosis.
        throw new AssertionError("no attachment " + name + " in " + list);
    }

    @Test
    public void uploadedFilesAreListedServedAndDeletedByPostOnly() throws Exception {
        WebClient c = WebClient.admin();
        // The ita and itb prefixes keep the two names apart even if both nanoTime reads are equal.
        String a = "ita" + System.nanoTime();
        String b = "itb" + System.nanoTime();
        String idA = upload(c, a);
        String idB = upload(c, b);
        try {
            assertEquals(a, c.get(AX + "?method=load&id=" + idA));
            assertEquals(b, c.get(AX + "?method=view&id=" + idB));
            // A reply other than "0" for the SYSTEMCONFIGURE owner, and "0" for an owner id that
            // matches nothing, show that get filters by oid.
            assertNotEquals("0", c.get(AX + "?method=get&oid=SYSTEMCONFIGURE&oname=SYSTEMCONFIGURE"));
            assertEquals("0", c.get(AX + "?method=get&oid=" + a + "&oname=SYSTEMCONFIGURE"));
            // a free attachment is copied to the temp store and shown from there
            c.get(AX + "?method=seeit&id=" + idA);
            // seeit answers with a redirect, and the client exposes its target in location.
            assertEquals(302, c.status);
            assertTrue(c.location, c.location.endsWith("/" + idA + ".png") && c.location.contains("/temp-store/SYSTEMCONFIGURE/"));
            // Cuts the location down to its temp-store path so that the same client fetches it;
            // the body must equal the uploaded bytes.
            assertEquals(a, c.get(c.location.substring(c.location.indexOf("/temp-store/"))));

            // GET requests to delete and batchDelete get this refusal, and the load that follows
            // shows the file survived.
            String refused = "{success:false, errCode:'-2'}";
            assertEquals(refused, c.get(AX + "?method=delete&id=" + idA));
            assertEquals(refused, c.get(AX + "?method=batchDelete&ids=" + idA + "," + idB));
            assertEquals(a, c.get(AX + "?method=load&id=" + idA));
            assertEquals("{success:true}", c.post(AX, "method", "delete", "id", idA));
            // Only idA was deleted, so b must still be listed.
            assertTrue(c.get(AX + "?method=list&qname=SYSTEMCONFIGURE").contains("\"ANNEX_NAME\":\"" + b + "\""));
        } finally {
            // Comma-separated ids; idA is already gone on the normal path, yet the batch must
            // still report success.
            assertEquals("{success:true}", c.post(AX, "method", "batchDelete", "ids", idA + "," + idB));
            // configureimg is posted without a file as cleanup after the uploads.
            c.post("/system/system.do", "method", "configureimg");
        }
        String left = c.get(AX + "?method=list&qname=SYSTEMCONFIGURE");
        assertTrue(left, !left.contains(a) && !left.contains(b));
        // After deletion, load no longer returns the uploaded content.
        assertTrue(!a.equals(c.get(AX + "?method=load&id=" + idA)));
    }
}
