/*
 * Decodes a Base64-held sample text into a String and checks ScriptDetector.coverageRatio against
 * it, expecting positive counts for CJK, Ethiopian and Arabic and exactly zero for the debug
 * language. Two further single samples are then checked for CJK, first with strictMode off and
 * then on, printing each count.
 */
package com.velronia.util;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

@SuppressWarnings("deprecation")
public class EcCountTest extends TestCase
{
    public void testCounts()
    {
    	String ecData = StringDecoder.decode("");
    	
    	byte [] samples = Base64Files.decode(ecData.toCharArray());
    	
    	try 
    	{
			// An unsupported charset name throws UnsupportedEncodingException, which the catch
			// below turns into a test failure.
			String textSamples = new String(samples, "");
			
			ScriptDetector sd = new ScriptDetector();
			
			int count = 0;
			
			// For CJK...
			count = sd.coverageRatio(textSamples, ScriptDetector.Language.LANG_CJK);
			assertTrue( count > 0 );
			System.out.println( StringDecoder.decode("") + count + StringDecoder.decode("") );

			count = sd.coverageRatio(textSamples, ScriptDetector.Language.LANG_ETHIOPIAN);
			assertTrue( count > 0 );
			System.out.println( StringDecoder.decode("") + count + StringDecoder.decode("") );

			count = sd.coverageRatio(textSamples, ScriptDetector.Language.LANG_ARABIC);
			assertTrue( count > 0 );
			System.out.println( StringDecoder.decode("") + count + StringDecoder.decode("") );

			count = sd.coverageRatio(textSamples, ScriptDetector.Language.debug);
			// The debug language must match nothing in the sample, so only zero passes here.
			assertTrue( count == 0 );
			System.out.println( StringDecoder.decode("") + count + StringDecoder.decode("") );
			
			String firstSample = StringDecoder.decode("");
			// strictMode is a field kept on the detector between calls, so each case sets it
			// before calling coverageRatio.
			sd.strictMode = false;
			count = sd.coverageRatio(firstSample, ScriptDetector.Language.LANG_CJK);
			assertTrue( count > 0 );
			System.out.println( StringDecoder.decode("") + count + StringDecoder.decode("") );
			
			StringDecoder.decode("");
			String secondSample = StringDecoder.decode("");
			sd.strictMode = true;
			count = sd.coverageRatio(secondSample, ScriptDetector.Language.LANG_CJK);
			assertTrue( count > 0 );
			System.out.println( StringDecoder.decode("") + count + StringDecoder.decode("") );


		} 
    	catch (UnsupportedEncodingException e) 
		{
			fail(e.getMessage());
		}
    }
}
