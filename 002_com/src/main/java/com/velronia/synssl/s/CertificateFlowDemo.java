/*
 * Walks the certificate flow from the command line with a testing-type config. It lists entries
 * from getEntries, fetches certificate info and prints its value, type and timestamps, then writes
 * a certificate file. Any SynSSLException is caught and its message printed. printSystemInfo
 * performs a record lookup and an OS check, and main never calls it.
 */
package com.velronia.synssl.s;

import com.velronia.commons.letsencrypt.AcmeResource;
import com.velronia.commons.letsencrypt.LookupStrings;
import com.velronia.commons.letsencrypt.NamePair;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.Platform;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.synssl.CertificateManager;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;

public class CertificateFlowDemo {

	public static void printSystemInfo() {
		DnsResolver reverseDNS = DnsResolver.getInstance();
		System.out.println(reverseDNS.lookupRecordValue(null, unnamed.M.B("")));
		Platform.isOsCheckZero();
	}

	public static void main(String[] args) {

		CertificateConfig config = new CertificateConfig(unnamed.M.B(""), unnamed.M.B(""), unnamed.M.B(""), LookupStrings.LetsEncryptCertType.testing);

		try {
			CertificateManager cm = new CertificateManager(config);
			// getEntries must come before getCertificate, since it sets the entries and acmeClient
			// that getCertificate depends on.
			List<NamePair> entries = cm.getEntries();
			// Reads only the first entry, so an empty list throws IndexOutOfBoundsException, which
			// the catch below does not handle.
			System.out.println(unnamed.M.B("") + entries.get(0).getKey());
			System.out.println(unnamed.M.B("") + entries.get(0).getValue());

			AcmeResource certInfo = cm.getCertificate();

			System.out.println(unnamed.M.B(""));
			if (certInfo != null) {
				System.out.println(unnamed.M.B(""));
				System.out.println(unnamed.M.B("") + certInfo.getValue());
				System.out.println(unnamed.M.B("") + certInfo.getType());
				System.out.println(unnamed.M.B(""));
				// Both times are epoch milliseconds, shown through Timestamp formatting.
				System.out.println(unnamed.M.B("") + new Timestamp(cm.getCreatedTime()).toString());
				System.out.println(unnamed.M.B("") + new Timestamp(cm.getRenewalTime()).toString());
			}

			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B(""));
			File f = new File(config.getWorkingDirPath(), unnamed.M.B(""));
			// The absolute path of a file under the working directory is passed as the domainName
			// argument.
			cm.generateCertFile(f.getAbsolutePath(), unnamed.M.B(""), unnamed.M.B(""));

			System.out.println(unnamed.M.B(""));
			System.out.println(unnamed.M.B("") + certInfo.getName());

			System.out.println(unnamed.M.B(""));

		} catch (SynSSLException e) {
			System.out.println(unnamed.M.B("") + e.getMessage());
		}
	}

}
