/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex;

import java.util.List;

/**
 * One upload: the owner record and its files by form field.
 */
public interface AnnexItem {

    /** True when no file was uploaded. */
    boolean isEmpty();

    /** Sets the owner record id. */
    void setObjectId(String oid);

    /** Sets the owner table or object name. */
    void setObjectName(String objectName);

    /** Owner record id. */
    String getObjectId();

    /** Owner table or object name. */
    String getObjectName();

    /** The file of the form field, or null. */
    AttFileItem getAnnexFile(String fieldName);

    /** The form field names that have a file, in upload order. */
    List getFieldNames();

    /** All files, in upload order. */
    List getAnnexFileList();
}
