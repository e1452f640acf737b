/*
 * Groups files under one year and month parsed from their names, giving a grouping key, an archive
 * name, a filter matching exactly those file names, and a clock check for the current month.
 * FileCleaner groups files by getKey, skips the current period, then zips and deletes what
 * getFilter accepts.
 */
package com.velronia.commons.cleanup;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.M;

public class TransferAgent {
    private int year;
    private int month;
    private List<File> files = new ArrayList<File>();
 

    public String getKey() {
        return year + "" + month;
    }

    public void setYear(int y) {
        year = y;
    }

    public int getYear() {
        return year;
    }

    public void addFile(File f) {
        files.add(f);
    }

    public void printInfo() {
        System.out.println(year + M.B("") + month + M.B("") + files.size() + M.B("") + buildName(null) + M.B("") + isCurrentMonth());
    }

    public int getMonth() {
        return month;
    }

    public List<File> getFiles() {
        return files;
    }

    public String buildName(String f) {
        if (f == null || f.isEmpty()) {
            return year + "" + FileUtil2.padNumber(month, 2) + M.B("");
        } else {
            return year + "" + FileUtil2.padNumber(month, 2) + "" + f + M.B("");
        }
        
    }

    public void setMonth(int m) {
        month = m;
    }

    public FilenameFilter getFilter() {
        // Names are captured when this is called, so files added afterwards are not matched; only
        // the bare name is compared, not the directory.
        final Set<String> names = new HashSet<String>();
        for (File f : files) {
            names.add(f.getName());
        }
        return new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return names.contains(name);
            }
        };
    }

    public boolean isCurrentMonth() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int cy = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 matches the 1 to 12 month parsed from names,
        // e.g. March gives 2 + 1 = 3.
        int cm = cal.get(Calendar.MONTH) + 1;
        if (year == cy && month == cm) {
            return true;
        } else {
            return false;
        }
    }
}
