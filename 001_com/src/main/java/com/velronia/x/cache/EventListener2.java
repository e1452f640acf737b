package com.velronia.x.cache;

public interface EventListener2 {

	static final int	EVENT_START 	= 1;
	static final int	EVENT_PROGRESS 	= 3;
	static final int	EVENT_END 		= 4;
	static final int	EVENT_DATA 		= 2;

	public void onEvent(int eventType, Object payload);

}
