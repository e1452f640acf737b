/*
 * Gives a concrete SqlExecutor whose four abstract operations all throw
 * UnsupportedOperationException, so only the inherited query, update and state methods work.
 */
package com.velronia.commons.util.db;

import java.sql.Connection;

public class StubSqlExecutor extends SqlExecutor {
  /**
   * Passing a connection marks it as not owned.
   */
  public StubSqlExecutor( Connection conn ) { super(conn); }
  public StubSqlExecutor() {}

  @Override
  public boolean advance() throws Exception { throw new UnsupportedOperationException(unnamed.M.B("")); }
  @Override
  public void close() throws Exception { throw new UnsupportedOperationException(unnamed.M.B("")); }
  @Override
  public void clear() { throw new UnsupportedOperationException(unnamed.M.B("")); }
  @Override
  public boolean hasRows() throws Exception { throw new UnsupportedOperationException(unnamed.M.B("")); }
}
