package com.velronia.x.cache;

public interface Stoppable {
	
	void stop();
		
}
