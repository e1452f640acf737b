package net.galvivio.av.windowsdefender;

import java.io.IOException;

/**
 * Stand-in for the Windows Defender engine, a host program that is not on this machine: every scan
 * fails, so the ICAP server answers with its service error instead of a verdict.
 */
public class WindowsDefenderScanner {

	public WindowsDefenderResponse scan(byte[] data) throws IOException {
		throw new IOException("Windows Defender is not available on this machine");
	}
}
