/*
 * Passes the JDBC connection to RecordStoreBase and adds nothing else.
 */
package com.velronia.sradef.records;

import java.sql.Connection;

public class RecordStoreAdapter extends RecordStoreBase {

    public RecordStoreAdapter(Connection conn) {
        super(conn);
    }

}
