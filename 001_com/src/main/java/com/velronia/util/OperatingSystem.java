package com.velronia.util;

/** 
 * Identifies the operating system from the system properties. Results are cached 
 * after the first lookup. 
 */
public class OperatingSystem
{
	public static final float VERSION_6_0 = 6.0f;
	public static final float VERSION_5_2 = 5.2f;
	public static final float VERSION_5_1 = 5.1f;
	public static final float VERSION_5_0 = 5.0f;
	public static final float VERSION_6_1 = 6.1f;
	public static final float VERSION_6_0_ALT = 6.0f;
	public static final float VERSION_6_2 = 6.2f;
	public static final float VERSION_6_2_ALT = 6.2f;
	private static final int WINDOWS_INDEX = 1;
	private static final int LINUX_INDEX = 2;
	private static final int OTHER_INDEX = 3;
	private static final int MAC_INDEX = 4;
	private static final int UNIX_INDEX = 0;
	private static int[] osFlagCache = {-1,-1,-1,-1, -1};

	/**
	 * Read a flag value from the system properties
	 * @return true/false
	 */
	public static boolean isEnvFlagSet(){
		return System.getProperty( unnamed.D.k( "" ), unnamed.D.k( "" ) ).equalsIgnoreCase( unnamed.D.k( "" ) );
	}

	/**
	 * Identifies whether this application is running on Windows operating system.
	 * 
	 * @return <i>true</i> for Windows, <i>false</i> otherwise 
	 */
	public static boolean isWindows()
	{
		if ( osFlagCache[ WINDOWS_INDEX ] == -1 ){
			String osname = System.getProperty( unnamed.D.k( "" ) ).toLowerCase();
			osFlagCache[ WINDOWS_INDEX ] = osname.indexOf( unnamed.D.k( "" ) ) >= 0 || osname.indexOf( unnamed.D.k( "" ) ) >= 0 ? 1 : 0;
		}
		if ( osFlagCache[ WINDOWS_INDEX ] == 1 ) return true;
		return false;
	}

	/**
	 * Reads a system property as a 'float'.
	 * 
	 * @return the parsed value, or 0 if it cannot be parsed
	 */
	public static float getFloatProperty(){
		
		final float DEFAULT = 0.0f;
		String s = System.getProperty( unnamed.D.k( "" ), unnamed.D.k( "" ) );
		try {
			return Float.parseFloat( s );
		}
		catch ( Throwable th ){
			return DEFAULT;
		}
	}
	
	public static String getSystemPropertyValue(){
		return System.getProperty( unnamed.D.k( "" ) );
	}
	
	/**
	 * Identifies whether this application is running on other platforms.
	 * @return <i>true</i> for Non-Unix, Non-Windows, Non-Linux and Non-Mac platforms; <i>false</i> otherwise
	 */
	public static boolean isOtherPlatform(){ 
		if ( osFlagCache[ OTHER_INDEX ] == -1 ){
			osFlagCache[ OTHER_INDEX ] = !isLinux() && !isUnix() && !isWindows() && !isMacOs() ? 1 : 0; 
		}
		if ( osFlagCache[ OTHER_INDEX ] == 1 ) return true;
		return false;
	}

	/**
	 * Identifies whether this application is running on a Unix platform.
	 * @return <i>true</i> for Unix platforms; <i>false</i> otherwise
	 */
	public static boolean isUnix(){ 
		if ( osFlagCache[ UNIX_INDEX ] == -1 ){
			String osname = System.getProperty( unnamed.D.k( "" ) ).toLowerCase();
			osFlagCache[ UNIX_INDEX ] = osname.indexOf( "" ) >= 0 ? 1 : 0;
		}
		if ( osFlagCache[ UNIX_INDEX ] == 1 ) return true;
		return false;
	}

	/**
	 * Identifies whether this application is running on Mac.
	 * @return <i>true</i> for Mac platforms; <i>false</i> otherwise
	 */
	public static boolean isMacOs(){ 
		if ( osFlagCache[ MAC_INDEX ] == -1 ){
			String osname = System.getProperty( unnamed.D.k( "" ) ).toLowerCase();
			osFlagCache[ MAC_INDEX ] = osname.indexOf( unnamed.D.k( "" ) ) >= 0 ? 1 : 0;
		}
		if ( osFlagCache[ MAC_INDEX ] == 1 ) return true;
		return false;
	}

	/**
	 * Identifies whether this application is running on Linux platform.
	 * 
	 * @return <i>true</i> for Linux platforms; <i>false</i> otherwise
	 */
	public static boolean isLinux(){ 
		if ( osFlagCache[ LINUX_INDEX ] == -1 ){
			String osname = System.getProperty( unnamed.D.k( "" ) ).toLowerCase();
			osFlagCache[ LINUX_INDEX ] = osname.indexOf( unnamed.D.k( "" ) ) >= 0 ? 1 : 0;
		}
		if ( osFlagCache[ LINUX_INDEX ] == 1 ) return true;
		return false;
	}
	
}
