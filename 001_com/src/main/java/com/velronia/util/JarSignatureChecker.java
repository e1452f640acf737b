package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import unnamed.StringDecoder;

/**
 * Checks the entries listed in a jar file's manifest.
 */
public class JarSignatureChecker {

	/**
	 * Reads the manifest of the given jar and collects the names of the entries that have an
	 * attribute whose name contains a given marker.
	 * <p>
	 * If more than one such entry is found, the method will return {@link SignatureStatus#MULTIPLE_ENTRIES},
	 * otherwise {@link SignatureStatus#OK}. A missing file gives {@link SignatureStatus#FILE_NOT_FOUND}.
	 */
	public SignatureStatus checkSignature(File jarFile) {
		if (jarFile == null || !jarFile.exists()) { return SignatureStatus.FILE_NOT_FOUND; }
		try {

			final JarFile jf = new JarFile(jarFile);
			final ZipEntry je = jf.getEntry(StringDecoder.decode("")); // $NON-NLS-1$
			final InputStream is = jf.getInputStream(je);
			final Manifest mf = new Manifest(is);
			is.close();
			jf.close();

			final Set<String> signatures = new HashSet<String>();
			final Map<String, Attributes> entries = mf.getEntries();
			for (final Iterator<Entry<String, Attributes>> iterator = entries.entrySet().iterator(); iterator.hasNext();) {
				final Entry<String, Attributes> entry = iterator.next();
				final Attributes at = entry.getValue();
				for (final Iterator<?> iterator2 = at.keySet().iterator(); iterator2.hasNext();) {
					final Object object = iterator2.next();
					if (object instanceof Name) {
						final Name name = (Name) object;
						if (name.toString().indexOf(StringDecoder.decode("")) != -1) {
							signatures.add(entry.getKey());
						}
					}
				}
			}

			if (signatures.size() > 1) { return SignatureStatus.MULTIPLE_ENTRIES; }
			return SignatureStatus.OK;

		} catch (final IOException e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
			return SignatureStatus.ERROR;
		} catch (final SecurityException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return SignatureStatus.SECURITY_ERROR;
		}

	}

}
