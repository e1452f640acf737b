package net.galvivio.av.windowsdefender;

import java.util.List;

/**
 * Stand-in for the Windows Defender engine's verdict: the names of the threats found.
 */
public class WindowsDefenderResponse {

	private final List<String> threatList;

	public WindowsDefenderResponse(List<String> threatList) {
		this.threatList = threatList;
	}

	public List<String> getThreatList() {
		return threatList;
	}
}
