/*
 * Wraps an open JDBC result set together with its statement and connection, forwarding typed
 * column reads and cursor moves to it. Failures are logged and turned into fallback values instead
 * of exceptions, so a failed read can look like a stored value. Methods not overridden here act on
 * the inherited row set and are not forwarded to the wrapped result set. close releases all three
 * objects at once, so the wrapper owns the connection it is given.
 */
package de.obviza.v2.persistence.dao;

import com.sun.rowset.JdbcRowSetImpl;

import de.obviza.util.sql.JdbcUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Result set wrapper that logs errors and returns default values instead of
 * throwing.
 */
public class QuietResultSet extends JdbcRowSetImpl {
  
  /** serialVersionUID. */
  private static final long serialVersionUID = 1537325655823987490L;

  /** Logger. */
  private static final Logger logger = LoggerFactory
      .getLogger(QuietResultSet.class);

  private Connection connection;
  
  private Statement statement;

  private ResultSet resultSet;

  public QuietResultSet(Connection connection, Statement statement,
      ResultSet resultSet) {    
    this.statement = statement;
    this.connection = connection;
    this.resultSet = resultSet;
  }

  /** 
   * @see JdbcRowSetImpl#getString(java.lang.String)
   * @param columnName name
   */
  public String getString(String columnName) {
    try {
      return resultSet.getString(columnName);
    } catch (Exception e) {
      logger.error("Error getString(" + columnName + ")", e);
      // The literal text is returned as the value, so a caller cannot tell it apart from a stored
      // string with the same content.
      return "ERROR";
    }
  }

  /** 
   * @see JdbcRowSetImpl#getInt(java.lang.String)
   * @param columnName name
   */
  public int getInt(String columnName) {
    try {
      return resultSet.getInt(columnName);
    } catch (Exception e) {
      logger.error("Error getInt(" + columnName + ")", e);
      // -1 doubles as the error marker, so a stored -1 reads the same as a failure.
      return -1;
    }
  }

  /** 
   * @see JdbcRowSetImpl#getInt(int)
   * @param columnIndex index
   */
  public int getInt(int columnIndex) {
    try {
      return resultSet.getInt(columnIndex);
    } catch (Exception e) {
      logger.error("Error getInt(" + columnIndex + ")", e);
      return -1;
    }
  }

  public long getLong(String columnName) {
    try {
      return resultSet.getLong(columnName);
    } catch (Exception e) {
      logger.error("Error getLong(" + columnName + ")", e);
      return -1;
    }
  }

  public float getFloat(String columnName) {
    try {
      return resultSet.getFloat(columnName);
    } catch (Exception e) {
      logger.error("Error getFloat(" + columnName + ")", e);
      return -1.0F;
    }
  }

  public boolean getBoolean(String columnName) {
    try {
      return resultSet.getBoolean(columnName);
    } catch (Exception e) {
      logger.error("Error getBoolean(" + columnName + ")", e);
      return false;
    }
  }

  public Date getDate(String columnName) {
    try {
      return resultSet.getDate(columnName);
    } catch (Exception e) {
      logger.error("Error getDate(" + columnName + ")", e);
      return null;
    }
  }
  
  public Timestamp getTimestamp(String columnName) {
    try {
      return resultSet.getTimestamp(columnName);
    } catch (Exception e) {
      logger.error("Error getTimestamp(" + columnName + ")", e);
      // Unlike getDate and getTime, a failure here yields the epoch timestamp rather than null.
      return new Timestamp(0);
    }
  }

  public Object getObject(String columnName) {
    try {
      return resultSet.getObject(columnName);
    } catch (Exception e) {
      logger.error("Error getObject(" + columnName + ")", e);
      return null;
    }
  }

  public Time getTime(String columnName) {
    try {
      return resultSet.getTime(columnName);
    } catch (Exception e) {
      logger.error("Error getTime(" + columnName + ")", e);
      return null;
    }
  }

  public Blob getBlob(String columnName) {
    try {
      return resultSet.getBlob(columnName);
    } catch (Exception e) {
      logger.error("Error getBlob(" + columnName + ")", e);
      return null;
    }
  }

  /**
   * @param columnName java.lang.String
   * @return the bytes of the blob, or null if reading fails
   */
  public byte[] getBytes(String columnName) {
    try {
      InputStream in = getBinaryStream(columnName);
      // Reads the whole blob into memory. Returns null when there is no stream, and also on an
      // IOException, which is not logged.
      return in == null ? null : IOUtils.toByteArray(in);
    } catch (IOException e) {
      return null;
    }
  }
  
  public InputStream getBinaryStream(String columnName) {
    try {
      // A NULL blob column also ends in the catch branch, so it is logged and yields null.
      return resultSet.getBlob(columnName).getBinaryStream();
    } catch (Exception e) {
      logger.error("Error getBinaryStream(" + columnName + ")", e);
      return null;
    }
  }

  /** 
   * @see java.sql.ResultSet#next()
   */
  public boolean next() {
    try {
      return resultSet.next();
    } catch (Exception e) {
      logger.error("Error next", e);
      // Returning false ends a caller's row loop as if the rows had run out.
      return false;
    }
  }

  /**
   * Close resultSet, statement and connection.
   */
  public void close() {
    JdbcUtils.closeQuietly(connection, statement, resultSet);
  }

  public void beforeFirst() {
    try {
      resultSet.beforeFirst();
    } catch (Exception e) {
      logger.error("Error beforeFirst", e);
    }
  }

}
