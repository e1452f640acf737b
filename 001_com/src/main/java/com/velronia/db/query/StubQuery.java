package com.velronia.db.query;

import java.sql.Connection;

import unnamed.StringDecoder;

/**
 * StubQuery - A default implementation (stub) of the abstract
 * AbstractQuery class is provided so that sub-class does not need to 
 * provide its own close(), open(), next2() & hasMore() methods.
 */
public class StubQuery extends AbstractQuery {
    
	public StubQuery() {
		super();
	}

    @Override
    public boolean hasMore() throws Exception { 
    	throw(new UnsupportedOperationException(
        	StringDecoder.decode("")));
    }

    @Override
    public boolean next2() throws Exception { 
    	throw(new UnsupportedOperationException(
        	StringDecoder.decode("")));
    }

    @Override
    public void open() { 
    	throw(new UnsupportedOperationException(
        	StringDecoder.decode("")));
    }

    @Override
    public void close() throws Exception { 
    	throw(new UnsupportedOperationException(
        	StringDecoder.decode("")));
    }

	public StubQuery (Connection c) {
	    super(c);
	}
}
