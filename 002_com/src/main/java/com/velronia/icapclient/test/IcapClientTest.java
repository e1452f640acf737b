package com.velronia.icapclient.test;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TcpClient;
import com.velronia.commons.util.TempFileManager;
import com.velronia.icapclient.IcapClient;
import com.velronia.icapclient.IcapClientFactory;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;
import com.velronia.icapclient.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Tests the ICAP Client. 
 * <p>
 * This class makes use of JUnit instead of just being a runnable Java class. Therefore, to use it, 
 * you'll need JUnit in your project's build path 
 */
public class IcapClientTest {
		
	/**
	 * Test used to test the filtering of a test file by the ICAP server
	 */
	@Test
	public void testContentFiltering() {
		File file;
		boolean restriction;

		file = new File(StringDecoder.decode(""), StringDecoder.decode(""));		
		restriction = isContentBlocked( file);
		Assert.assertFalse(restriction);
		
		// A temporary file holding a generated identifier is expected to be blocked
		file = TempFileManager.getInstance().newTempFileDefault();
		FileUtil2.writeText(file, TcpClient.buildIdentifier());
		restriction = isContentBlocked( file);
		Assert.assertTrue(restriction);
		file.delete();
		
	}
	
    /**
     * Checks the digests computed for two files
     */
	@Test
	public void testFileRetrieval() {
		File source = new File(StringDecoder.decode(""), StringDecoder.decode(""));		
		
		try {
			String digest = IoUtils.getInstance().computeDigest(StringDecoder.decode(""), source);
			Assert.assertEquals(StringDecoder.decode(""), digest);
			
			File destination = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			digest = IoUtils.getInstance().computeDigest(StringDecoder.decode(""), destination);
			Assert.assertEquals(StringDecoder.decode(""), digest);
			
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}		
	}
	
	/**
	 * Checks whether the ICAP server blocks the given file
	 * 
	 * @param file file to test for restriction
	 * @return true if the file was blocked
	 */
	public boolean isContentBlocked( File file){
		String icapHost = StringDecoder.decode("");
		int port = 1344;
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		String serviceName = StringDecoder.decode("");
		
		if( 0 != 0)
		{
			serviceName = StringDecoder.decode("");
			icapHost = StringDecoder.decode("");
			port = 1344;
		}
		
		if( !file.exists()) Assert.fail( StringDecoder.decode(""));
		
		IcapClient client = IcapClientFactory.getInstance().getClient(icapHost, port, serviceName);
		
		FileInputStream fis;
		try {		
			fis = new FileInputStream( file);			
			ICAPResource resource = new ICAPResource(file.getName(), fis, file.length());
			
			/* Now, check the file with the ICAP Server to see if it is blocked */
			client.getHeaders(ICAPMode.REQMOD, resource);
			
			/* If nothing is/was thrown, then the resource is not blocked  */
			return false;
			
		} catch( IOException ioe){			
			Assert.fail( ioe.getMessage());			
		} catch( ContentBlockedException cbe){						
			/* The resource was blocked; print the returned header values */
			ICAPHeaderInformation hi = cbe.getICAPHeaderInformation();
			List<String> headers = hi.getHeaderValues("");
			List<String> reasonList = hi.getHeaderValues("");
			if( reasonList != null){
				for( String reason : reasonList){
					System.out.println( StringDecoder.decode("") + reason);
				}
			}else{
				System.out.println( StringDecoder.decode(""));
			}
			
			if( headers != null){
				for( String header : headers){
					System.out.println( StringDecoder.decode("") + header);
				}
				return true;
			}else{
				System.out.println( StringDecoder.decode(""));
				return true;
			}
		}
		return false;

	}
	
	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
				    				    			
	}

}
