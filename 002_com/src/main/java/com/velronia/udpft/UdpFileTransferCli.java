/*
 * Command-line entry point that parses flags into port, host, file name, chunk size, delay and
 * mode, then takes one of four paths. These are a socket server, an interactive UDP receiver, a
 * socket send, or a UDP send or download. The interactive receiver reads console commands and
 * queries a UdpTransferHandler for missing blocks, block text, debug toggling and saving to a temp
 * file. Errors in the send and interactive paths are printed rather than propagated.
 */
package com.velronia.udpft;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class UdpFileTransferCli {

	private static void printUsage() {
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println();
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println();
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
		System.out.println(unnamed.M.B(""));
	}



	private static void startServer(int port) {
		(new FileSocketTransfer()).listen(port);
	}


	/**
	 * Chunk size and delay go to setSleep before any file check, so they apply to both the upload
	 * and the download branch.
	 */
	private static void sendFile(int port, String host, String fileName, int chunkSize, int delay, boolean actualFile) {
		UdpSender udpSender = new UdpSender(host, port);
		udpSender.setSleep(chunkSize, delay);

		try {
			// Without a file name nothing happens, even in download mode where the name is
			// otherwise not used.
			if(fileName == null) return;
			File f;

			if(actualFile) {
				f = new File(fileName);
				if(!f.exists()) {
					System.out.println(fileName + unnamed.M.B(""));
					return;
				}
				long tm = System.currentTimeMillis();
				udpSender.sendFile(new TransferStatistics(true), f, 1, 1);
				System.out.println(unnamed.M.B("") + (System.currentTimeMillis() - tm) + unnamed.M.B(""));
			} else {
				f = TempFileManager.getInstance().newTempFile(unnamed.M.B(""));
				long tm = System.currentTimeMillis();
				udpSender.download(new TransferStatistics(true), f, unnamed.M.B(""), unnamed.M.B(""), unnamed.M.B(""));
				System.out.println(unnamed.M.B("") + (System.currentTimeMillis() - tm) + unnamed.M.B("") + f);
			}

		} catch(Exception ownException) {
			ownException.printStackTrace();
		}
	}



	/**
	 * Defaults are server mode over UDP on port 31000 with delay 100; flags that take a value
	 * consume the next argument, so a trailing one throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) {
		boolean useSocket = false;
		boolean serverMode = true;
		int port = 31000;
		String host = "";
		String fileName = null;
		int chunkSize = 0;
		int delay = 100;
		boolean actualFile = true;

		// Unrecognised arguments are skipped silently; the usage flag prints help and returns
		// before any mode runs.
		for(int i=0; i < args.length; i++) {
			if(args[i].equals(unnamed.M.B(""))) {
				serverMode = true;
			} else if(args[i].equals(unnamed.M.B(""))) {
				serverMode = false;
			} else if(args[i].equals(unnamed.M.B(""))) {
				port = Integer.parseInt(args[++i]);
			} else if(args[i].equals(unnamed.M.B(""))) {
				host = args[++i];
			} else if(args[i].equals(unnamed.M.B(""))) {
				fileName = args[++i];
			} else if(args[i].equals(unnamed.M.B(""))) {
				chunkSize =  Integer.parseInt(args[++i]);
			} else if(args[i].equals(unnamed.M.B(""))) {
				delay =  Integer.parseInt(args[++i]);
			} else if(args[i].equals(unnamed.M.B(""))) {
				useSocket = true;
			} else if(args[i].equals(unnamed.M.B(""))) {
				// actualFile becomes true only when the value matches one word case-insensitively;
				// any other value selects the download branch.
				actualFile = args[++i].equalsIgnoreCase(unnamed.M.B(""));
			} else if(args[i].equals(unnamed.M.B(""))) {
				printUsage();
				return;
			}
		}

		if(serverMode) {
			if(useSocket) {
				startServer(port);
			} else {
				runInteractive(port);
			}
		} else {
			if(useSocket) {
				receiveFile(port, host, fileName);
			} else {
				sendFile(port, host, fileName, chunkSize, delay, actualFile);
			}
		}

	}


	/**
	 * Every handler call in this loop passes 0 as its short argument.
	 */
	private static void runInteractive(int port) {
		try {
			UdpTransferHandler packetHandler = new UdpTransferHandler();
			DatagramReceiver datagramReceiver = new DatagramReceiver(port, packetHandler);

			datagramReceiver.start(true);

			Scanner reader = new Scanner(System.in);
			// Loops until the exit command calls System.exit; input that matches no command and is
			// not numeric is ignored.
			while (true) {
				String text = reader.nextLine();

				if(text.equals(unnamed.M.B(""))) {
					System.exit(0);
				} else if(text.equals(unnamed.M.B(""))) {
					System.out.println(packetHandler.describeMissingBlocks((short) 0));
				} else if(text.equals(unnamed.M.B(""))) {
					System.out.println(packetHandler.countMissingBlocks((short) 0));
				} else if(text.equals(unnamed.M.B(""))) {
					packetHandler.toggleDebug();
					System.out.println(unnamed.M.B("") + (packetHandler.debugEnabled ? unnamed.M.B("") : unnamed.M.B("")));
				} else if(text.equals(unnamed.M.B(""))) {
					File target = TempFileManager.getInstance().newTempFile(unnamed.M.B(""), true);
					packetHandler.saveToFile(target, (short) 0);
					System.out.println(unnamed.M.B("") + target.getAbsolutePath());
				} else if(FileUtil2.isNumeric(text)) {
					// Any other numeric input is treated as a block number
					String block = packetHandler.getBlockText(Integer.parseInt(text), (short) 0);
					System.out.println(block);
				}
			}
		} catch(IOException ae) {
			// Any IOException from the try block prints its trace and ends the process with status
			// 1.
			ae.printStackTrace();
			System.exit(1);
		}
	}


	/**
	 * Sends the named file to host and port through FileSocketTransfer and prints the elapsed
	 * milliseconds.
	 */
	private static void receiveFile(int port, String host, String fileName) {
		long tm = System.currentTimeMillis();
		(new FileSocketTransfer()).send(host, port, new File(fileName));
		System.out.println(unnamed.M.B("") + (System.currentTimeMillis() - tm) + unnamed.M.B(""));
	}

}
