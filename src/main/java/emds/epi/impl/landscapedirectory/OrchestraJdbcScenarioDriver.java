package emds.epi.impl.landscapedirectory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This is a wrapper around a sql jdbc driver to delegate the loaded driver to 
 * only handle jbdc url containing the given prefix. The implementation allow
 * to multiple drivers with the same name but from different scenarios.
 *
 * Thie URL prefix is followed by the rest od the URL used directly by the driver.
 * 
 *
 */
public class OrchestraJdbcScenarioDriver implements Driver
{
  /**
   * this is the reference to a scenario JDBC driver being loaded within the scenario
   */
  private Driver driverDelegate;
  
  /**
   * a prefix in front of JDBC url to determine the scenario driver loaded for the given jdbc url
   */
  private String driverJdbcUrlPrefix;
  
  /**
   * used to extract the jdbc Url
   */
  private OrchestraJdbcDriverManager driverManager;
  
  /**
   * creates a new scenario driver
   * @param driverJdbcUrlPrefix the prefix of the jdbc driver
   */
  public OrchestraJdbcScenarioDriver( OrchestraJdbcDriverManager driverManager, String driverJdbcUrlPrefix, Driver driverDelegate)
  {
    // The prefix must equal the key this delegate is stored under in the manager, or releasing and
    // lookup miss it.
    this.driverJdbcUrlPrefix = driverJdbcUrlPrefix;
    this.driverDelegate = driverDelegate;
    this.driverManager = driverManager;
  }
  
  /**
   * check whether the jdbc url id are address of this driver responsible of handling 
   * the jdbcurl referring to this driver.
   * @param url to check
   * @return true if the contained jdbc URL use this driver, else false
   */
  public boolean isUrlValidForDriver( String url)
  {
    if( url.startsWith(driverJdbcUrlPrefix) == false)
    {
      return false;
    }
    return true;
  } 

  /* (non-Javadoc)
   * @see java.sql.Driver#acceptsURL(java.lang.String)
   */
  @Override
  public boolean acceptsURL(String delegateUrl) throws SQLException
  {
    // Foreign URLs are refused without asking the wrapped driver.
    if( isUrlValidForDriver(delegateUrl) == false)
    {
      return false;
    }
    // The wrapped driver only ever sees the inner URL after the separator, never the delegate
    // prefix.
    return driverDelegate.acceptsURL(driverManager.extractJdbcUrlFromDelegate(delegateUrl));
  }

  /* (non-Javadoc)
   * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
   */
  @Override
  public Connection connect(String delegateUrl, Properties info) throws SQLException
  {
    if( isUrlValidForDriver(delegateUrl) == false)
    {
      // Returning null for a URL that is not its own lets DriverManager go on to the next
      // registered driver, as the Driver contract requires.
      return null;
    }

    return driverDelegate.connect( driverManager.extractJdbcUrlFromDelegate(delegateUrl), info);
  }

  /* (non-Javadoc)
   * @see java.sql.Driver#getMajorVersion()
   */
  @Override
  public int getMajorVersion()
  {
    // Version and compliance answers are taken from the wrapped driver unchanged.
    return driverDelegate.getMajorVersion();
  }

  /* (non-Javadoc)
   * @see java.sql.Driver#getMinorVersion()
   */
  @Override
  public int getMinorVersion()
  {
    return driverDelegate.getMinorVersion();
  }

  /* (non-Javadoc)
   * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
   */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String delegateUrl, Properties info) throws SQLException
  {
    if( isUrlValidForDriver(delegateUrl) == false)
    {
      // Unlike connect and acceptsURL, a foreign URL is reported with an exception here.
      throw new SQLException( "No suitable jdbc driver found for the given URL: " + delegateUrl);
    }
    return driverDelegate.getPropertyInfo(driverManager.extractJdbcUrlFromDelegate(delegateUrl), info);
  }

  /* (non-Javadoc)
   * @see java.sql.Driver#jdbcCompliant()
   */
  @Override
  public boolean jdbcCompliant()
  {
   return driverDelegate.jdbcCompliant();
  }

  /* (non-Javadoc)
   * @see java.sql.Driver#getParentLogger()
   */
  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    return null;
  }
}
