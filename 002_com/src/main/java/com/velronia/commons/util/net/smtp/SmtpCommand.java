/*
 * Maps integer command IDs to SMTP command names. COMMAND_NAMES holds eighteen entries indexed 0
 * to 17, and each public constant is an index into it. SmtpClient looks names up by these same
 * indices, so reordering the array changes which command every constant and numbered send method
 * refers to.
 */
package com.velronia.commons.util.net.smtp;

import unnamed.StringDecoder;

/** This class enumerates the constants used to send SMTP commands
 */

public final class SmtpCommand {
    
    private SmtpCommand() {
        // Do not allow anybody create an instance of this class
    }
    /**
     * Command names, indexed by the constants below
     */
    static final String[] COMMAND_NAMES = {
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""),
        StringDecoder.decode(""), 
        StringDecoder.decode(""),
        StringDecoder.decode("")
    };

    /**
     * Several constants share an index, e.g. COMMAND_0_A, COMMAND_0_B and COMMAND_0_C are all 0
     * and name the same array entry.
     */
    public static final int COMMAND_0_A = 0;

    public static final int COMMAND_9_A = 9;

    public static final int COMMAND_4_A = 4;
    
    public static final int COMMAND_5_A = 5;
    
    public static final int COMMAND_8_A = 8;
    
    public static final int COMMAND_12 = 12;
    
    public static final int COMMAND_2_A = 2;
    
    public static final int COMMAND_14 = 14;
    
    public static final int COMMAND_8_B = 8;

    public static final int COMMAND_13_A = 13;
    
    public static final int COMMAND_4_B = 4;
    
    public static final int COMMAND_3_A = 3;
    
    public static final int COMMAND_7_A = 7;

    public static final int COMMAND_5_B = 5;
    
    public static final int COMMAND_3_B = 3;
    
    public static final int COMMAND_0_B = 0;
    
    public static final int COMMAND_0_C = 0;
    
	public static final int COMMAND_10 = 10;
    
    public static final int COMMAND_7_B = 7;
	
    public static final int COMMAND_6_A = 6;

    public static final int COMMAND_2_B = 2;
    
    public static final int COMMAND_1_B = 1;
  
    public static final int COMMAND_9_B = 9;
  
    public static final int COMMAND_6_B = 6;
       
    public static final int COMMAND_15 = 15;

    /**
     * COMMAND_16 and COMMAND_17 reach the last two entries; SmtpClient has no numbered send method
     * for either, so they go out only through sendCommand or sendCommandCodeWithArg.
     */
    public static final int COMMAND_17 = 17;

    public static final int COMMAND_11 = 11;
    
    public static final int COMMAND_16 = 16;
    
    public static final int COMMAND_1_A = 1;
    
    public static final int COMMAND_13_B = 13;
    
    
    /** Returns the string name of a command, given it numeric ID
     */
    public static final String getCommandName(int ID) {
        // An ID outside 0 to 17 throws ArrayIndexOutOfBoundsException, since no range check is
        // made.
        return COMMAND_NAMES[ID];
    }
    
}
