package com.velronia.util;

import java.util.Hashtable;

import unnamed.StringDecoder;

/** Rotates through the tokens of a delimited list, remembering for each key
 * which token was handed out last.
 */
public class TokenRotator 
{
	private Hashtable<String, Integer> counters = new Hashtable<String, Integer>(11);
	private static TokenRotator instance = null;
	
	public static  TokenRotator getInstance()
	{		
		if (instance == null)
		{
			instance = new TokenRotator();
		}
		return instance;
	}
	
	private TokenRotator(){ }
	
	/** This method returnes an active token for the caller
	 * @param key key that identifies the token producer for the caller. It's the caller's responsibility to use the 
	 * same rotator key for a generat, caller consuming logical.
	 * @param tokens a list of tokens separated by a delimiter
	 * @param delimiter a delimiter separating the tokens provided in the parameter tokens
	 */
	public String nextToken(String key, String tokens, String delimiter)
	{
		if (tokens == null || delimiter == null)
		{
			return "";
		}
		
		String[] tokenArray = tokens.split(delimiter);
		
		if (tokenArray == null || tokenArray.length == 0)
		{
			return "";
		}
		if (tokenArray.length == 1)
		{
			return tokenArray[0];
		}
		Integer intTokens = counters.get(key);
		int tokenNumber = 0;
		
		// Length greater than 1, time to rotate
		if (intTokens == null)
		{
			tokenNumber = 0;
		}
		else
		{
			tokenNumber = intTokens.intValue() + 1;
		}			
		
		if (tokenNumber >= tokenArray.length)
		{
			tokenNumber = 0;
		}
		String currentToken = tokenArray[tokenNumber];
		counters.put(key, new Integer(tokenNumber));
		return currentToken;
	}	
	
	/** This method returnes an active token for the caller
	 * @param key key that identifies the token producer for the caller. It's the caller's responsibility to use the 
	 * same rotator key for a generat, caller consuming logical.
	 * @param tokens a list of tokens separated by the default delimiter
	 */
	public String nextToken(String key, String tokens)
	{
		return nextToken(key, tokens, StringDecoder.decode(""));
	}
	
	public static void main(String[] args) 
	{
		String tokens = StringDecoder.decode("");

		for(int i=0; i<6; i++)
		{
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + TokenRotator.getInstance().nextToken(StringDecoder.decode(""), tokens).trim());
		}

		String tokens2 = StringDecoder.decode("");

		for(int i=0; i<20; i++)
		{
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + TokenRotator.getInstance().nextToken(StringDecoder.decode(""), tokens2).trim());
		}

		String tokens3 = StringDecoder.decode("");

		for(int i=0; i<5; i++)
		{
			System.out.println(StringDecoder.decode("") + i + StringDecoder.decode("") + TokenRotator.getInstance().nextToken(StringDecoder.decode(""), tokens3).trim());
		}		
	}
}
