package com.velronia.sradef.backup;

/**
 * Holds the Checker used in the current JVM. A hosting application can
 * replace the default one.
 * 
 */
public class VerifierRegistry {
	
	private static VerifierRegistry instance = null;
	private Checker checker = new SchemaVerifier();
	
	/**
	 * @return the singleton instance
	 */
	public static VerifierRegistry getInstance() {
		if (instance == null) instance = new VerifierRegistry();
		return instance;
	}
	
	/**
	 * Private so that it has to be accessed through the <i>getInstance()</i> method
	 * of the same class
	 */
	private VerifierRegistry() {
		
	}
	
	public Checker getChecker() {
		return checker;
	}

	/**
	 * Sets the checker to be used in the current JVM.
	 * 
	 * @param checker a new checker 
	 */
	public void setChecker(Checker checker) {
		this.checker = checker;
	}
	

}
