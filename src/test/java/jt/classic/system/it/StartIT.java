package jt.classic.system.it;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The application starts in Jetty on MariaDB: tables, default admin and roles are there. */
public class StartIT {

    @Test
    public void startCreatesTheThreeRoles() throws Exception {
        // signing in proves the tables were built and the admin created at start
        String roles = WebClient.admin().get("/system/rolelist.do?method=selectlist");
        assertTrue(roles, roles.contains("\"key\":\"admin\"") && roles.contains("\"key\":\"groupadmin\"")
                && roles.contains("\"key\":\"user\""));
    }
}
