/*
 * Turns a numeric mapping ID into a path string by loading that mapping and walking up its parent
 * chain. resolvePath checks the ID, borrows a pooled connection, delegates to buildPath and
 * returns the connection with discard once it was obtained. Only ancestors contribute, each with
 * its URL short name and shortened subject, prepended so the topmost ancestor comes first; lookup
 * failures give an empty string.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.db.ExMAPPING;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class MappingPathBuilder {
	
	private String buildPath (Connection conn, int mappingId) throws SQLException {
		
		ExMAPPING mapping = new ExMAPPING(conn);
		String path = "";
		if (mapping.fetchByPk(new Integer(mappingId))) {
			ExMAPPING parent = mapping.fetchParent();
			// At most 10 ancestors are added; deeper chains are cut off, and a mapping without a
			// parent yields an empty path.
			for (int i=0; i < 10; i++) {	// up to 10 levels
				if (parent == null) {
					break;
				}
				else {
					// Prepending means parents B then A (A above B) put A's segment before B's.
					path = new StringBuilder(StringDecoder.decode("")).append(parent.getShortNameUrl()).append(StringDecoder.decode("")).append(shortenName(parent.getSUBJECT())).append(StringDecoder.decode("")).append(path).toString();
					if ((parent = parent.fetchParent()) != null) {
						// Runs only when a further ancestor exists, so the topmost segment gets no
						// extra prefix.
						path = new StringBuilder(StringDecoder.decode("")).append(path).toString();
					}
				}
			}
		}		
		return path;
	}
	
	/**
	 * Resolve a path from the mapping ID
	 * @param mapId	The mapping ID
	 * @return	The path, or an empty string if it cannot be resolved
	 */
	public String resolvePath (String mapId) {
	
		// Non-numeric IDs return early, before any connection is taken.
		if (!FileUtil2.isNumeric(mapId)) {
			return "";
		}
		
		Connection conn;
		try {
			conn = ConnectionPool.getInstance().getConnection();
		} 
		catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return "";
		}

		try {
			return buildPath (conn, Integer.parseInt(mapId));
		}
		catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		finally {
			// Runs on success and failure alike, because the return inside try still passes
			// through finally.
			ConnectionPool.getInstance().discard(conn);
		}
		return "";
	}
	
	private String shortenName (String longName) {
		if (longName == null) {
			return "";
		}

		// A dash takes priority; a colon is searched for only when there is no dash.
		int pos = longName.indexOf((int) '-');
		if (pos == -1) {
			pos = longName.indexOf(':');
		}
		if (pos >= 0) {
			// Cuts one character before the separator: for "Foo - Bar", pos is 4 and substring(0,
			// 3) gives "Foo".
			return longName.substring(0, pos-1).trim();
		}
		else { 
			Tokenizer tok = new Tokenizer(longName, StringDecoder.decode(""));
			// With two or more tokens, only the first two are kept, joined by a decoded string.
			if (tok.countTokens() > 1) {
				return new StringBuilder(String.valueOf(tok.getToken(0))).append(StringDecoder.decode("")).append(tok.getToken(1)).toString();
			}
			return longName.trim();
		}
	}
	
}
