package com.velronia.x.cache;

import com.velronia.commons.util.ThreadContext;

public interface ResponseListener {

	public void onResponse(ThreadContext vh);

}
