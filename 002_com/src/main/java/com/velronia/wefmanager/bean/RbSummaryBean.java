/*
 * A named running total of bytes used for one recycle-bin summary row, with subclasses supplying
 * the type and view anchor. Equality and hashing use only the name. Natural order puts larger
 * sizes first, so sorting a list brings the biggest totals to the top.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil2;
import com.velronia.wefmanager.recycler.RbSummaryType;

public abstract class RbSummaryBean implements Comparable<RbSummaryBean> {
    protected String name;
    protected long size;

    public void setName(String name) {
        this.name = name;
    }

    public abstract String getViewAnchor(); 
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RbSummaryBean) {
            // Two summaries with the same name are equal whatever their sizes or subclasses.
            return this.name.equals(((RbSummaryBean) obj).name);
        }
        return false;
    }
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void setSize(long size) {
        this.size = size;
    }
    public String getName() {
        return name;
    }
    public int compareTo(RbSummaryBean arg0) {
        // The arguments are swapped against the usual order, so sizes 5 and 9 sort as 9 then 5.
        return Long.compare(arg0.size, this.size);
    }

    public void addSize(long size) {
        // collectSummaries calls this to add each further artifact of a group onto the first one's
        // size.
        this.size += size;
        
    }

    public long getSize() {
        return size;
    }

    public abstract RbSummaryType getType();

    public String getSizeText() {
        return FileUtil2.formatSize(size);
    }

    public RbSummaryBean(String name, long size) {
        super();
        this.name = name;
        this.size = size;
    }

}
