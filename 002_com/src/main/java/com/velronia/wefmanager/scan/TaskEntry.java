package com.velronia.wefmanager.scan;

class TaskEntry {
	/* Number of attempts */
	int attempts =0;
	long lastRunMillis =0;
	
	String label = null;

}
