/*
 * Command-line launcher for the transfer classes. main reads flags, then picks one of four modes
 * from isClient and isServer. Both set starts the TransferEndpoint receive loop; isClient alone
 * runs a UDP block console; isServer alone sends one file through TransferEndpoint; neither runs a
 * FileSyncClient upload or download. Defaults are port 31000, pause 0, milli 100 and upload mode.
 */
package com.velronia.transfer;

import com.velronia.commons.util.FileUtil2;
import static unnamed.StringDecoder.decode;

import com.velronia.util.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class TransferTool
	{

	/**
	 * TransferEndpoint.sendFile reports its own IO errors, so the elapsed milliseconds are printed
	 * even after a failure.
	 */
	private static void sendFile(int port, String HOST, String fileName)
		{
		long ts = System.currentTimeMillis();
		TransferEndpoint socketServer = new TransferEndpoint();
		socketServer.sendFile( HOST, port, new File( fileName));
		System.out.println(decode("") + (System.currentTimeMillis() - ts) + decode(""));
		}

	public static void main(String[] args)
		{
		boolean isClient = true;
		int		port = 31000;
		String	HOST = "";
		String	file = null;
		
		int		pause=0;
		int		milli=100;

		boolean	sync = true;
		
		boolean	isServer = false;
		
		// Value flags consume the next argument with ++i. A value flag in last position throws
		// ArrayIndexOutOfBoundsException, and a non-numeric number throws NumberFormatException.
		// Unknown arguments are skipped, and a repeated flag keeps its last value.
		for ( int i = 0; i < args.length; i++)
			{
			if ( args[ i].equals( decode("")))
				isClient = true;
			else if ( args[ i].equals( decode("")))
				isClient = false;
			else if ( args[ i].equals( decode("")))
				port = Integer.parseInt( args[ ++i]);
			else if ( args[ i].equals( decode("")))
				HOST = args[ ++i];
			else if ( args[ i].equals( decode("")))
				file = args[ ++i];
			else if ( args[ i].equals( decode("")))
				pause = Integer.parseInt( args[ ++i]);
			else if ( args[ i].equals( decode("")))
				milli = Integer.parseInt( args[ ++i]);
			else if ( args[ i].equals( decode("")))
				isServer = true;
			else if ( args[ i].equals( decode("")))
				sync = args[ ++i].equalsIgnoreCase( decode(""));
			else if ( args[ i].equals( decode("")))
				{
				// Returning here skips every mode, whatever flags were parsed before.
				printUsage();
				return;
				}
			}
		
		if ( isClient)
			{
			if ( isServer)
				startServer( port);
			else
				runConsole( port);
			}
		else
			{
			if ( isServer)
				sendFile( port, HOST, file);
			else
				syncFiles( port, HOST, file, pause, milli, sync);
			}
		}
	
	private static void printUsage()
		{
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println();
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println();
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		System.out.println(decode(""));
		}
	
	private static void startServer( int port)
		{
		TransferEndpoint socketServer = new TransferEndpoint();
		socketServer.serve( port);
		}
	
	/**
	 * upload carries the sync flag. A null file returns before any transfer; upload needs an
	 * existing file, while download uses file only for the null check and fills a new temp file.
	 */
	private static void syncFiles( int port, String host, String file, int pause, int milli, boolean upload)
		{
			FileSyncClient sync = new FileSyncClient( host, port);
			sync.setPacing( pause, milli);
			
			try
				{
				if ( file == null)
					return;
				if ( upload)
					{
					File fileObj;
					if ( ( fileObj = new File( file)).exists())
						{
						long ts = System.currentTimeMillis();
						sync.uploadWithStatus( new com.velronia.transfer.TransferStats( true), fileObj, 1, 1);
						System.out.println(decode("") + (System.currentTimeMillis() - ts) + decode(""));
						}
					else
						System.out.println( file + decode(""));
					}
				else
					{
					File fileObj = TempFileManager.getInstance().createTempFileOnExit( decode(""));
					long ts = System.currentTimeMillis();
					sync.download( new com.velronia.transfer.TransferStats( true), fileObj, decode(""), decode(""), decode(""));
					System.out.println(decode("") + (System.currentTimeMillis() - ts) + decode("") + fileObj );
					}
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
		}
	
	/**
	 * Starts a UdpReceiver feeding a DatagramBlockTransfer, then reads console lines forever;
	 * every command works on slot 0. Named commands exit, list or count missing blocks, toggle
	 * debug or save the slot to a temp file; a numeric line prints that block, and any other line
	 * is ignored.
	 */
	private static void runConsole( int port)
		{
		String	command;
		try
			{
			DatagramBlockTransfer block = new DatagramBlockTransfer();
			UdpReceiver udpHandler = new UdpReceiver( port, block);
			udpHandler.start( true);
	
			Scanner scanner = new Scanner( System.in);
			while( true)
				{
				command = scanner.nextLine();
				// System.exit ends the whole process, including the receiver started above.
				if ( command.equals( decode("")))
					System.exit( 0);
				else if ( command.equals( decode("")))
					System.out.println( block.getMissingBlocks( ( short)0));
				else if ( command.equals( decode("")))
					System.out.println( block.countMissingBlocks( ( short)0));
				else if ( command.equals( decode("")))
					{
					block.toggleDebug();
					System.out.println(decode("") + ( block.debugEnabled ? decode("") : decode("")));
					}
				else if ( command.equals( decode("")))
					{
					File temp = TempFileManager.getInstance().createFile( decode(""), true);
					block.saveSlot( temp, ( short)0);
					System.out.println(decode("") + temp.getAbsolutePath());
					}
				else
					{
					// Print the block with the given number
					if ( FileUtil2.isNumeric( command))
						System.out.println( block.getBlockText( Integer.parseInt( command), ( short)0));
					}
				}
			}
		catch (IOException ioe)
			{
			ioe.printStackTrace();
			// An IOException anywhere in this block exits with status 1.
			System.exit( 1);
			}
		}
	}
