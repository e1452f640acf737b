/*
 * Carries a type and a code alongside the message, plus optional detail, index and data values
 * that callers set after construction. formatMessage picks a text template by code and fills it
 * with the message, with the detail and index, or with the data, so those setters must run before
 * it for the codes that use them. Constructors that take no type or code leave both at NONE, which
 * formatMessage treats like any code it has no case for.
 */
package com.velronia.mail.test;

import com.velronia.commons.exception.VelroniaException;

import unnamed.StringDecoder;

/**
 * Exception with a type and a code; formatMessage builds the text for the code.
 */
public class MailProcessingException extends VelroniaException {

	/**
	 * Type values; NONE, which is zero, is also the default code and has no case in formatMessage.
	 */
	public static final int TYPE_ONE = 1 ;
	public static final int TYPE_TWO = 2 ;
	public static final int NONE = 0 ;
	
	/**
	 * type and code are set only by the constructors, and detail, index and data only by their
	 * setters, with index starting at 0 and the strings at null.
	 */
	private int type, code ;
	private String detail ;
	private int index ;
	private String data  ;
	
	/**
	 * Codes selected in formatMessage; RESERVED_A and RESERVED_B have no case and get the default
	 * text.
	 */
	public static final int PREFIXED_MESSAGE = 1001 ;
	public static final int UNSUPPORTED      = 1002 ;
	public static final int SUFFIXED_MESSAGE = 1003 ;
	public static final int DOUBLE_INDEX     = 1004 ;
	public static final int INDEXED_FIELD    = 1005 ;
	public static final int INDEXED_FIELD_ALT= 1006 ;
	public static final int DATA_VALUE       = 1007 ;
	public static final int WRAPPED_MESSAGE  = 1008 ;
	public static final int DATA_SUFFIXED    = 1009 ;
	public static final int DATA_ONLY        = 1010 ;
	public static final int NESTED_VALUE     = 1011 ;
	public static final int RAW_VALUE        = 1012 ;
	public static final int RESERVED_A       = 1013 ;
	public static final int RESERVED_B       = 1014 ;
	
	
	public MailProcessingException ( String message ) {
		super ( message ) ;
		type = NONE ;
		code = NONE ;
	}
	
	public int getType ( ) {
		return type ;
	}
	
	public int getCode ( ) {
		return code ;
	}
	
	public String getData ( ) {
		return data ;
	}

  public String getDetail ( ) {
    return detail ;
  }
	
	public void setData ( String data ) {
		this.data = data ;
	} 
  
  public void setDetail ( String detail ) {
    this.detail = detail ;
  } 
  
  public void setIndex ( int index ) {
    this.index = index ;
  } 
  
  public int getIndex ( ) {
    return index ;
  } 
	

	public MailProcessingException ( String message, Throwable base ) {
		super ( message, base ) ;
		type = NONE ;
		code = NONE ;
	}	
	
	public MailProcessingException ( int type, String message ) {
		super ( message ) ;
		this.type = type ;
		this.code = NONE ;
	}
	
	public MailProcessingException ( int type, int code, String message ) {
		super ( message ) ;
		this.type = type ;
		this.code = code ;
	}
	

	
	public MailProcessingException ( int type, int code, String message, Throwable base ) {
		super ( message, base ) ;
		this.type = type ;
		this.code = code ;
	}
	
 
	
	/**
	 * Each case builds its text from decoded fixed pieces and one or two fields.
	 * StringBuilder.append writes "null" for an unset detail or data, so a DATA_VALUE exception
	 * without setData gives the fixed prefix followed by null.
	 */
	public String formatMessage ( ) {
	  
		StringBuilder b ;
		
		switch ( this.code ) {
			case UNSUPPORTED:{
				return StringDecoder.decode ( "" ) ;
			}
			case PREFIXED_MESSAGE:{
				b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( getMessage ( ) ) ;
				return b.toString ( ) ;
			}
			case SUFFIXED_MESSAGE:{
				b = new StringBuilder ( ).append ( getMessage ( ) ).append ( StringDecoder.decode ( "" ) ) ;
				return b.toString ( ) ;
			}
			case WRAPPED_MESSAGE:{
				b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( getMessage ( ) ) ;
				return b.toString ( ) ;
			}
			case DOUBLE_INDEX:{
        // The same index is appended at both places: with a detail set and index 4, the text is a
        // prefix, the detail, a fixed piece, 4, another fixed piece, 4 and a closing piece.
        b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( detail ).append ( StringDecoder.decode ( "" ) )
          .append ( index ).append ( StringDecoder.decode ( "" ) ).append ( index ).append ( StringDecoder.decode ( "" ) ) ;
        return b.toString ( ) ;
			}
      case INDEXED_FIELD_ALT:{
        b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( detail  ).append ( StringDecoder.decode ( "" ) )
          .append ( index ).append ( StringDecoder.decode ( "" ) ) ;
        return b.toString ( ) ;
      }
      case INDEXED_FIELD:{
        b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( detail  ).append ( StringDecoder.decode ( "" ) )
          .append ( index ).append ( StringDecoder.decode ( "" ) ) ;
        return b.toString ( ) ;
      }
			case DATA_VALUE:{
				b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( data ) ;
				return b.toString ( ) ;
			}
			case DATA_ONLY:{
				b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( data ) ;
				return b.toString ( ) ;
			}
			case DATA_SUFFIXED:{
				b = new StringBuilder ( ).append ( StringDecoder.decode ( "" ) ).append ( data ).append ( StringDecoder.decode ( "" ) ) ;
				return b.toString ( ) ;
			}
			case NESTED_VALUE:{
				// Builds the same shape as DATA_SUFFIXED, with getData returning the data field.
				b = new StringBuilder ( StringDecoder.decode ( "" ) ).append ( getData ( ) ).append ( StringDecoder.decode ( "" )  ) ;
				return b.toString ( ) ;
			}
      case RAW_VALUE:{
        // Returns data as it is, so the result is null when setData was never called.
        return data ;
      }
			default : {
			}
		}
		// Reached for NONE, RESERVED_A, RESERVED_B and any other code without a case.
		return StringDecoder.decode ( "" ) ;
	}

}
