package com.velronia.sradef.backup;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.velronia.sradef.web2.RecordFinder;
import com.velronia.sradef.web2.RecordInfo;

public class ProcessorRegistry { 
	
	private List<RecordFinder> listeners = new ArrayList<RecordFinder>(); 
	private static ProcessorRegistry instance = null;
	
	public void addListener( RecordFinder listener ){
		listeners.add( listener ) ;
	}
	
	/**
	 * No public constructor
	 */
	private ProcessorRegistry() {
	}
	
	public static ProcessorRegistry getInstance() {
	    if(instance == null) {
	    	instance = new ProcessorRegistry();
	    }
	    return instance;
	}

	
	public List<RecordInfo> collectItems( HttpServletRequest request, String keyWord ){
		List<RecordInfo> v = new ArrayList<RecordInfo>( ) ;
		for( RecordFinder finder : listeners ){
			List<RecordInfo> items  = finder.findRecords( request, keyWord) ;
			v.addAll(items) ;
		}
		return v ;
	}

}
