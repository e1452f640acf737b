/*
 * A RecordList bound to the given JDBC connection, adding no behaviour of its own.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

public class ConnectedQuery extends RecordList {
    public ConnectedQuery(Connection connection) {
        super(connection);
    }
}
