package jt.classic.system.it;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** At sign-in the console mounts the user's initializers (UserMounting): a folder under XSYSTEM_USER_HOME. */
public class UserMountingIT {

    @Test
    public void signInMakesTheUsersFolder() throws Exception {
        // %webroot%/WEB-INF/xsystem/users, the web root of the test run being target/webapp (pom)
        File home = new File("target/webapp/WEB-INF/xsystem/users");
        FileUtils.deleteDirectory(home);
        WebClient.admin();
        String[] folders = home.list();
        assertEquals(1, folders == null ? 0 : folders.length);
    }
}
