package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * This handler permits connection from pool is made available for operations
 */
public abstract class SynaManDbHandler extends SynaManHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handle() {
        // Retrieve a connection from pool
        Connection con;
        try {
            con = ConnectionPool.getInstance().getConnection();
        } catch (SQLException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            displayInternalServerError();
            return true;
        }

        // Handle the request. Throwable catches SQLExceptions along with everything else
        try {
            handle(con);
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            return true;
        } finally {
            // Finally, return the connection to pool
            ConnectionPool.getInstance().discard(con);
        }

        return true;
    }

    /**
     * This method is similar to {@link SynaManDbHandler#handle()}. However, jdbc Connection is passed readily
     * as argument. This method doesn't need to take care of retrieving connection from pool and return it to
     * pool once processing is over
     *
     * @param con jdbc connection available for operations
     * @return true if the request was processed successfully, false otherwise
     * @throws java.sql.SQLException any associated SQLException
     */
    protected abstract boolean handle(Connection con) throws SQLException;
}
