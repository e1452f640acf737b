/*
 * Holds the files that share one year and month, and from them derives a grouping key, an archive
 * file name, a current-month test and a filter that admits just those files. BackupCleaner fills a
 * group through setYear, setMonth and addFile, skips it when isCurrentMonth is true, and otherwise
 * zips what createFileFilter lets through into a file named by buildFileName.
 */
package com.velronia.x.cleanup;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class FileGroup {

	private List<File> files = new ArrayList<File>();
	private int month;
	private int year;
	
	public void addFile(File file){
		files.add(file);
	}

	public List<File> getFiles() {
		return files;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void printSummary(){
		StringBuffer buf = new StringBuffer();
		buf.append(year);
		buf.append(StringDecoder.decode(""));
		buf.append(month);
		buf.append(StringDecoder.decode(""));
		buf.append(files.size());
		buf.append(StringDecoder.decode(""));
		buf.append(this.buildFileName(null));
		buf.append(StringDecoder.decode(""));
		buf.append(this.isCurrentMonth());
		System.out.println(buf.toString());
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}
	
	public boolean isCurrentMonth(){
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added to compare with the 1-based month parsed
		// from the file name.
		int month = cal.get(Calendar.MONTH) + 1;
		if (this.year == year && this.month == month){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Build the name of the archive file
	 * @param placeholder Used to tell apart archives of the same month.
	 * When null or empty, this method will omit the placeholder altogether
	 * 
	 * @return
	 */
	public String buildFileName(String placeholder){
		StringBuffer sb = new StringBuffer();
		sb.append(year);
		sb.append("");
		// The month goes through FileUtils.pad with width 2, while getKey joins the raw numbers,
		// so month 4 appears differently in the name and the key.
		sb.append(FileUtils.pad((long) month, 2));
		if (placeholder != null && placeholder.isEmpty() == false){
			sb.append("");
			sb.append(placeholder);
		}
		sb.append(StringDecoder.decode(""));
		return sb.toString();
	}
	
	public String getKey(){
		return year + "" + month;
	}

	/**
	 * Create a file filter that will only allow the files in this group
	 * 
	 * @return
	 */
	public FilenameFilter createFileFilter(){
		// Names are copied when the filter is built, so files added later are not let through; the
		// directory argument is ignored and matching is by name alone.
		final Set<String> names = new HashSet<String>();
		for (File f : files){
			names.add(f.getName());
		}
		FilenameFilter ff = new FilenameFilter(){

			@Override
			public boolean accept(File dir, String name) {
				return names.contains(name);
			}
			
		};
		return ff;
	}
}
