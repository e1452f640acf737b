package com.velronia.db.query;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * QueryConsole - <tt>QueryConsole</tt> provides the basic command 
 * line application logic and uses reflection to dynamically bind to a 
 * suitable subclass for processing a particular set of AbstractQuery objects.
 */
public abstract class QueryConsole {

	/** Contains the AbstractQuery objects loaded by the subclass */
	protected Vector results;
	
	/** Position of the current element in results */
	protected int position;

	/** Database connection used by this console */
	protected Connection connection;

	protected final boolean running = true;
	
	public QueryConsole() {
		connection = null;
	}

	public QueryConsole(Connection conn) {
		connection = conn;
	}

	// ===============================
	// = Public Method:loadResults() =
	// ===============================
	/**
	 * LoadResults
	 * Ask the subclass to load the Results vector
	 */
	public abstract int loadResults(String q) throws Exception;

	// =====================
	// = Method: runMenu() =
	// =====================
	/**
	 * Display the menu and handle selections.
	 */
	private boolean runMenu() {

		// =========================
		// = Display intial Banner =
		// =========================
		System.out.println("" + "\n");
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));


		String strChoice = prompt(StringDecoder.decode(""), StringDecoder.decode(""));

		// ================
		// = Choice: Quit =
		// ================
		if(strChoice.equalsIgnoreCase(StringDecoder.decode(""))) {
			return false;
		}

		// ========================
		// = Choice: ExecuteQuery =
		// ========================
		if(strChoice.equalsIgnoreCase("")) { 
			try {
				int retVal = fetchAll();
				System.out.println(StringDecoder.decode("")
						+ retVal
						+ StringDecoder.decode(""));

				// ======================================
				// = Handle navigation choices until quit =
				// ======================================
				while(handleChoice());
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}


	// ==============================
	// = Method: readInput()        =
	// ==============================
	private static String readInput() {
		BufferedReader in;
		String strArg = null;
		
		try {
			in = new BufferedReader(
					new InputStreamReader(System.in));
			strArg = in.readLine();
			if(strArg == "") {
				 strArg = "";
			}
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return strArg;
		}
		return strArg;
	}


	// ========================
	// = Method: handleChoice =
	// ========================
	private boolean handleChoice() 
		throws SQLException, Exception {

		System.out.println("\n");
		System.out.println(StringDecoder.decode(""));
		System.out.println("");
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));

		// ===================
		// = Additional Menu =
		// =================== 
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		
		String strChoice = prompt(StringDecoder.decode(""), StringDecoder.decode(""));

		// ================
		// = Choice: Quit =
		// ================
		if(strChoice.equalsIgnoreCase(StringDecoder.decode(""))) {
			return false;

		// ================
		// = Choice: Next =
		// ================
		} else if(strChoice.equalsIgnoreCase("")) {
			if(!moveNext()) {
				System.out.println(
						StringDecoder.decode(""));
				return true;
			}

			getCurrent().open();
		// ====================
		// = Choice: Previous =
		// ====================
		} else if(strChoice.equalsIgnoreCase(StringDecoder.decode(""))) {
			if(!movePrevious()) {
				System.out.println(
						StringDecoder.decode(""));
				return true;
			}

			getCurrent().open();
		// =================
		// = Choice: First =
		// =================
		} else if(strChoice.equalsIgnoreCase(StringDecoder.decode(""))) {
			rewind();
			getCurrent().open();
		// ================
		// = Choice: Last =
		// ================
		} else if(strChoice.equalsIgnoreCase(StringDecoder.decode(""))) {
			moveToLast();
			getCurrent().open();
		// =================
		// = Choice: Count =
		// =================
		} else if(strChoice.equalsIgnoreCase(StringDecoder.decode(""))) {
			System.out.println(
					StringDecoder.decode("") + getSize());
		// ===========================================
		// = Any other choice: reopen current entry =
		// ===========================================
		} else {
			getCurrent().open();
		}

		// ===========================================
		// = Keep looping on menu until quit is hit =
		// =========================================== 
		return true;
	}

	// ============================
	// = Method: prompt           =
	// ============================
	private static String prompt(String prompt, String defalt) {

		String strParameterPrompt = null;
		if(defalt.length() > 0) {
			strParameterPrompt = prompt
				+ StringDecoder.decode("") + defalt + StringDecoder.decode("");
			System.out.print(strParameterPrompt);

		} else {
			strParameterPrompt = prompt
				+ StringDecoder.decode("");
			System.out.print(strParameterPrompt);
		}

		String strArg = readInput().trim();
		if(strArg.length() == 0) {
			strArg = defalt;
		}

		return strArg;
	}

	/**
	 * <p>Prompts for the class name of a QueryConsole subclass and
	 * uses reflection to create an instance of it. Then it prompts for
	 * the class name of a database Driver and loads it, then for a JDBC
	 * url, a user name and a password. Once all of these pieces of
	 * information are obtained, calls getConnection to create a Connection,
	 * hands it to the console and starts the menu.
	 */
	public static void main(String args[]) {
		String strDriverClassName;

		strDriverClassName = 
			prompt(StringDecoder.decode(""), 
			       StringDecoder.decode(""));

		QueryConsole console;

		try {
			console = (QueryConsole) Class.forName(strDriverClassName)
				.newInstance();

			Class.forName(
					prompt(StringDecoder.decode(""), 
					       StringDecoder.decode("")));

			Connection connection = 
				DriverManager.getConnection(
						prompt(StringDecoder.decode(""),
						       StringDecoder.decode("")),
						prompt(StringDecoder.decode(""), 
							   StringDecoder.decode("")),
						prompt(StringDecoder.decode(""), 
							   ""));

			console.setConnection(connection);
			console.runMenu();
		} catch(ClassNotFoundException e) {
			System.err.println(e.getMessage());
		} catch(IllegalAccessException e) {
			System.err.println(e.getMessage());
		} catch(InstantiationException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		} catch(SQLException e) {
			System.err.println(StringDecoder.decode("") + e.getMessage());
		}
	}

	// ===============================
	// = Method: setConnection(...)  =
	// ===============================
	/**
	 * Provide a database connection to this QueryConsole, used
	 * by the main method after the connection is acquired.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	// ================================================
	// = Public Method: getSize()                     =
	// = Returns the number of objects in results     =
	// ================================================
	public int getSize() throws Exception {
		if(results == null) {
			throw new Exception(StringDecoder.decode(""));
		}

		return results.size();
	}

	// ========================================
	// = Public Method: rewind()              =
	// = Moves the pointer to the first entry =
	// ========================================
	public void rewind() throws Exception {
		if(results == null) {
			throw new Exception(StringDecoder.decode(""));
		}

		position = 0;
	}

	// =========================================================
	// = Public Method: moveToLast()                           =
	// = moves the pointer to the last object in the list      =
	// =========================================================
	public void moveToLast() throws Exception {
		if(results == null) {
			throw new Exception(StringDecoder.decode(""));
		}

		position = results.size() - 1;
	}

	
	// ===============================
	// = Public Method: fetchAll()   =
	// ===============================
	/**
	 * Ask the subclass to fetch all records.
	 * @return 		The number of records that we got
	 */
	public abstract int fetchAll() throws Exception;
	
	// ==============================
	// = Public Method: moveNext()  =
	// ==============================
	public boolean moveNext() throws Exception {
		if(results == null) {
			throw new Exception(StringDecoder.decode(""));
		}

		if(position < results.size() - 1) {
			position++;
			return true;
		}

		return false;
	}


	// =======================================================
	// = Public Method: moveTo(...)                          =
	// = receives a parameter and moves the position to this =
	// = record if possible                                  =
	// =======================================================
	public boolean moveTo(int rec) {
		if(rec <= results.size()) {
			position = rec - 1;
			return true;
		}

		return false;
	}


	// ==================================
	// = Public Method: movePrevious()  =
	// ================================== 
	public boolean movePrevious() throws Exception {
		if(results == null) {
			throw new Exception(StringDecoder.decode(""));
		}

		if(position > 0) {
			position--;
			return true;
		}

		return false;
	}

	// ================================
	// = Public Method: getCurrent()  =
	// ================================ 
	public com.velronia.db.query.AbstractQuery getCurrent()
		throws SQLException, Exception {
		if(results == null) {
			throw new Exception(StringDecoder.decode(""));
		}

		return (com.velronia.db.query.AbstractQuery) results.elementAt(position);
	}
}
