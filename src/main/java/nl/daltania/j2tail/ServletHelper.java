/*
 * Sets up process-wide logging and settings once, from files in a home directory named by an
 * environment variable that is derived from the web application's context path. For context
 * "/j2tail", the variable is J2TAIL_HOME and the files are "j2tail-log4j.xml" or
 * "j2tail-log4j.properties", plus "j2tail.properties", in that directory. The initialize method
 * stores the context, configures log4j, then checks the home directory and loads the settings into
 * the public static properties that the servlets read. The name helpers all read the stored
 * context, so they must only run after initialize has set it.
 */
package nl.daltania.j2tail;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

public class ServletHelper
{
  public static Logger logger = null;
  public static Properties properties = null;
  /**
   * Set only once the properties have loaded; from then on, initialize returns true at once.
   */
  private static Boolean _initialized = false;
  private static ServletContext _context = null;

  private static String getServletName()
  {
    // The context path "/j2tail" gives "j2tail". The root context, whose path is "", gives
    // "j2tail" too.
    String contextPath = _context.getContextPath();
    return contextPath.isEmpty() ? "j2tail" : contextPath.substring( 1 );
  }

  private static String getServletHomePathVariableName()
  {
    // A context path of "/tail" gives "TAIL_HOME".
    return getServletName().toUpperCase() + "_HOME";
  }

  private static String getServletHomePath()
  {
    String servletHomePath = System.getenv( getServletHomePathVariableName() );
    
    if( servletHomePath == null )
    {
      // An unset variable becomes the empty string, which is what initializeServlet checks for.
      servletHomePath = "";
    }
    
    return servletHomePath;
  }
  
  private static String getPropertiesFilePrefix()
  {
    // With the variable unset, the prefix is just the separator followed by the name, so the log4j
    // files are looked for at the filesystem root.
    return getServletHomePath() + File.separatorChar + getServletName().toLowerCase();
  }
  
  private static String getLog4jPropertiesFileName()
  {
    return getPropertiesFilePrefix() + "-log4j.properties";
  }

  private static String getLog4jXMLFileName()
  {
    return getPropertiesFilePrefix() + "-log4j.xml";
  }
  
  private static String getServletPropertiesFileName()
  {
    return getPropertiesFilePrefix() + ".properties";
  }
  
  private static Properties loadProperties( File propertiesFile )
  {
    try( FileInputStream servletPropertiesStream = new FileInputStream( propertiesFile ) )
    {
      Properties servletProperties = new Properties();
      servletProperties.load( servletPropertiesStream );
      return servletProperties;
    }
    catch( Exception ex )
    {
      // Only ever called with the servlet properties file, which is why the message names that
      // file.
      logger.error( "Failure reading " + getServletPropertiesFileName() + ". Unable to execute " + getServletName() + "." );
      return null;
    }
  }
  
  private static void initializeLog4j()
  {
    // The logger must exist before initializeServlet and loadProperties run, since both log
    // through it.
    logger = Logger.getLogger( getServletName() );
    
    // The XML configuration takes precedence over the properties one; if neither exists,
    // BasicConfigurator sends log output to the console.
    if( new File( getLog4jXMLFileName() ).exists() )
    {
      DOMConfigurator.configure( getLog4jXMLFileName() );
      logger.info( "Using " + getLog4jXMLFileName() + " for log4j configuration." );
    }
    else if( new File( getLog4jPropertiesFileName() ).exists() )
    {
      PropertyConfigurator.configure( getLog4jPropertiesFileName() );
      logger.info( "Using " + getLog4jPropertiesFileName() + " for log4j configuration." );
    }
    else
    {
      BasicConfigurator.configure();
      logger.info( "Using default log4j configuration." );
    }
  }
  
  private static Boolean initializeServlet()
  {
    String servletHomePath = getServletHomePath();
    
    // BAD 1: getServletHomePathVariableName() is not set
    if( servletHomePath.isEmpty() )
    {
      logger.error( getServletHomePathVariableName() + " is not set. Unable to execute " + getServletName() + "." );
      return false;
    }
    
    File servletHome = new File( servletHomePath );
    
    // BAD 2: getServletHomePath() does not exist
    if( !servletHome.exists() )
    {
      logger.error( getServletHomePath() + " does not exist. Unable to execute " + getServletName() + "." );
      return false;
    }
    
    // BAD 3: getServletHomePath() is not a directory
    if( !servletHome.isDirectory() )
    {
      logger.error( getServletHomePath() + " is not a directory. Unable to execute " + getServletName() + "." );
      return false;
    }
    
    File servletPropertiesFile = new File( getServletPropertiesFileName() );
    
    // BAD 4: getServletPropertiesFileName() does not exist
    if( !servletPropertiesFile.exists() )
    {
      logger.error( getServletPropertiesFileName() + " not found. Unable to execute " + getServletName() + "." );
      return false;
    }
    
    // All is well?
    properties = loadProperties( servletPropertiesFile );

    // BAD 5: properties file could not be loaded?
    if( properties == null )
    {
      return false;
    }

    // GOOD...
    logger.info( getServletName() + " initialized." );
    _initialized = true;
    return true;
  }

  /**
   * Synchronized so that concurrent first requests to either servlet run the setup only once.
   */
  public static synchronized Boolean initialize( ServletContext servletContext )
  {
    if( _initialized ) return true;
    // After a failed first attempt, _context stays set while _initialized stays false, so every
    // later call returns false without trying again.
    if( _context != null ) return false;
    // The context is stored before anything else because every name helper reads it.
    _context = servletContext;
    initializeLog4j();
    return initializeServlet();
  }
}
