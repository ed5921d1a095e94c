// Stand-in for the application-server host: the data source of the JMS store, an H2 database in
// files under the data folder (setting "jms.data.dir"), bound by the host in JNDI as
// "ds://SAP/JMS_DS". The driver is reached through DriverManager.
package com.sap.engine.services.jndi;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class H2DataSource implements DataSource {

  private final String url;

  public H2DataSource(String folder) {
    url = "jdbc:h2:file:" + new File(folder, "jms").getAbsolutePath();
  }

  public Connection getConnection() throws SQLException {
    return getConnection("sa", "");
  }

  public Connection getConnection(String user, String password) throws SQLException {
    return DriverManager.getConnection(url, user, password);
  }

  // The rest of DataSource is not used: no log writer, no login timeout, no wrapped object.

  public PrintWriter getLogWriter() {
    return null;
  }

  public void setLogWriter(PrintWriter out) {
  }

  public int getLoginTimeout() {
    return 0;
  }

  public void setLoginTimeout(int seconds) {
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  public Object unwrap(Class type) throws SQLException {
    throw new SQLException("Not a wrapper of " + type.getName());
  }

  public boolean isWrapperFor(Class type) {
    return false;
  }
}
