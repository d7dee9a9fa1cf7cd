package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.impl.archivestore.ScenarioClassLoaderImpl;
import emds.util.LogHelper;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the JDBC Manager implements an indirection for JDBC driver classes
 * loaded from scenario class loaders. This is necessary
 * to wrap the JDBC driver into its scenario.
 *
 * Scenario driver are registered in form of a prefix to the URL.
 * An example is
 * jdbc:orchestra:delegate:<scenarioID>@<driverclass>\\<jdbcurl>
 *
 * In addition a delegate jdbc driver is created and registered per scenario and driver class.
 * This driver checks whether it is responsible for the given URL and if so delegates
 * to the real implementation
 */
public class OrchestraJdbcDriverManager
{
  // the URL prefix is followed by scenario and driver class
  private static String JDBC_URL_PREFIX = "jdbc:orchestra:delegate:";
  /**
   * Test mode uses its own prefix, so a test manager builds and recognizes only its own delegate
   * URLs and never answers for URLs of the singleton.
   */
  private static String JDBC_URL_PREFIX_TEST = "jdbc:orchestra:testdelegate:";
  // the scenario prefix of the url is followed by the original jdbc url 
  private static String JDBC_URL_SEPERATOR = "\\\\";
  // separates the scenario identifier from the driver class
  private static String JDBC_DRV_SEPERATOR = "@";
  
  /**
   * there is just one instance of this object to ensure
   * the same delegates will be instantiated once.
   */
  private static OrchestraJdbcDriverManager instance = new OrchestraJdbcDriverManager(false);
  
  /**
   * holds all registered scenario driver instances by their unique driver prefix
   */
  private Map<String,OrchestraJdbcScenarioDriver> scenarioDriverMap = new ConcurrentHashMap<String, OrchestraJdbcScenarioDriver>();
  
  /**
   * the prefix for jdbc Urls
   */
  private String jdbcURLPrefix = JDBC_URL_PREFIX;

  private boolean isTestMode = false;
  
  /**
   * The mode fixes the URL prefix for the lifetime of the manager and also enables the class
   * loader fallback in getScenarioClassLoader.
   */
  public OrchestraJdbcDriverManager(boolean isTestMode)
  {
    this.isTestMode = isTestMode;
    if( isTestMode)
    {
      jdbcURLPrefix = JDBC_URL_PREFIX_TEST;
    } else
    {
      jdbcURLPrefix = JDBC_URL_PREFIX;
    }
  }
  
  /**
   * returns the singleton instance
   */
  public static OrchestraJdbcDriverManager getInstance()
  {
    return instance;
  }

  /**
   * builds a text for exceptions to display to the user
   * when loading a jdbc driver fails
   * @param descirption
   * @param entry
   */
  private String builExceptionText( String descirption, DatabaseEnvironmentEntry entry)
  {
    StringBuffer text = new StringBuffer();
    text.append(descirption);
    // Only the name is optional. Driver and URL are always appended, and a null value shows up as
    // the text "null".
    if( entry.getName() != null)
    {
      text.append("\nName : "); //NON-NLS
      text.append(entry.getName());
    }
    text.append("\nDriver : "); //NON-NLS
    text.append(entry.getJdbcdriver());
    text.append("\nUrl : "); //NON-NLS
    text.append(entry.getJdbcurl());
    return text.toString();
  }
  
  /**
   * returns the driver class name to be used by the active scenario.
   * @param entry
   * @throws EpiBaseException
   */
  public String prepareScenarioDriver( DatabaseEnvironmentEntry entry) throws EpiBaseException
  {
    // if driver using global scope, standard driver is used
    if( entry.isDriverScopeScenario() == false)
    {
      return entry.getJdbcdriver();  
    }
    
    // otherwise return path of delegate
    return OrchestraJdbcScenarioDriver.class.getCanonicalName();
  }
  
  /**
   * returns the class loader of a scenario. In test mode a new scenario class loader
   * is created if the archive service has none.
   * @param scenarioIdentifier the scenario identifier
   * @return the scenario class loader, may be null
   */
  public ClassLoader getScenarioClassLoader( String scenarioIdentifier) throws EpiBaseException
  {
    ArchiveService archiveService = ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
    ClassLoader classLoader =archiveService.getScenarioClassLoader(scenarioIdentifier);

    // The fallback loader is created only in test mode. Otherwise a null loader makes
    // ensureDriverLoaded fail with a TechnicalException when it loads the driver class.
    if( classLoader == null && isTestMode)
    {
      return new ScenarioClassLoaderImpl( archiveService.getLibExtClassLoader(), scenarioIdentifier, archiveService);
    }
    return classLoader;
  }
  
  /**
   * Ensures a driver for the database environemnt will be registered properly with the drivermanager. Can return directly the 
   * jdbcdriver class name, or a driver representing the delegate
   * @param entry mandatory
   * @return the name of the driver class <code>OrchestraJdbcScenarioDriver</code> or the jdbcdriver class depending on scope
   * @throws EpiBaseException
   */
  public String ensureDriverLoaded( DatabaseEnvironmentEntry entry) throws EpiBaseException
  {
    // Every failure below, including class loading, instantiation and registration, is wrapped in
    // a TechnicalException that names the entry's driver and URL.
    try 
    {
      /* driver is loaded without wrapper */
      if( entry.isDriverScopeScenario() == false)
      {
        /* make sure the driver class is initialized */
        Class.forName(entry.getJdbcdriver(),true,OrchestraJdbcDriverManager.class.getClassLoader());
        // Global scope: initializing the class runs its static initializer, where JDBC drivers
        // conventionally register themselves with DriverManager under their own URLs.
        return entry.getJdbcdriver();
      } 
      
      
      /* driver is loaded with wrapper using scenario class loader */
      String jdbcPrefix = buildUniqueJdbcDriverPrefix(entry);

      OrchestraJdbcScenarioDriver delegateDriver = null;
      synchronized( scenarioDriverMap)
      {
      // A delegate already built for this scenario and driver is reused, so each prefix is
      // registered with DriverManager once.
      if( scenarioDriverMap.containsKey(jdbcPrefix))
      {
        return OrchestraJdbcScenarioDriver.class.getCanonicalName();
      } 

      // scenario driver has to be created and loaded
      ClassLoader scenarioLoader = getScenarioClassLoader(entry.getProcessScenarioID());
      // Loading through the scenario loader gives each scenario its own class for the same driver
      // name.
      Class<?> driverClass = scenarioLoader.loadClass(entry.getJdbcdriver());
      delegateDriver = new OrchestraJdbcScenarioDriver( this, jdbcPrefix, (Driver)driverClass.newInstance());
      // The map entry is the only handle releaseDriver and releaseDriverForScenario use to
      // deregister this delegate.
      DriverManager.registerDriver(delegateDriver);
      scenarioDriverMap.put(jdbcPrefix, delegateDriver);
      }
    } catch (Exception e) 
    {
      throw new TechnicalException( builExceptionText("Failed to load database driver.",entry), e, true);
    }
    
    return OrchestraJdbcScenarioDriver.class.getCanonicalName();
  }
  
  /**
   * calculate a unique jdbc driver prefix from a database entry. 
   * @param entry the database environment entry
   * @return a unique jdbc url prefix.  
   */
  public String buildUniqueJdbcDriverPrefix( DatabaseEnvironmentEntry entry)
  {
    return jdbcURLPrefix
        + entry.getProcessScenarioID()
        + JDBC_DRV_SEPERATOR
        + entry.getJdbcdriver();
  }
  
  public String extractScenarioIdentifier( String url)
  {
    if( url.startsWith(jdbcURLPrefix) == false)
    {
      return url;
    }
    
    int idxSeperator  = url.indexOf(JDBC_DRV_SEPERATOR);
    return url.substring(jdbcURLPrefix.length(), idxSeperator );
  }

  /**
   * Builds a jdbc url
   * @param entry
   * @return the delegate url, or the plain jdbc url for drivers in global scope
   */
  public String buildDelegateJdbcUrl( DatabaseEnvironmentEntry entry)
  {
    // if driver using global scope, standard jdbc url is used
    if( entry.isDriverScopeScenario() == false)
    {
      return entry.getJdbcurl();  
    }

    return buildUniqueJdbcDriverPrefix(entry) + JDBC_URL_SEPERATOR + entry.getJdbcurl();
  }
  
  /**
   * returns the jdbc url part from a delegate jdbcurl string
   * @param url
   * @return the jdbcurl part
   */
  public String extractJdbcUrlFromDelegate( String url)
  {
    if( url.startsWith(jdbcURLPrefix) == false)
    {
      return url;
    }
    
    // Only the first separator counts. Everything after it, including further backslashes, is
    // passed to the real driver.
    int idxSeperator  = url.indexOf(JDBC_URL_SEPERATOR);
    return url.substring( idxSeperator + JDBC_URL_SEPERATOR.length() );
  }
  
  /**
   * returns the jdbc driver indirection from a delegateurl
   * @param url
   * @return the jdbc indirection, or null if the driver url is not valid
   */
  public String extractDriverReferenceFromDelegateURL( String url)
  {
    if( url.startsWith(jdbcURLPrefix) == false)
    {
      return null;
    }
    
    // The part before the separator is exactly what buildUniqueJdbcDriverPrefix produced, so it
    // works as the lookup key in scenarioDriverMap.
    int idxSeperator  = url.indexOf(JDBC_URL_SEPERATOR);
    return url.substring( 0, idxSeperator );
  }

  
  
  /**
   * returns the delegate driver for a jdbc url
   * @param url
   * @return driver, or null if there is no responsible driver
   */
  public Driver obtainDriverDelegate( String url)
  {
    // Returns null for foreign URLs and for delegate URLs whose driver was not loaded by
    // ensureDriverLoaded or has already been released.
    if( url.startsWith(jdbcURLPrefix) == false)
    {
      return null;
    }
    
    String driverReference = extractDriverReferenceFromDelegateURL(url);
    if( driverReference == null)
    {
      return null;
    }
   
    return scenarioDriverMap.get(driverReference);
  }
  
  /**
   * releases a driver 
   * @param entry
   */
  public void releaseDriver( DatabaseEnvironmentEntry entry)
  {
    // The key is rebuilt from the entry. Nothing happens unless a delegate was registered for this
    // scenario and driver.
    String driverReference = buildUniqueJdbcDriverPrefix(entry);
    // instantiated via delegate
    if( scenarioDriverMap.containsKey(driverReference))
    {
      Driver driver = scenarioDriverMap.get(driverReference);
      try
      {
        DriverManager.deregisterDriver( driver);
      }catch (SQLException e) 
      {
        LogHelper.logError("failed to deregister driver " + driverReference, e);
      }
      // The delegate leaves the map even when deregistration failed; that failure is only logged.
      scenarioDriverMap.remove(driverReference);
    } 
  }

  /**
   * release all drivers for a scenario referred by the scenario identifier
   * @param scenarioIdentifier
   */
  public void releaseDriverForScenario( String scenarioIdentifier)
  {
    List<String> elementsToRelease = new ArrayList<String>();
    
    // Scenario identifiers are compared exactly, so releasing "S1" leaves delegates of "S10" in
    // place.
    for( String driverReference : scenarioDriverMap.keySet())
    {
      if( scenarioIdentifier.equals(extractScenarioIdentifier(driverReference)))
      {
        elementsToRelease.add(driverReference);
      }
    }
    
    for( String driverReference : elementsToRelease)
    {
      OrchestraJdbcScenarioDriver driver = scenarioDriverMap.get(driverReference);
      try
      {
        // Deregistration failures are ignored here, unlike releaseDriver, which logs them.
        DriverManager.deregisterDriver( driver);
      }catch (SQLException e) 
      {}
      scenarioDriverMap.remove(driverReference);
    }
  }
}
