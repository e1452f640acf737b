/*
 * Runs an interactive console browser over a Vector of SqlExecutor records, using a cursor index.
 * main reads a class name, a JDBC driver and connection details from the console. It creates the
 * subclass reflectively, sets the connection and calls runSession, which asks queryTotal for a
 * total and then repeats handleCommand until it returns false. The navigation methods move index
 * within records, and current() returns the element at index. All of them except moveTo throw when
 * records is null, and most successful moves then call clear() on the record reached.
 */
package com.velronia.commons.util.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This class is abstract.  The derived class should implement queryTotal and runCommand.
 * When executed, a list of commands specific to this class are installed and
 * the control is turned over to the user.
 */
public abstract class RecordBrowser {
  /**
   * Elements are cast to SqlExecutor by current(); null means nothing is loaded, and the
   * navigation methods then throw.
   */
  protected Vector records;
  /**
   * Zero-based cursor; next and previous only move it inside 0..size-1.
   */
  protected int index;
  protected final boolean active=true;

  protected Connection connection=null;;

  public RecordBrowser() {}
  public RecordBrowser(Connection con) { connection=con; }
  public void setConnection( Connection con ) { connection=con; }

  /**
   * This is the main method
   */
  public static void main( String[] args ) {
    String sClass = prompt( unnamed.M.B(""), unnamed.M.B("") );
    try {
      // The named class needs an accessible no-argument constructor, otherwise the
      // InstantiationException or IllegalAccessException handlers below report it.
      RecordBrowser rb = (RecordBrowser)Class.forName( sClass ).newInstance();

      String jdbcDriver = prompt( unnamed.M.B(""), unnamed.M.B("") );
      // Loading the driver class lets DriverManager find it in getConnection below.
      Class.forName(jdbcDriver);

      // The three prompts supply URL, user and password; the password prompt has an empty default,
      // so a blank line passes an empty string.
      Connection con = DriverManager.getConnection( prompt( unnamed.M.B(""), unnamed.M.B("") ),
                                                    prompt( unnamed.M.B(""), unnamed.M.B("") ), prompt( unnamed.M.B(""), "" ) );
      rb.setConnection( con );
      rb.runSession();
    } catch (ClassNotFoundException e) {
      System.err.println( e.getMessage() );
    } catch (IllegalAccessException e) {
      System.err.println( e.getMessage() );
    } catch (InstantiationException e) {
      System.err.println( unnamed.M.B("") + e.getMessage() );
    } catch (SQLException e) {
      System.err.println( unnamed.M.B("") + e.getMessage() );
    }
  }

  /**
   * This method accepts input from the user
   * @throws Exception
   */
  private boolean handleCommand() throws SQLException, Exception {
    System.out.println( "\n" );
    System.out.println(unnamed.M.B(""));
    System.out.println( "" );
    System.out.println(unnamed.M.B(""));
    System.out.println(unnamed.M.B(""));
    System.out.println(unnamed.M.B(""));
    System.out.println(unnamed.M.B(""));
    System.out.println(unnamed.M.B(""));
    System.out.println(unnamed.M.B(""));
    // Input is matched case-insensitively against each command in turn; text matching none of them
    // only clears the current record.
    String sInput = prompt( unnamed.M.B(""), unnamed.M.B("") );
    if( sInput.equalsIgnoreCase(unnamed.M.B("")) ) return false;
    if( sInput.equalsIgnoreCase("") ) {
      // At the last record next returns false, so a message is printed and the loop continues
      // without clearing anything.
      if( next() ) {
        current().clear();
      } else {
        System.out.println( unnamed.M.B("") );
        return true;
      }
    } else if( sInput.equalsIgnoreCase(unnamed.M.B("")) ) {
      if( previous() ) {
        current().clear();
      } else {
        System.out.println( unnamed.M.B("") );
        return true;
      }
    } else if( sInput.equalsIgnoreCase(unnamed.M.B("")) ) {
      // On an empty Vector reset sets index 0, and current() then fails in elementAt.
      reset();
      current().clear();
    } else if( sInput.equalsIgnoreCase(unnamed.M.B("")) ) {
      moveToLast();
      current().clear();
    } else if( sInput.equalsIgnoreCase(unnamed.M.B("")) ) {
      // Reports the count without moving the cursor or clearing.
      System.out.println( unnamed.M.B("") + getRecordCount() );
    } else {
      current().clear();
    }
    return true;
  }

  public abstract int runCommand( String s)  throws Exception  ;

  public abstract int queryTotal() throws Exception ;

  public boolean next() throws Exception {
    if( records == null ) throw new Exception( unnamed.M.B("") );
    // With 3 records index 2 is the last, so next returns false and index stays 2.
    if( index < records.size()-1 ) {
      index++;
      return true;
    }
    return false;
  }

  public boolean previous() throws Exception {
    if( records == null ) throw new Exception( unnamed.M.B("") );
    if( index > 0 ) {
      index--;
      return true;
    }
    return false;
  }

  public void reset() throws Exception {
    if( records == null ) throw new Exception( unnamed.M.B("") );
    index=0;
  }

  /**
   * Move to last record
   */
  public void moveToLast() throws Exception {
    if( records == null ) throw new Exception( unnamed.M.B("") );
    // With an empty Vector this sets index to -1.
    index=records.size()-1;
  }

  /**
   * Move to the record that is given and return true.  If the
   * record does not exist then return false
   */
  public boolean moveTo(int rec) {
    if( rec <= records.size()) {
      index=rec-1;
      return true;
    } else {
      return false;
    }
  }


  public SqlExecutor current() throws SQLException, Exception {
    if( records != null ) return (SqlExecutor)records.elementAt(index);
    throw new Exception( unnamed.M.B("") );
  }

  public int getRecordCount() throws Exception {
    if( records != null ) return records.size();
    throw new Exception( unnamed.M.B("") );
  }

  private static String prompt( String line, String defVal ) {
     // The default is shown only when it is non-empty, and a blank or all-space answer returns
     // that default.
     String sLine = null;
     if( defVal.length() > 0 ) { System.out.print(line + unnamed.M.B("") + defVal + unnamed.M.B("") ); }
     else { System.out.print(line + unnamed.M.B("") ); }

     sLine = readInputLine().trim();
     return (sLine.length()==0) ? defVal : sLine;
   }

   private static String readInputLine() {
        // On IOException the message is printed and null is returned.
        String input = null;
        try {
            BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
            if( (input = in.readLine()) == "") input = "";
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return input;
    }

  /**
   * Returns false right away on the exit input without querying; any exception from queryTotal or
   * a command ends the loop with a stack trace.
   */
  private boolean runSession() {
    System.out.println( "\n" );
    System.out.println(unnamed.M.B(""));

    System.out.println( "" );
    System.out.println( unnamed.M.B("") );
    System.out.println( unnamed.M.B("") );
    String sInput = prompt( unnamed.M.B(""), unnamed.M.B("") );
    if( sInput.equalsIgnoreCase(unnamed.M.B("")) ) return false;
    if( sInput.equalsIgnoreCase("") ) {
      try {
        int iTotalRecords = queryTotal();
        System.out.println( unnamed.M.B("") + iTotalRecords + unnamed.M.B("") );
        while( handleCommand() );
      } catch( Exception e ) {
        e.printStackTrace();
      }
    }
    return true;
  }
}
