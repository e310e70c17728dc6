/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An upload built from a map of form field name to AttFileItem (the callers leave out file inputs
 * that were sent without a file).
 */
public class AnnexItemImpl implements AnnexItem {

    private final Map<String, AttFileItem> files = new LinkedHashMap<String, AttFileItem>();
    private String objectId;
    private String objectName;

    /** The upload of the given files (field name to AttFileItem). */
    public AnnexItemImpl(Map fileMap) {
        files.putAll(fileMap);
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    public void setObjectId(String oid) {
        this.objectId = oid;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public AttFileItem getAnnexFile(String fieldName) {
        return files.get(fieldName);
    }

    public List getFieldNames() {
        return new ArrayList<String>(files.keySet());
    }

    public List getAnnexFileList() {
        return new ArrayList<AttFileItem>(files.values());
    }
}
