/*
 * Stand-in for the org.limp framework, written anew from the project's callers
 * (the framework itself cannot be had).
 */
package org.limp.mine.annex;

import java.util.Map;

/**
 * One stored annex (a row of XSYSTEM_ANNEX plus where its file lies).
 */
public class AnnexInfo {

    private String id;
    private String objectID;
    private String objectName;
    private String fieldName;
    private String name;
    private String type;
    private String repository;
    private String path;
    private String location;
    private String thumb = "";
    private String physicalPath;
    private String linkString;
    private byte[] content;

    /** An annex read from an XSYSTEM_ANNEX row map (upper-case column keys). */
    public AnnexInfo(Map row) {
        id = (String) row.get("XSYSTEM_ANNEX_ID");
        objectID = (String) row.get("FK_ANNEX_ID");
        objectName = (String) row.get("ANNEX_OBJECT");
        fieldName = (String) row.get("ANNEX_OBJECT_FIELD");
        name = str(row.get("ANNEX_NAME"));
        type = str(row.get("ANNEX_STYLE"));
        repository = str(row.get("ANNEX_FOLDER"));
        path = str(row.get("ANNEX_PATH"));
        location = str(row.get("ANNEX_LOCATION"));
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /** Annex id. */
    public String getID() {
        return id;
    }

    /** Owner record id. */
    public String getObjectID() {
        return objectID;
    }

    /** Gives the annex a new owner record id (before copy). */
    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    /** Owner table or object name. */
    public String getObjectName() {
        return objectName;
    }

    /** Form field name. */
    public String getFieldName() {
        return fieldName;
    }

    /** Original file name without the extension. */
    public String getName() {
        return name;
    }

    /** Original file name with the extension. */
    public String getFullName() {
        return type.equals("") ? name : name + "." + type;
    }

    /** Extension without the dot. */
    public String getType() {
        return type;
    }

    /** Storage folder name. */
    public String getRepository() {
        return repository;
    }

    /** Relative folder, starting and ending with "/". */
    public String getPath() {
        return path;
    }

    /** "free" or "restrict". */
    public String getLocation() {
        return location;
    }

    /** Thumbnail file name under temp-store + path ("" when none). */
    public String getThumb() {
        return thumb;
    }

    /** Sets the thumbnail file name. */
    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    /** Absolute path of the stored file. */
    public String getPhysicalPath() {
        return physicalPath;
    }

    /** Sets the absolute path of the stored file. */
    public void setPhysicalPath(String physicalPath) {
        this.physicalPath = physicalPath;
    }

    /** Link to the file. */
    public String getLinkString() {
        return linkString;
    }

    /** Sets the link to the file. */
    public void setLinkString(String linkString) {
        this.linkString = linkString;
    }

    /** Content to be written by a copy (null unless set). */
    public byte[] getContent() {
        return content;
    }

    /** Sets the content to be written by a copy. */
    public void setContent(byte[] content) {
        this.content = content;
    }
}
