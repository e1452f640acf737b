/*
 * Selectable list entry that adds a label, rank, count, visibility and selection flags, a class
 * name and a SourceClassLoader to the value and enabled flag inherited from BaseRecord. toString
 * returns the label, so converting an entry to a string shows its label.
 */
package com.velronia.sradef.model;

import com.velronia.commons.util.classloader.SourceClassLoader;

public class ItemEntry extends BaseRecord {

    private boolean selected;
    private String label;
    private int rank;
    private int count;
    private boolean visible;
    private String className;

    /**
     * Starts null; within this class only setSource assigns it.
     */
    private SourceClassLoader source=null;

    public ItemEntry() {
        super();
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }


    /**
     * Returns null when no label has been set.
     */
    @Override
    public String toString() {
        return this.label;
    }


    /**
     * Reads and writes the inherited protected field exactly as BaseRecord does.
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    /**
     * Non-numeric or null text sets count to 0 instead of throwing; for example "12" gives 12,
     * while "abc" or " 12" gives 0.
     */
    public void setCountFromText(String count) {
        try {
            this.count = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            this.count = 0;
        }
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setSource(SourceClassLoader source) {
        this.source=source;
    }

    public SourceClassLoader getSource() {
        return source;
    }
}
