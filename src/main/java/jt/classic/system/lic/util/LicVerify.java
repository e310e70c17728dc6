/*
 * Stand-in for the licence server: it always refuses. No licence key exists, so the licence
 * check stays in force and no licence is ever accepted.
 */
package jt.classic.system.lic.util;

import java.sql.Connection;

import jt.classic.system.lic.params.SignParamsGetter;

/** Licence verification; refuses every licence by throwing. */
public class LicVerify {

    /** Always throws: no verification key is available, so no licence can be accepted. */
    public void verify(String licence, SignParamsGetter params, Connection conn) throws Exception {
        throw new Exception("No valid licence: the licence verification key is not available.");
    }
}
