package com.velronia.wefmanager.branding;

import com.velronia.util.FileUtils;
import com.velronia.wefmanager.recycle.CategoryKind;

public abstract class Resource implements Comparable<Resource> {
    protected String name;
    protected long size;

    public void setName(String name) {
        this.name = name;
    }

    public abstract String getDescription(); 
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Resource) {
            return this.name.equals(((Resource) obj).name);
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
    public int compareTo(Resource arg0) {
        return Long.compare(arg0.size, this.size);
    }

    public void addSize(long size) {
        this.size += size;
        
    }

    public long getSize() {
        return size;
    }

    public abstract CategoryKind getDetails();

    public String getSizeText() {
        return FileUtils.formatSize(size);
    }

    public Resource(String name, long size) {
        super();
        this.name = name;
        this.size = size;
    }

}
