package jt.classic.system.it;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The satellite start: the packaged war started by SatelliteContextListener answers host 127.0.0.1 (pom). */
public class SatelliteIT {

    @Test
    public void satelliteStartsItsOwnProgram() throws Exception {
        WebClient sat = new WebClient(WebClient.BASE.replace("localhost", "127.0.0.1"));
        assertEquals("{success:true,msg:'login'}",
                sat.post("/system/console", "method", "login", "logid", "admin", "pwd", "888888"));
        sat.get("/system/user.do?method=list");
        assertEquals(200, sat.status);
        // a program of its own: the main start does not know the satellite's session
        WebClient main = new WebClient();
        main.cookie = sat.cookie;
        main.get("/system/user.do?method=list");
        assertEquals(302, main.status);
    }
}
