/*
 * Performance record that also remembers which grid row shows it, so the matching exit record can
 * update that row.
 */
package com.velronia.commons.util.logging.perfmon;

import com.velronia.commons.util.logging.PerformanceInfo;

public class GridRowEntry extends PerformanceInfo {
	
	/**
	 * Stays -1 until the viewer adds the entry to the grid and stores the row index it got back.
	 */
	protected int gridRow = -1;

	public int getGridRow() {
		return gridRow;
	}

	public GridRowEntry(int stackNumber, long serialNumber) {
		super(stackNumber, serialNumber);
	}

	public void setGridRow(int i) {
		gridRow = i;
	}
	
	/**
	 * Copies the received record's identifiers, class names, messages, times and thread name into
	 * the new entry.
	 */
	public GridRowEntry(PerformanceInfo recordInfo) {
		super(recordInfo.getStackNumber(), recordInfo.getSerialNumber());
		enterClassName = recordInfo.getEnterClassName();
		enterMessage = recordInfo.getEnterMessage();
		enterTime = recordInfo.getEnterTime();
		exitClassName = recordInfo.getExitClassName();
		exitMessage = recordInfo.getExitMessage();
		exitTime = recordInfo.getExitTime();
		threadName = recordInfo.getThreadName();
	}

}
