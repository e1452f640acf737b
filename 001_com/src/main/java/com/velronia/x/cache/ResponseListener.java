package com.velronia.x.cache;

import com.velronia.util.ValueHolder;

public interface ResponseListener {

	public void onResponse(ValueHolder vh);

}
