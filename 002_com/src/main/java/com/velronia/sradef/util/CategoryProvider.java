package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.velronia.sradef.web.Category;
import com.velronia.sradef.web.CategoryLoader;

public class CategoryProvider { 
	
	private List<CategoryLoader> listeners = new ArrayList<CategoryLoader>(); 
	private static CategoryProvider instance = null;
	
	public void addListener( CategoryLoader listener ){
		listeners.add( listener ) ;
	}
	
	/**
	 * No public constructor
	 */
	private CategoryProvider() {
	}
	
	public static CategoryProvider getInstance() {
	    if(instance == null) {
	    	instance = new CategoryProvider();
	    }
	    return instance;
	}

	
	public List<Category> getCategories( HttpServletRequest request, String keyWord ){
		List<Category> v = new ArrayList<Category>( ) ;
		for( CategoryLoader finder : listeners ){
			List<Category> items  = finder.loadCategories( request, keyWord) ;
			v.addAll(items) ;
		}
		return v ;
	}

}
