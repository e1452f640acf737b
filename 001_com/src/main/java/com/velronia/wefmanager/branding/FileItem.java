/*
 * Carries the attributes of one file listing row, set through setters, and turns them into display
 * text. Sizes and times are formatted by FileUtils. HTML fragments are built by placing the stored
 * size, parent and owner strings between decoded text pieces. A modified time of 9999999999999
 * gets a fixed decoded text instead of a formatted date.
 */
package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;

import unnamed.StringDecoder;

public class FileItem {

    private String displayName;
    private boolean selected;
    private String label;
    private String path;
    private long    sizeBytes;
    /**
     * Preformatted size text, used only by getSizeHtml. It is independent of sizeBytes, so both
     * must be set for the two to agree.
     */
    private String  size;
    private boolean folder;
    private boolean hidden;
    /**
     * Passed as is to FileUtils.formatDate or formatTimestamp, unless it equals the sentinel that
     * the two modified getters check.
     */
    private long    modified;
    private String parent;
    private String owner;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getSizeLabel() {
        return FileUtils.formatTimestamp(this.sizeBytes);
    }

    public String getModifiedDate() {
        // 9999999999999L marks a value without an end
        if (this.modified == 9999999999999L) {
            return StringDecoder.decode("");
        }
        return FileUtils.formatDate(this.modified);
    }

    /**
     * Same sentinel check as getModifiedDate, but the ordinary case goes through formatTimestamp
     * instead of formatDate.
     */
    public String getModifiedText() {
        if (this.modified == 9999999999999L) {
            return StringDecoder.decode("");
        }
        return FileUtils.formatTimestamp(this.modified);
    }

    /**
     * Both branches return an empty string, so the result does not depend on selected.
     */
    public String getSelectedMark() {
        if (this.selected) {
            return "";
        }
        return "";
        
    }

    public String getFolderMark() {
        if (this.folder) {
            return StringDecoder.decode("");
        }
        return StringDecoder.decode("");
        
    }

    public String getSizeText() {
        return FileUtils.formatDate(this.sizeBytes);
    }
    /**
     * String concatenation turns a null size into the four letters null inside the fragment.
     */
    public String getSizeHtml() {
        String retVal = StringDecoder.decode("") + this.size + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
        return retVal;
    }

    public String getParentHtml() {
        String retVal = StringDecoder.decode("") + this.parent + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("");
        return retVal;
    }

    public String getOwnerHtml() {
        // FolderInfo stores this result as its owner field.
        String retVal = StringDecoder.decode("") + this.owner + StringDecoder.decode("") + StringDecoder.decode("");
        return retVal;
    }

}
