/*
 * Immutable outcome that ClamAvScanner.scan builds from clamd's reply; callers test getThreatName
 * for null.
 */
package net.galvivio.av.clamav;

/**
 * The answer of clamd to one scan: the name of the threat found, or null when the data is clean
 */
public class ClamAvResult {

	private final String threatName;

	public ClamAvResult(String threatName) {
		this.threatName = threatName;
	}

	public String getThreatName() {
		return threatName;
	}
}
