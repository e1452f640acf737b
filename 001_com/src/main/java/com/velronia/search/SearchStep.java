/*
 * Describes one step for HeaderTokenizer.extractSteps: value is the regular expression, start
 * picks which match (1-based, lowered to the match count when larger), and end picks stored group
 * end-1 of that match, so end 1 takes the whole match. An empty value ends the chain.
 */
package com.velronia.search;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 *  One step of a search: a regular expression, the occurrence of its match to use
 *  and the capturing group to take from that match.
 */
public class SearchStep implements Serializable, Cloneable {
    static final long VERSION_ID = 2829014653659226000L;

    private int start;
    private int end;
    private String value;

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Shallow copy via Object.clone; the catch cannot run because the class implements Cloneable,
     * and the fields are ints and an immutable String.
     */
    @Override
    public Object clone() {
        Object cloned = null;
        try {
            cloned = super.clone();
        } catch (CloneNotSupportedException e) {
            // not possible
        }
        return cloned;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Defaults to -1 and an empty value, which makes extractSteps stop at this step.
     */
    public SearchStep() {
        start = -1;
        end = -1;
        value= "";
    }

    public int getStart() {
        return start;
    }

    public String getValue() {
        return value;
    }

    public SearchStep( String value, int start, int end) {
        this.value = value;
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SearchStep)) return false;

        boolean equal = true;
        equal &= end == ((SearchStep)object).end;
        equal &= start == ((SearchStep)object).start;
        equal &= value.equals( ((SearchStep)object).value );

        return equal;
    }

    @Override
    public String toString() {
        return value + StringDecoder.decode("") + start + StringDecoder.decode("") + end;
    }
}
