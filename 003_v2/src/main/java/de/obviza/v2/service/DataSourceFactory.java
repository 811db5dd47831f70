package de.obviza.v2.service;

import javax.sql.DataSource;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Creates the pooled data source of the embedded database.
 */
public final class DataSourceFactory {

  private DataSourceFactory() {
  }

  /**
   * @param connectionUrl
   *          the JDBC URL, with user and password
   */
  public static DataSource createDataSource(String connectionUrl) {
    GenericObjectPool connectionPool = new GenericObjectPool(null);
    // an open result set keeps its connection, so the pool grows instead of
    // blocking
    connectionPool
        .setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
    connectionPool.setTestOnBorrow(true);
    new PoolableConnectionFactory(new DriverManagerConnectionFactory(
        connectionUrl, null, null), connectionPool, null, null, false, true);
    return new PoolingDataSource(connectionPool);
  }
}
