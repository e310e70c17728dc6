package jt.classic.system.it;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LicenseAction (/system/license.do) checks the licence before any dispatch; no licence passes. */
public class LicenseIT {

    @Test
    public void licenceCheckRefuses() throws Exception {
        String page = WebClient.admin().get("/system/license.do?method=list");
        assertTrue(page, page.contains("License验证失败报告") && page.contains("No valid licence"));
    }
}
