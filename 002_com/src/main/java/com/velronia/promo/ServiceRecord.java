/*
 * Holds descriptive, timing and counter values for one service entry, each read and written
 * through a plain getter and setter, with integer status constants defined alongside.
 */
package com.velronia.promo;

public class ServiceRecord {
   /**
    * The fields are package-private, so classes in com.velronia.promo can also read and write them
    * directly, without the accessors.
    */
   String title;
   String reference;
   String description;
   String token;
   String comment;
   long duration;
   /**
    * timestamp and duration are plain longs; no unit or range is checked here.
    */
   long timestamp;
   int priority;
   int retryCount;
   int rank;

   /**
    * No field of this class stores or checks these constants; -1 marks an unknown status and 1 to
    * 4 run from active to cancelled.
    */
   public final static int STATUS_UNKNOWN = -1;
   public final static int STATUS_ACTIVE = 1;
   public final static int STATUS_PENDING = 2;
   public final static int STATUS_EXPIRED = 3;
   public final static int STATUS_CANCELLED = 4;

    
    public long getTimestamp() {
       return timestamp;
    }

    public void setPriority(int value) {
       priority = value;
    }

    public String getToken() {
       return token;
    }
    
    
    public String getDescription(){
    	return description;
    }
    
    public void setComment(String value){
       comment = value;
    }

    public void setTimestamp(long value) {
       timestamp = value;
    }
    
    public void setRank(int value){
       rank = value;
    }

    public void setDescription(String value){
    	description = value;
    }
    
    public void setReference(String value){
    	reference = value;
    }
    
    public int getRank(){
       return rank;
    }

    public void setToken(String value) {
       token = value;
    }
    
    public String getTitle(){
    	return title;
    }
    
    public String getReference(){
    	return reference;
    }

    public int getPriority() {
       return priority;
    }
    
    
    public long getDuration(){
    	return duration;
    }
    
    public void setDuration(long value){
    	duration = value;
    }
    
    public void setTitle(String value){
    	title = value;
    }
    
    public int getRetryCount(){
    	return retryCount;
    }
    
    public void setRetryCount(int value){
    	retryCount = value;
    }
    
    public String getComment(){
       return comment;
    }
}
