/*
 * Singleton keyword set backed by a file through FileBackedData. containsName looks a word up in
 * the inherited data collection, addDefaultEntries supplies the built-in keywords, and getFile
 * places the backing file in a directory named by a system property.
 */
package com.velronia.commons.util;

import java.io.File;

/**
 * This class maintains an exclusion list of keywords.
 */
public class ExcludedNameList extends FileBackedData {

  private static ExcludedNameList instance = null;

  private ExcludedNameList() {
    super( false, false, false);
  }
  
  public boolean containsName( String text) {
    return data.contains( text);
  }
  
  public static ExcludedNameList getInstance() {
    if( instance == null) {
      instance = new ExcludedNameList();
    }
    return instance;
  }
  
  /**
   * Adds eighteen built-in keywords to data.
   */
  @Override
  public void addDefaultEntries() {
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
    data.add( _SC.B("") );
  }
  
  @Override
  protected File getFile() {
    // When the property is unset the parent is the empty string, which the File constructor
    // resolves against its system-dependent default directory.
    String filePath = System.getProperty( _SC.B(""), "");
    return(new File( filePath, _SC.B("")));
  }
  
}
