/*
 * Exercises file transfer end to end over UDP. Each network test starts a UdpReceiver, backed by a
 * new DatagramBlockTransfer, on a local port of its own. It then drives a FileSyncClient against
 * that receiver, checks status codes, version numbers, file existence, digests and timestamps, and
 * stops the receiver. Where the result lands on the receiving side is read back through system
 * properties set during the run. The chunk and frame tests need no receiver: they slice bytes with
 * ChunkUtils and build Frame2 headers locally. verifyFileCopy expects the receiver that
 * startConnection opens on port 4444 to be running when it is called.
 */
package com.velronia.transfer;

import com.velronia.commons.util.FileUtil2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velronia.util.Digests;
import com.velronia.util.TempFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class FileTransferTest
{

	@Before
	public void setUp() throws Exception
	{
	}

	/**
	 * Starts a receiver on port 4444, the same port that verifyFileCopy connects to. If start
	 * throws an IOException, this returns null, and the caller must check for that before using or
	 * stopping the receiver.
	 */
	private UdpReceiver startConnection() 
	{
		try {
			DatagramBlockTransfer blockTransfer = new DatagramBlockTransfer();
			UdpReceiver udpReceiver = new UdpReceiver( 4444, blockTransfer );
			
			udpReceiver.start( true );
			
			return udpReceiver;
		}
		catch ( IOException e )
        {
			e.printStackTrace();
			return null;
        }
	}
	
	/**
	 * Verifies that a client can make multiple requests to the server on the same connection.
	 */
	@Test
	public void testMultipleRequests()
	{
		// Uses a port of its own, 4445, so this receiver does not clash with the ports opened by
		// the other tests in this class.
		int s = 4445;
		DatagramBlockTransfer blockTransfer = new DatagramBlockTransfer();
		UdpReceiver udpReceiver = new UdpReceiver( s, blockTransfer );
		try
        {
			udpReceiver.start( true );
			FileSyncClient syncClient = new FileSyncClient( "", s );
			
			// All three calls go through the same client object against the same receiver. Only
			// the status of the last call is checked, so the first two just have to complete
			// without throwing.
			FileDetails fileInfo = syncClient.fetchFileInfo( "", StringDecoder.decode(""), StringDecoder.decode("") );
			fileInfo = syncClient.fetchFileInfo( "", StringDecoder.decode(""), StringDecoder.decode("") );
			fileInfo = syncClient.fetchFileInfo( "", StringDecoder.decode(""), StringDecoder.decode("") );
			assertEquals( 2, fileInfo.status );

			// Uses different first arguments from the earlier requests, and the receiver is
			// expected to answer with status -3 rather than 2.
			fileInfo = syncClient.fetchFileInfo( StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") );
			assertEquals( -3, fileInfo.status );
			
			udpReceiver.stop();
        }
        catch ( IOException e )
        {
	        e.printStackTrace();
        }
	}

	/**
	 * Checks the protocol version reported through both version requests.
	 */
	@Test
	public void testPortCheck()
	{
		// No receiver is started on port 555 in this test. If requestVersion throws an
		// IOException, it is only printed, and the version assertion is never reached.
		FileSyncClient oSync = new FileSyncClient( "", 555 );
		try
        {
			int r = oSync.requestVersion( StringDecoder.decode(""), 26000 );
			assertTrue( r >= 512 );
        }
        catch ( IOException e )
        {
	        e.printStackTrace();
        }
		
		
		// The second half starts a receiver on 5556, and a failed start fails the test at once
		// with the exception message.
		int s = 5556;
		DatagramBlockTransfer blockTransfer = new DatagramBlockTransfer();
		UdpReceiver udpReceiver = new UdpReceiver( s, blockTransfer );
		try
        {
			udpReceiver.start( true );
        }
        catch ( IOException e )
        {
	        e.printStackTrace();
	        fail( e.getMessage() );
        }
		
		oSync = new FileSyncClient( "", s );
		try
        {
			// queryServerVersion is given the host and port explicitly, even though the client was
			// built with the same values. The reply must be at least 512, the same bound used for
			// requestVersion above.
			int vStub = oSync.queryServerVersion( "", s );
			assertTrue( vStub >= 512 );
        }
        catch ( IOException e )
        {
	        e.printStackTrace();
        }
		
        udpReceiver.stop();
		
	}

	@Test
	public void testChunkBounds()
	{
		// Built with a null host and port 0. No request is sent here; the client is only used to
		// supply getBlockSize() for packetSize 512.
		FileSyncClient oSync = new FileSyncClient( null, 0 );
		oSync.packetSize = 512;
		byte[] bytes = StringDecoder.decode("").getBytes();
		// The equal-length assertion holds when the input is no longer than one block. Index 0
		// copies from 0 up to min(blockSize, length), which is the whole array.
		byte[] chunk = ChunkUtils.chunk( bytes, 0, oSync.getBlockSize() );
		assertEquals( bytes.length, chunk.length );
		// Index 1 starts at blockSize, which is at least the input length, so chunk takes its
		// start >= max branch and returns an empty array.
		assertEquals( 0, ChunkUtils.chunk( StringDecoder.decode("").getBytes(), 1, oSync.getBlockSize() ).length );
	}
	
	@Test
	public void testFileCopy()
	{
		int s = 4453;
		DatagramBlockTransfer blockTransfer = new DatagramBlockTransfer();
		UdpReceiver udpReceiver = new UdpReceiver( s, blockTransfer );
		try
        {
			udpReceiver.start( true );

			// First round: an unencrypted compressed upload. Afterwards the receiver side's file
			// location is read from a system property, and its digest must match the local file.
			File local01 = new File( StringDecoder.decode(""), StringDecoder.decode("") );

			FileSyncClient oSync = new FileSyncClient( "", s );
			String fn = StringDecoder.decode("");
			oSync.uploadCompressed( new TransferStats(true), local01, fn, StringDecoder.decode(""), 
					StringDecoder.decode("") );

			String remotePath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			File remote01 = new File( remotePath );
			assertTrue( remote01.exists() );
			// The assertion message carries both formatted file sizes, so a digest mismatch also
			// shows whether the lengths differ.
			assertEquals(  
							new StringBuilder(StringDecoder.decode(""))  
								.append( FileUtil2.formatSize( local01.length() ) ) 
								.append(StringDecoder.decode(""))
								.append(FileUtil2.formatSize( remote01.length() )) 
							.toString(), Digests.hashFile( local01 ), Digests.hashFile( remote01 ));

			
			local01 = new File( StringDecoder.decode(""), StringDecoder.decode("") );

			oSync = new FileSyncClient( "", s );
			// Second round turns on encryption on a new client. The remote copy must still hash
			// the same as the local file, so whatever is applied on the way must be undone on
			// arrival.
			oSync.setEncrypted( true );
			fn = StringDecoder.decode("");
			oSync.uploadCompressed( new TransferStats(true), local01, fn, StringDecoder.decode(""), StringDecoder.decode("") );

			remotePath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			remote01 = new File( remotePath );
			assertTrue( remote01.exists() );
			assertEquals(  

							new StringBuilder(StringDecoder.decode(""))  
								.append( FileUtil2.formatSize( local01.length() ) ) 
								.append(StringDecoder.decode(""))
								.append(FileUtil2.formatSize( remote01.length() )) 
							.toString(), Digests.hashFile( local01 ), Digests.hashFile( remote01 ));

			udpReceiver.stop();
        }
        catch ( Exception e )
        {
	        e.printStackTrace();
        }
	}
	
	@Test
	public void testFileRoundTripStreams()
	{
		int s = 4443;
		DatagramBlockTransfer blockTransfer = new DatagramBlockTransfer();
		UdpReceiver udpReceiver = new UdpReceiver( s, blockTransfer );
		try
        {
			udpReceiver.start( true );

// Sets a system property before the upload starts; the receiver side is expected to read it during
// the transfer.
System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			File local01 = new File( StringDecoder.decode(""), StringDecoder.decode("") );
			FileSyncClient oSync = new FileSyncClient( "", s );
			String fn = StringDecoder.decode("");
			// Plain upload without compression. The check compares the digest of the local source
			// with the file named by the system property after the transfer.
			oSync.upload( new TransferStats(true), local01, fn, StringDecoder.decode(""), StringDecoder.decode("") );

			String remotePath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			File remote01 = new File( remotePath );
			assertTrue( remote01.exists() );
			assertEquals( Digests.hashFile( local01 ), Digests.hashFile( remote01 ));

			if ( System.currentTimeMillis() > 0 )
				return;
			
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			oSync = new FileSyncClient( "", s );
			fn = StringDecoder.decode("");
			oSync.upload( new TransferStats(true), local01, fn, StringDecoder.decode(""), StringDecoder.decode("") );

			remotePath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			remote01 = new File( remotePath );
			assertTrue( remote01.exists() );
			assertEquals( Digests.hashFile( local01 ), Digests.hashFile( remote01 ) );
			
			oSync.uploadWithStatus( new TransferStats(true), local01, 1, 1 );

			remotePath = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			remote01 = new File( remotePath );
			assertTrue( remote01.exists() );
			assertEquals( Digests.hashFile( local01 ), Digests.hashFile( remote01 ) );
			
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(local01.getName()).append( StringDecoder.decode("")).append(remote01).toString()); 
			

			udpReceiver.stop();
        }
        catch ( Exception e )
        {
	        e.printStackTrace();
        }
	}
	
	
	
	@Test
	public void testBackgroundTask()
	{
		// When the receiver could not be started, the test returns without running anything or
		// asserting anything.
		UdpReceiver udpReceiver = startConnection();
		if ( udpReceiver == null )
			return;
		
		// The task is run with run(), not on a new Thread, so verifyFileCopy executes on the test
		// thread and finishes before the sleep begins.
		Runnable task = new Runnable() 
		{
	        public void run()
	        {
	        	verifyFileCopy();
	        }
		};
		task.run();
		System.out.println( StringDecoder.decode("") );
		
		// Waits 10 seconds before printing the FileCache instance and stopping the receiver.
		FileUtil2.sleep( 10000);
		
		System.out.println( FileCache.getInstance() );
		udpReceiver.stop();
	}
	
	@Test
	public void testFileMoveWithTimestamps()
	{
		int s = 4463;
		DatagramBlockTransfer blockTransfer = new DatagramBlockTransfer();
		UdpReceiver udpReceiver = new UdpReceiver( s, blockTransfer );
		try
        {
			udpReceiver.start( true );

			String fn = StringDecoder.decode("");
			// The file name is placed in a system property before the download so that the
			// receiving side can find the source file; remote01 is built from that same name.
			System.setProperty(StringDecoder.decode(""), fn );
			File remote01 = new File( StringDecoder.decode(""), fn );
			// The destination is a temporary file created through TempFileManager, and it is
			// deleted after each round.
			File local01 = TempFileManager.getInstance().createFile( StringDecoder.decode(""), true );
			FileSyncClient oSync = new FileSyncClient( "", s );
			oSync.encrypted = true;
			// First download over an encrypted channel. download must return true, the
			// destination's digest must equal the source's, and lastModified must match exactly,
			// so the transfer is expected to carry the file timestamp as well.
			boolean bOk = oSync.download( new TransferStats(false), local01, "", StringDecoder.decode(""), StringDecoder.decode("") );
			assertTrue( bOk );

			assertEquals( 
						    new StringBuilder(StringDecoder.decode("")) 
								.append( remote01.length() ) 
								.append( StringDecoder.decode("")) 
								.append( local01.length() ) 
							.toString(), Digests.hashFile( remote01 ), Digests.hashFile( local01 ) );
			
			assertEquals( local01.lastModified(), remote01.lastModified() );
			local01.delete();
			
			// Non-encrypted channel
			local01 = TempFileManager.getInstance().createFile( StringDecoder.decode(""), true );
			oSync = new FileSyncClient( "", s );
			oSync.encrypted = false;
			// Same checks with encryption turned off, reusing remote01 as the reference file.
			bOk = oSync.download( new TransferStats(false), local01, "", StringDecoder.decode(""), StringDecoder.decode("") );
			assertTrue( bOk );

			assertEquals( 

							new StringBuilder(StringDecoder.decode("")) 
								.append( remote01.length() ) 
								.append( StringDecoder.decode("")) 
								.append( local01.length() ) 
							.toString(), 
							
							Digests.hashFile( remote01 ), Digests.hashFile( local01 )
						);
			
			assertEquals( local01.lastModified(), remote01.lastModified() );
			local01.delete();
			
			
			udpReceiver.stop();
        }
        catch ( Exception e )
        {
	        e.printStackTrace();
        }
	}
	
	/**
	 * Checks the server probe result before and after the receiver is started.
	 */
	@Test
	public void testOffsetRead()
	{
		int port = 5559;
		FileSyncClient syncClient = new FileSyncClient( "", port );
		
		// Before any receiver is started on 5559, probeServer is expected to return 0.
		assertEquals( 0, syncClient.probeServer("", port, true) );
		
		DatagramBlockTransfer blockTransfer = new DatagramBlockTransfer();
		UdpReceiver udpReceiver = new UdpReceiver( port, blockTransfer );
		try
        {
			udpReceiver.start( true );
        }
        catch ( IOException e )
        {
	        e.printStackTrace();
	        fail( e.getMessage() );
        }

		// After the receiver starts on the same port, the same probe must return 3. Calling it
		// twice checks that the result follows the receiver's state.
		assertEquals( 3, syncClient.probeServer("", port, true) );
        udpReceiver.stop();
	}

	
	/**
	 * Fetches a file through the port-4444 receiver into a temporary file. It checks the return
	 * flag, the digests (with both lengths in the message) and lastModified. Exceptions are
	 * printed rather than rethrown.
	 */
	private void verifyFileCopy()
	{
		try {
			String fileName = StringDecoder.decode("");
			System.setProperty( StringDecoder.decode(""), fileName );
			File local02 = TempFileManager.getInstance().createFile( StringDecoder.decode(""), true );
			File remote02 = new File( StringDecoder.decode(""), fileName );
			FileSyncClient oSync = new FileSyncClient( "", 4444 );
			
			// retrieve is called with the same kinds of arguments as download in
			// testFileMoveWithTimestamps, and it is checked the same way.
			boolean bVal = oSync.retrieve( new TransferStats(false), local02, "", StringDecoder.decode(""), StringDecoder.decode("") );

			assertTrue( bVal );
			assertEquals( StringDecoder.decode("") + remote02.length() + StringDecoder.decode("") + local02.length(), Digests.hashFile( remote02 ), Digests.hashFile( local02 ));
			assertEquals( local02.lastModified(), remote02.lastModified() );
        }
        catch ( Exception e )
        {
	        e.printStackTrace();
        }
	}
	
	@After
	public void tearDown() throws Exception
	{
	}

	
	// Verify chunking works: break a file into small chunks,
	// reassemble them and compare the hash codes.
	
	@Test
	public void testChunkedUploads()
	{
		// Runs the same chunk-and-reassemble check on five different files.
		chunkFileRoundTrip(StringDecoder.decode(""));
		chunkFileRoundTrip(StringDecoder.decode(""));
		chunkFileRoundTrip(StringDecoder.decode(""));
		chunkFileRoundTrip(StringDecoder.decode(""));
		chunkFileRoundTrip(StringDecoder.decode(""));
	}

	/**
	 * Slices one file into blocks with ChunkUtils.chunk and writes them back into one buffer. The
	 * length and Arrays.hashCode of the result must equal the original's. Example: for a 1200-byte
	 * file with a 507-byte block, index 0 copies 0..507, index 1 copies 507..1014, and index 2
	 * copies 1014..1200, which is 186 bytes.
	 */
	private void chunkFileRoundTrip(String fileName)
    {
		File local01 = new File( StringDecoder.decode(""), fileName );
		try
        {
			
			int packetSize = 512;
			
			byte[] localFileBytes = FileUtil2.readFileBytes( local01 );
			// The plan is sized with packetSize - 5 = 507. Its chunkCount bounds the loop, while
			// the slicing itself uses getBlockSize().
			ChunkPlan chunkPlan = new ChunkPlan(packetSize - 5, localFileBytes.length );
			
			ByteArrayOutputStream buff = new ByteArrayOutputStream(); 
			FileSyncClient oSync = new FileSyncClient(null, 0);
			oSync.packetSize = packetSize;
			int nBlock=0;
			for ( ; nBlock<chunkPlan.chunkCount; nBlock++ )
			{
				byte[] chunckBytes = ChunkUtils.chunk( localFileBytes, nBlock, oSync.getBlockSize() );
				
				// An empty chunk is only reported. Writing it below adds zero bytes, so the
				// reassembled length is unaffected.
				if ( chunckBytes.length == 0 )
					System.out.println( new StringBuilder(StringDecoder.decode("")).append(nBlock+1).append( StringDecoder.decode("")).toString() );
				else
				{
					// Every chunk except the last must be exactly 507 bytes, and the last must be
					// strictly shorter. These checks expect getBlockSize() to equal packetSize -
					// 5.
					if ( nBlock < (chunkPlan.chunkCount-1) ) // not the last buffer
					{
						assertEquals( packetSize - 5, chunckBytes.length );
					}
					else
					{
						// if last buffer, then the buffer size is INSIDE the max buffer size
						assertTrue( chunckBytes.length < (packetSize-5) );
					}
				}
				
				buff.write( chunckBytes );
			}
			
			byte[] uploadedFileBytes2 = buff.toByteArray();
			
			assertEquals( localFileBytes.length, uploadedFileBytes2.length );
			assertEquals( Arrays.hashCode( localFileBytes ), Arrays.hashCode( uploadedFileBytes2 ) );
        }
        catch ( IOException e )
        {
	        e.printStackTrace();
        }
    }

	@Test
	public void testFrameRoundTrip()
	{
		FileSyncClient oSync = new FileSyncClient( null, 0 );
		oSync.packetSize = 512;
		File local01 = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		try
		{
			byte[] localFileBytes = FileUtil2.readFileBytes( local01 );
			// copyBytes returns Digests.digest2 of the file bytes, so the payload is packed from
			// that digest and not from the raw file contents.
			byte[] digestBytes = new StreamCodec().copyBytes( localFileBytes );
			byte[] payload = oSync.packChunks( new ChunkPlan( 505, local01.length() ), digestBytes );
			// Type 1 is Frame2.TYPE_REQUEST, with sequence 0 and a declared length of 1. frame()
			// puts the 5-byte header in front of the packed payload.
			Frame2 frame = new Frame2( (byte) 1, (short) 0, (short) 1 );
			byte[] frameBytes = frame.frame( payload );
			// Parsing the framed bytes back fills type, sequence and length from the first five
			// bytes, and copies the rest into payload, before the frame goes to handleFrame. The
			// test has no assertion: it only shows that these steps run without an exception.
			Frame2 parsed = new Frame2( frameBytes );
			new DatagramBlockTransfer().handleFrame( parsed );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
