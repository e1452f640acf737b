/*
 * Copies listed files into directories named by the entries of an EntryCollection. installAll
 * walks the collection's cursor and passes each entry to installEntry, which hands the entry's
 * directory to installDirectory. That method creates the directory if needed and reads a list
 * file. Each line of the list names a source, a target under the directory, and an update flag.
 * Once a line's file is copied, and if a properties file exists in the directory and the flag is
 * true, its properties are applied to the copied file.
 */
package com.velronia.sradef.backup;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.records.EntryCollection;
import com.velronia.sradef.records.Session2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.common.util.PropertyFileUpdater;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

public class FileInstaller {
	
	/**
	 * An existing target is overwritten only when updateAlways is true, and a missing target is
	 * always copied.
	 */
	protected void copyFile(File source, File target, boolean updateAlways) throws IOException {
		
		if( target.exists() ){ 
			if( updateAlways ){
				FileUtil2.copyFile(source, target) ; 
			}
			return ;
		}
		if( !target.exists() ) {
			 FileUtil2.copyFile(source, target) ;
		}
	}
	
	protected void installDirectory( String dir  ) throws IOException {
		
		if( !dir.endsWith("") ){
			dir = dir + "";
		}
		String rootPath = "";  
		dir = StringDecoder.decode("") + dir; 
		File parent = new File( dir ) ;
		if( !parent.exists() ){
			parent.mkdirs() ; 
		}
		List<String> fileList = new ArrayList<String>( 20) ;
		FileUtil2.readLines( fileList, new File( StringDecoder.decode(""))) ;
		
		Properties properties = null ;
		
		File propertiesFile = new File( dir, StringDecoder.decode("")); 
		if( propertiesFile.exists() ){
			properties = FileUtil2.loadProperties( propertiesFile ) ;
		}
		
		for( int k=0; k<fileList.size(); k++){
			String line = fileList.get( k ) ; 
			Tokenizer tokenizer = new Tokenizer( line, StringDecoder.decode("")) ; 
			// Only lines with exactly three tokens are used: token 0 is the source path, token 1
			// is appended to dir for the target, and token 2 is parsed as the update flag.
			if( tokenizer.countTokens() != 3 ){
				continue ;
			}
			File target  = new File( dir + tokenizer.getToken( 1 ) ) ; 
			File source  = new File( rootPath + tokenizer.getToken( 0 ));   
			copyFile( source, target, Boolean.parseBoolean( tokenizer.getToken( 2 )) ); 
			
			// Apply the properties to the copied file
			if( properties != null  && Boolean.parseBoolean( tokenizer.getToken( 2 ))){

				PropertyFileUpdater fo = new PropertyFileUpdater();				
				// A failure to apply properties is logged and the loop continues, so one bad file
				// does not stop the remaining lines.
				try {
					fo.apply( target, properties);  
				}catch( IOException e ){
					LoggingFW.log( 40000, this, StringDecoder.decode("")+ target.getAbsolutePath() + StringDecoder.decode("") + e.getMessage() );  
				}
			}
		}
	}
	
	public void installAll( EntryCollection entryCollection ) throws IOException {
		
		int s = entryCollection.getCount(); 
		// The count is read once and the cursor is advanced after each entry, so entries are
		// installed from wherever the cursor currently stands.
		for( int j = 0; j<s; j++){
			Session2 entry = entryCollection.getCurrent(); 
			installEntry( entry ) ;  
			LoggingFW.log( 10000, this, StringDecoder.decode("") + entry.getDirectory()); 
			entryCollection.moveNext(); 
		} 
	}
	
	public void installEntry( Session2 entry ) throws IOException {
		installDirectory( entry.getDirectory() ) ; 
	}

}
