/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An upload built from a map of form field name to AttFileItem. Entries without a file (null, or
 * an empty file name, as browsers send for an unused file input) are left out.
 */
public class AnnexItemImpl implements AnnexItem {

    private final Map<String, AttFileItem> files = new LinkedHashMap<String, AttFileItem>();
    private String objectId;
    private String objectName;

    /** The upload of the given files (field name to AttFileItem). */
    public AnnexItemImpl(Map fileMap) {
        if (fileMap != null) {
            for (Iterator it = fileMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry en = (Map.Entry) it.next();
                Object v = en.getValue();
                if (v instanceof AttFileItem && ((AttFileItem) v).getFileName() != null
                        && ((AttFileItem) v).getFileName().length() > 0) {
                    files.put(String.valueOf(en.getKey()), (AttFileItem) v);
                }
            }
        }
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
