/*
 * Subclass of CustomConfigList that adds no behaviour of its own and only passes the connection to
 * its parent.
 */
package com.velronia.sradef.db;

import java.sql.Connection;

public class DefaultCustomConfigList extends CustomConfigList{

	public DefaultCustomConfigList(Connection connection) {
		super(connection);
	}
}
