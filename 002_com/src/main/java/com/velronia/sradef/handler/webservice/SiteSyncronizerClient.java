package com.velronia.sradef.handler.webservice;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Client side of the site synchronization: pulls categories, pages and
 * images from the primary server and merges them into the local site.
 */

public class SiteSyncronizerClient extends SiteSyncronizer {
	  
	  public SiteSyncronizerClient() {
		  super();
	  }
	  
	  @Override
	  public boolean handle() {
		  final String siteName=SiteManager.getInstance().getSiteName(request);
		  syncFromPrimary( siteName );
		  return true;
	  }
	
	  /**
	   * Downloads categories, pages and images from the primary server
	   * and applies them to the given site.
	   */
	  private void syncFromPrimary(final String siteName ) {

		  final String primaryServer=SyncherClient.getPrimaryServer();
		  if ( primaryServer == null ) {
			  displayError( StringDecoder.B(""), StringDecoder.B(""));
			  return;
		  }

		  try {
			  String XML = new StringBuilder ( primaryServer ).append ( StaticConfig.getInstance().getControllerPath() ).append ( StringDecoder.B("" )) .toString();
			  XML=FileUtil2.fetchUrl ( XML );
			  final SyncherClient client=new SyncherClient(  );
			  ArrayList<CategorySyncHolder> tmpTable=new ArrayList<CategorySyncHolder>(10);
			  client.loadCategoriesFromXML( dbConnection, siteName , XML, tmpTable );
			  client.fixCategories(dbConnection, tmpTable);
			  boolean valid=validateCategories ( tmpTable );
			  if ( !valid ) {
				  LoggingFW.log(  40000 , this , StringDecoder.B("" ));
				  return;
			  }
			  
			  XML = new StringBuilder ( primaryServer ).append ( StaticConfig.getInstance().getControllerPath() ).append ( StringDecoder.B("" ))  .toString();
			  XML=FileUtil2.fetchUrl ( XML );
			  ArrayList<PageSyncHolder> tmpPages=new ArrayList();
			  client.loadPagesFromXML( dbConnection, siteName , XML, tmpPages );
			  client.fixPages( primaryServer, dbConnection, siteName, tmpTable, tmpPages );
	 
			  XML = new StringBuilder ( primaryServer ).append ( StaticConfig.getInstance().getControllerPath() ).append ( StringDecoder.B("" ))  .toString();
			  XML=FileUtil2.fetchUrl ( XML );
			  client.downloadImages ( dbConnection, siteName , XML );
			  

		  } catch ( VelroniaException e) {
			  LoggingFW.log( 40000 , this , new StringBuilder ( StringDecoder.B( "" )) .append ( e.getMessage() ) .toString() );
			  return;
		  }
		  
		  displayError( StringDecoder.B(""), StringDecoder.B(""));
	  }
  

	  /**
	   * All categories must be mapped to local equivalents
	   * before any pages are mapped.
	   * 
	   * @param tmpTable
	   * @return true if every category has a local mapping with parent id and parent tree
	   */
	  private boolean validateCategories ( final List<CategorySyncHolder> tmpTable ) {
		  for ( int i=0; i < tmpTable.size(); i++ ) {
			  if ( tmpTable.get(i).getLocal() == null ) {
				  LoggingFW.log( 40000 , this ,  new StringBuilder ( String.valueOf ( tmpTable.get(i).getRemote().getDESCRIPTION() ) ) .append( StringDecoder.B("")) .toString() );
				  return false;
			  }
			  if ( tmpTable.get(i).getLocal().getPARENTID() == null ||  tmpTable.get(i).getLocal().getPARENTTREE() == null  ) {
				  LoggingFW.log( 40000 , this ,  new StringBuilder ( StringDecoder.B("")).append ( tmpTable.get(i).getRemote().getDESCRIPTION() ) .append( StringDecoder.B("")) .toString() );
				  return false;
			  }
		  }
		  return true;
	  }
	
}
