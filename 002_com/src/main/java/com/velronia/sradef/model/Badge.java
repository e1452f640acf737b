/*
 * Mutable holder for a badge's caption, heading, icon, link and visibility flag; each field has a
 * plain getter and setter, and no value is checked or derived.
 */
package com.velronia.sradef.model;

public class Badge {

    private String caption;
    /**
     * Defaults to false until setVisible is called, since the constructor sets no fields.
     */
    private boolean visible;
    private String link;
    private String heading;
    private String icon;

    public Badge() {
        super();
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHeading() {
        return heading;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
