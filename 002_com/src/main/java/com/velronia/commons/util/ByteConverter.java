package com.velronia.commons.util;

/**
 * This class provides helper methods to convert one basic data type to another
 *  
 */
public class ByteConverter {

	/**
	 * Converts byte[] to a float.
	 * 
	 * @param b The byte to convert
	 * @return  The float value. If b is null or b.length != 4, returns 0
	 */
	public static float bytesToFloat(byte [] b) {
		if(b == null || b.length != 4)
			return 0;
		
		return Float.intBitsToFloat(bytesToInt(b));
	}

	public static byte[] toBytes(float value) {
		return toBytes(Float.floatToRawIntBits(value));
	}
	
	public static byte[] toBytes(float [] value) {
		if(value == null)
			return null;
		
		byte [] ret = new byte[4 * value.length];
		
		for(int i = 0; i < value.length; i++) {
			System.arraycopy(toBytes(value[i]), 0, ret, i * 4, 4);
		}
		
		return ret;
	}
	
	public static float [] bytesToFloatArray(byte [] b) {
		if(b == null || b.length % 4 != 0)
			return null;
		
		float [] value = new float[b.length / 4];
		
		for(int i = 0; i < value.length; i++) {
			value[i] = bytesToFloat(new byte [] { b[ 4 *i], b[ 4 *i + 1], b[ 4 *i + 2], b[ 4 *i + 3]});
		}
		
		return value;
	}
	
	
	
	/**
	 * Converts a double into byte array representation
	 */
	public static byte [] toBytes(double value) {
		return toBytes(Double.doubleToRawLongBits(value));
	}
	
	public static byte [] toBytes(double [] value) {
		if(value == null)
			return null;
		
		byte [] ret = new byte[8 * value.length];
		
		for(int i = 0; i < value.length; i++) {
			System.arraycopy(toBytes(value[i]), 0, ret, i * 8, 8);
		}
		
		return ret;
	}
	
	
	public static double [] bytesToDoubleArray(byte [] value) {
		if(value == null)
			return null;
		else if (value.length % 8 != 0)
			return null;
		
		double [] ret = new double[ value.length / 8];
		
		for(int i = 0; i < ret.length; i++) {
			int startIndex = i * 8;
			byte [] b = new byte[] { 
					value[startIndex + 0],
					value[startIndex + 1],
					value[startIndex + 2],
					value[startIndex + 3],
					value[startIndex + 4],
					value[startIndex + 5],
					value[startIndex + 6],
					value[startIndex + 7]
			};
			ret[i] = bytesToDouble(b);
		}
		
		return ret;
	}
	
	
	/**
	 * Converts byte[] to a double.
	 * 
	 * @param b The byte to convert
	 * @return  The double value. If b is null or b.length != 8, returns 0.
	 */
	public static double bytesToDouble(byte [] b) {
		if(b == null || b.length != 8)
			return 0;
		
		return Double.longBitsToDouble(bytesToLong(b));
	}

	
	/**
	 * Converts an int value to its byte[] representation
	 * @param number the input integer 
	 * @return the bytes for the given integer
	 */
	public static byte [] toBytes(int number) {
		byte [] b = new byte[4];
		b[0] = (byte) ((number >> 24) & 0xFF);
		b[1] = (byte) ((number >> 16) & 0xFF);
		b[2] = (byte) ((number >>  8) & 0xFF);
		b[3] = (byte) ((number >>  0) & 0xFF); // Simple assignment works just fine too
		
		return b;
	}
	
	/**
	 * Converts an int array to its byte[] representation
	 * @param value the integers to convert 
	 * @return the bytes for the given integers
	 */
	public static byte [] toBytes(int [] value) {
		if(value == null)
			return null;
		
		byte [] ret = new byte[4 * value.length];
		
		for(int i = 0; i < value.length; i++) {
			System.arraycopy(toBytes(value[i]), 0, ret, i * 4, 4);
		}
		
		return ret;
	}
	
	public static int [] bytesToIntArray(byte[] value) {
		if(value == null)
			return null;
		else if(value.length % 4 != 0)
			return null;
		
		int [] ret = new int[ value.length / 4];
		
		for(int i = 0; i < ret.length; i++) {
			int startIndex = i * 4;
			byte [] b = new byte[] { 
					value[startIndex + 0],
					value[startIndex + 1],
					value[startIndex + 2],
					value[startIndex + 3]
			};
			ret[i] = bytesToInt(b);
		}
		
		return ret;
	}

	/**
	 * Converts byte[] to a long
	 * @param b the bytes for which long value to be returned 
	 * @return long value
	 */
	public static long bytesToLong(byte [] b) {
		if(b == null || b.length != 8)
			return 0;
		
		return (0xFFL & b[0]) << 56
	      | (0xFFL & b[1]) << 48
	      | (0xFFL & b[2]) << 40
	      | (0xFFL & b[3]) << 32
	      | (0xFFL & b[4]) << 24
	      | (0xFFL & b[5]) << 16
	      | (0xFFL & b[6]) << 8
	      | (0xFFL & b[7]) << 0;
	}
	
	public static byte [] intToBytes(int value) {
		return toBytes(value);
	}

	public static byte [] longToBytes(long value) {
		return toBytes(value);
	}

	public static byte [] toBytes(long value) {
		return new byte [] { 
				(byte) (value >>> 56), (byte) (value >>> 48), (byte) (value >>> 40), (byte) (value >>> 32) ,(byte) (value >>> 24) , (byte) (value >>> 16), (byte) (value >>> 8), (byte) (value)};
	}
	

	public static byte [] toBytes(long [] value) {
		if(value == null)
			return null;
		
		byte [] ret = new byte[8 * value.length];
		
		for(int i = 0; i < value.length; i++) {
			System.arraycopy(toBytes(value[i]), 0, ret, i * 8, 8);
		}
		
		return ret;
	}
	
	public static long [] bytesToLongArray(byte [] value) {
		if(value == null)
			return null;
		else if(value.length % 8 != 0)
			return null;
		
		long [] ret = new long[ value.length / 8];
		
		for(int i = 0; i < ret.length; i++) {
			int startIndex = i * 8;
			byte [] b = new byte[] { 
					value[startIndex + 0],
					value[startIndex + 1],
					value[startIndex + 2],
					value[startIndex + 3],
					value[startIndex + 4],
					value[startIndex + 5],
					value[startIndex + 6],
					value[startIndex + 7]
			};
			ret[i] = bytesToLong(b);
		}
		
		return ret;
	}
	
	
	/**
	 * Converts byte[] to an integer
	 * @param b the bytes for which integer value to be returned 
	 * @return integer value
	 */
	public static int bytesToInt(byte [] b) {
		if(b == null || b.length != 4)
			return 0;
		
		return  (0xFF & b[0]) << 24 |
				(0xFF & b[1]) << 16 |
				(0xFF & b[2]) << 8  |
				(0xFF & b[3]) << 0;
	}

	/**
	 * Converts the given boolean to an array of one byte
	 * @param b the boolean value to be converted
	 * @return <code>byte []</code>
	 */
	public static byte [] toBytes(boolean b) {
		return new byte[] { b ? (byte) 1 : (byte) 0};
		
	}


	/**
	 * Converts the given byte array to a boolean value. Only the first byte will be used 
	 * 
	 * @param b The given array to convert
	 * @return the boolean value that corresponds to this given byte array. If b is <code>null</code> or empty, <code>false</code> is returned 
	 */
	public static boolean bytesToBoolean(byte [] b) {
		if(b == null || b.length == 0)
			return false;
		
		return b[0] == 0 ? false : true;
	}
	
	
	public static byte [] toBytes(boolean [] value) {
		if(value == null)
			return null;
		
		byte [] numOfElements = toBytes(value.length);
		
		byte [] b = new byte[ numOfElements.length + (value.length / 8) + (value.length % 8 == 0 ? 0 : 1)];
		
		System.arraycopy(numOfElements, 0, b, 0, numOfElements.length);
		
		int byteIndex = numOfElements.length;
		int bitPackage = 7;
		
		for(int i = 0; i < value.length; i++) {
			
			b[byteIndex] |= value[i] ? (1 << bitPackage) : (0 << bitPackage) ;
			
			bitPackage--;
			
			if(bitPackage < 0) {
				bitPackage = 7;
				byteIndex++;
			}
		}
		
		return b;
	}
	
	
	public static boolean [] bytesToBooleanArray(byte [] value) {
		if(value == null || value.length < 4) 
			return null;
		
		int numOfElements = bytesToInt(new byte [] { value[0], value[1], value[2], value[3]});
		
		if(numOfElements < 0 || ((long) numOfElements + 7) / 8 > value.length - 4)
			return null;
		
		boolean [] ret = new boolean[ numOfElements];
		
		int byteIndex = 4, bitPackage = 7;
		
		for(int i = 0; i < ret.length; i++) {
			
			byte b = value[byteIndex];
			int  v = (b >> bitPackage) & 0x01;
			
			bitPackage--;
			ret[i] = v == 1;
			
			if(bitPackage < 0) {
				bitPackage = 7;
				byteIndex++;
			}
		}
		
		
		return ret;
		
	}
	
	public static byte [] toBytes(byte b) {
		return new byte[] { b };
	}
	
	public static byte [] toBytes(byte [] b) {
		return b;
	}
	
	public static byte bytesToByte(byte [] b) {
		return b == null || b.length == 0 ? 0 : b[0];
	}
	
	/**
	 * Returns the given byte array as is 
	 * @param b the byte array
	 * @return	the same byte array. If b is null, null is returned. 
	 */
	public static byte [] copyBytes(byte [] b) {
		return b != null ? b : null;
	}
	
	/**
	 * Converts the given char into two bytes, MSB first
	 * 
	 * @param value the value to convert
	 * @return an array of byte for the given value
	 */
	public static byte [] toBytes(char  value) {
		return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) ((value >> 0) & 0xFF) }; 
	}
	
	/**
	 * Converts the given chars into bytes, two bytes each, MSB first
	 * 
	 * @param value the value to convert
	 * @return an array of byte for the given value
	 */
	public static byte [] toBytes(char [] value) {
		if(value == null)
			return null;
		
		byte [] ret = new byte[2 * value.length];
		
		for(int i = 0; i < value.length; i++) {
			System.arraycopy(toBytes(value[i]), 0, ret, i * 2, 2);
		}
		
		return ret;
	}
	
	
	/**
	 * Converts bytes to a char array
	 * 
	 * @param value the value to convert, two bytes per char
	 * @return the chars, null is returned if the given bytes are null or of odd length 
	 */
	public static char [] bytesToCharArray(byte [] value) {
		if(value == null)
			return null;
		else if(value.length % 2 != 0)
			return null;
		
		char [] ret = new char[value.length / 2];
		
		for(int i = 0; i < ret.length; i++) {
			byte [] b = new byte [] { value[ 2 * i + 0], value[ 2 * i + 1]};
			ret[i] = bytesToChar(b);
		}
		
		return ret;
	}
	
	
	/**
	 * Converts bytes to a char
	 * 
	 * @param value the value to convert, should be of 2 elements
	 * @return a char, 0 is returned if the given bytes are null or not of length 2 
	 */
	public static char bytesToChar(byte [] value) {
		if(value == null || value.length != 2)
			return 0;
		
		return  (char) ((0xFF & value[0]) << 8 |
						(0xFF & value[1]) << 0);
	}
	
	
	public static byte [] toBytes(String value) {
		return value == null ? null : value.getBytes();
	}
	
	public static String bytesToString(byte [] value) {
		return value == null ? null : new String(value);
	}
	
	public static byte [] toBytes(String [] s) {
		if(s == null)
			return null;
		
		int index = 0;
		byte [] numOfElements = toBytes(s.length);
		index += numOfElements.length; // 4 bytes of what's coming next
		
		
		int [] elementLengths  = new int[s.length];
		index += elementLengths.length * 4; // 4 bytes each
		
		
		byte [][] b = new byte [s.length][];
		for(int i = 0; i < s.length; i++) {
			if(s[i] != null) {
				b[i] = toBytes(s[i]);
				elementLengths[i] = b[i].length;
				index += b[i].length;
			} else {
				elementLengths[i] = 0;
				b[i] = new byte[0];
			}
		}
		
		// At this point, we should know how much byte this field will need
		byte [] ret = new byte[index];
		index = 0;
		
		// Step 1: Write the number of elements
		System.arraycopy(numOfElements, 0, ret, 0, 4); 
		index += 4;
		
		// Step 2: Write the lengths of all the elements
		byte[] temp = toBytes(elementLengths);
		System.arraycopy(temp, 0, ret, index, temp.length); 
		index += temp.length;
		
		// Step 3: Write the elements themselves
		for(byte [] temp3 : b) {
			System.arraycopy(temp3, 0, ret, index, temp3.length);
			index += temp3.length;
		}		
		return ret;
	}
	
	/**
	 * Converts a byte array into a String array
	 * 
	 * @param b Input byte
	 * @return  A String array. If the input byte[] is null or is less than 4 bytes, a null value is returned. 
	 */
	public static String [] bytesToStringArray(byte [] b) {
		if(b == null || b.length < 4)
			return null;
		
		int index = 0;
		
		byte [] temp = new byte[4];
		System.arraycopy(b, index, temp, 0, 4);
		index += 4;
		int numOfElements = bytesToInt(temp);
		
		// The we should have enough bytes to have all the data that's supposed to be in
		// If this is not the case, we don't have any more info to do anything about it
		if(numOfElements < 0 || b.length - 4 < (long) numOfElements * 4) {
			return null;
		}
		
		temp = new byte[numOfElements * 4];
		System.arraycopy(b, index, temp, 0, temp.length);
		index += temp.length;
		int [] elementLengths = bytesToIntArray(temp);
		
		if(elementLengths == null)
			return null;
		
		// At this point, we should have all the lengths of the Strings
		String [] ret = new String[numOfElements];
		
		// Now we can read all the elements from the given byte [] based on the information
		// in the elementLengths
		for(int k = 0; k < ret.length; k++) {
			if(elementLengths[k] > 0) {
				if(b.length - index < elementLengths[k])
					return null;
				
				temp = new byte[elementLengths[k]];
				System.arraycopy(b, index, temp, 0, elementLengths[k]);
				index += elementLengths[k];
				ret[k] = bytesToString(temp);
			}
		}
		return ret;
	}
	
	
	/**
	 * Converts shorts to array of bytes.
	 * 
	 * @param values The input short[]
	 * @return 	If the short [] is null, null is returned. Otherwise, the input values are written into a byte[]
	 * 			Note: Resolver should know how many shorts are needed
	 */
	public static byte [] toBytes(short [] values) {
		if(values == null)
			return null;
		
		byte [] ret = new byte[2 * values.length];
		
		for(int i = 0; i < values.length; i++) {
			System.arraycopy(toBytes(values[i]), 0, ret, i * 2, 2);
		}
		
		return ret;
	}
	
	/**
	 * Converts bytes [] to short []
	 * 
	 * @param value the value to convert, two bytes per short
	 * @return the shorts, null is returned if the given bytes are null or of odd length 
	 */
	public static short [] bytesToShortArray(byte [] value) {
		if(value == null)
			return null;
		else if(value.length % 2 != 0)
			return null;
		
		short [] ret = new short[value.length / 2];
		
		for(int i = 0; i < ret.length; i++) {
			byte [] b = new byte [] { value[ 2 * i + 0], value[ 2 * i + 1]};
			ret[i] = bytesToShort(b);
		}
		
		return ret;
	}
	
	
	/**
	 * Converts a short into array of two bytes
	 * 
	 * @param number the value to be converted
	 * @return byte[2] with the most significant byte first.
	 */
	public static byte [] toBytes(short number) {
		byte [] b = new byte[2];
		b[0] = (byte) ((number >> 8) & 0xFF);
		b[1] = (byte) ((number >> 0) & 0xFF); // Simple assignment works just fine too
		
		return b;
	}
	
	
	/**
	 * Converts the given bytes to a short value
	 * @param value the value to convert, should be of 2 elements
	 * @return a short, 0 is returned if the given bytes are null or not of length 2 
	 */
	public static short bytesToShort(byte [] value) {
		if(value == null || value.length != 2)
			return 0;
		else 
			return shortFromBytes(value[0], value[1]);
	}
	
	
	/**
	 * Converts two bytes to a short, the first byte is the most significant 
	 */
	public static short shortFromBytes(byte a, byte b) {
		return (short) ((0xFF & a) << 8 |
						(0xFF & b) << 0);
	}
}
