/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex.transactor;

import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.limp.mine.annex.AnnexInfo;
import org.limp.mine.annex.AnnexItem;

/**
 * Stores annexes (metadata plus file bytes). Implementations need a public no-argument
 * constructor; the class is named by XSYSTEM_ANNEX_TRANSACTOR.
 */
public interface AnnexTransactor {

    /** The connection to work on (never committed, rolled back or closed here). */
    void needHelp(Connection conn) throws AnnexTransactorException;

    /** Storage roots: web root, restrict home (relative to the web root) and free home. */
    void setHome(String realPath, String restrictHome, String freeHome) throws AnnexTransactorException;

    /** Where the following save/copy calls store: true for the free home, false for the restrict home. */
    void setFreeHome(boolean free) throws AnnexTransactorException;

    /** Stores every file of the upload; returns the new AnnexInfo list. */
    List save(AnnexItem item) throws AnnexTransactorException;

    /** Stores the file of one form field (none when absent); returns the new AnnexInfo list. */
    List save(AnnexItem item, String fieldName) throws AnnexTransactorException;

    /** The annex of the id, or null. */
    AnnexInfo select(String id);

    /** All annexes of an owner record (never null). */
    List select(String objectName, String oid);

    /** The latest annex of one field of an owner record, or null. */
    AnnexInfo select(String objectName, String fieldName, String oid);

    /** All annexes of one field of an owner record (never null). */
    List selects(String objectName, String fieldName, String oid);

    /** Removes the annex row and its files. */
    void delete(String id) throws AnnexTransactorException;

    /** A web-reachable copy under temp-store; its link works as context path + link. */
    AnnexInfo clone(String id) throws AnnexTransactorException;

    /** Stores info (its content, or else its file) as a new annex of info's owner. */
    void copy(AnnexInfo info) throws AnnexTransactorException;

    /** The file bytes of the annex. */
    byte[] annexConent(String id) throws AnnexTransactorException;

    /** Streams the file to the response as an attachment. */
    void download(String id, HttpServletResponse resp) throws AnnexTransactorException;
}
