package de.obviza.v2.service;

import org.apache.commons.dbcp.BasicDataSource;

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
  public static BasicDataSource createDataSource(String connectionUrl) {
    BasicDataSource dataSource = new BasicDataSource();
    dataSource.setUrl(connectionUrl);
    // an open result set keeps its connection, so the pool grows instead of
    // blocking
    dataSource.setMaxActive(-1);
    // connections are tested on borrow, which needs a validation query
    dataSource.setValidationQuery("SELECT 1");
    return dataSource;
  }
}
