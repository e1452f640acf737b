/*
 * Contract for a named component that can be enabled, with init, reset, clear and dispose steps,
 * plus a report, a summary and a size.
 */
package com.velronia.commons.service;

/**
<p>
Specifies the behavior of a single cache entry
</p>
*/
public interface TransferAgent {

	public String getName();
	public boolean isEnabled();
	public String getReport();
	public boolean clear();
	
	public void reset();
	public void init();
	public String getCreationTrace();
	public void dispose();
	
	public String getSummary();
	public int size();

}
