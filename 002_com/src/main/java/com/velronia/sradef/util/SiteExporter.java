package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.db.ExSITE;

import java.io.File;
import java.io.IOException;

/**
 * Writes the record of a site into the site's root folder, flattened by ExSITE.
 */
public class SiteExporter {

	/** Name of the file that holds the flattened site record */
	public static final String SITE_RECORD_FILE = "site.rec";

	/** Delimiter between the fields of the flattened record */
	public static final String DELIMITER = "|";

	public void export(ExSITE site) throws IOException {
		File root = new File(SiteManager.getInstance().getSiteRoot(site.getSITENAME()));
		if (!root.exists() && !root.mkdirs())
			throw new IOException(root.getAbsolutePath());
		FileUtil2.writeFile(new File(root, SITE_RECORD_FILE), site.flattenRecord(DELIMITER));
	}
}
