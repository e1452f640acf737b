package com.velronia.sradef.records;

import java.sql.Connection;

public class ConnectedQuery extends com.velronia.sradef.db.CategoryList {
    public ConnectedQuery(Connection connection) {
        super(connection);
    }
}
