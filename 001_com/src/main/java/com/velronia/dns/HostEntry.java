/*
 * Holds a host name together with an optional alias, a canonical name and a list of string values;
 * toString returns the given name.
 */
package com.velronia.dns;

import java.util.ArrayList;
import java.util.List;

public class HostEntry {

    private String name;

    private String alias;

    private String canonicalName;

    /**
     * Created in the constructor with room for 10 entries; addValue appends without checking for
     * duplicates.
     */
    private List<String> values;

    /**
     * @return the given name of this entry
     */
    public String getName() {
        return name;
    }

    public void addValue(String x) {
        values.add(x);
    }

    @Override
    public String toString() {
        return name;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String name) {
        this.canonicalName = name;
    }

    public void setAlias(String name) {
        this.alias = name;
    }

    /**
     * Creates an entry
     * 
     * 
     * @param name
     *            given name
     */
    public HostEntry(String name) {
        this.name = name;
        // The alias stays null until setAlias is called.
        this.alias = null;

        // Values associated with this entry
        this.values = new ArrayList<String>(10);
    }

    public String getAlias() {
        return alias;
    }

    public List<String> getValues() {
        // Returns null while no value has been added, otherwise the internal list itself, so a
        // caller's changes to it affect this entry.
        if (values.size() == 0)
            return null;
        else
            return values;
    }
}
