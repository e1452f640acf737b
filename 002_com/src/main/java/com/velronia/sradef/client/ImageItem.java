/*
 * A mutable holder for one image's URL, index, width and height, which start as null and zero
 * until the setters run; ImageInsertDialog uses only getUrl, for both the list text and the value.
 */
package com.velronia.sradef.client;

public class ImageItem {

	private String url;
	private int index;
	private int width;
	private int height;
		
	public int getIndex(){
		return index;
	}
	
	public String getUrl(){
		return url;
	}
	
	public void setWidth( int x){
		this.width = x;
	}
	
	public int getWidth(){
		return width;
	}

	public void setHeight( int x){
		this.height = x;
	}

	public void setIndex( int x){
		this.index = x;
	}

	public void setUrl( String x){
		this.url = x;
	}
		
	public int getHeight(){
		return height;
	}
}
