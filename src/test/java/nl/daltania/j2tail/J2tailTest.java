/*
 * Serves the webapp from one embedded Jetty server under three context paths and checks its
 * plain-text HTTP answers. The home folder is rebuilt once with an application log, a logs folder
 * and a properties file naming the keys app, logs and missing. The static server is shared by all
 * tests. Each test calls get and compares the body, whose first line gives a status word such as
 * ok, add or error. Only the tailing test appends to the log file.
 */
package nl.daltania.j2tail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the application through its web.xml in an embedded Jetty. J2TAIL_HOME is set by the build
 * to a folder that is filled here. Each context has its own class loader; "/nohome" looks for the
 * unset NOHOME_HOME, the root context "/" for J2TAIL_HOME.
 */
public class J2tailTest
{
  /**
   * If J2TAIL_HOME is unset, getenv returns null, the File constructor throws NullPointerException
   * and class initialisation fails.
   */
  private static final File home = new File( System.getenv( "J2TAIL_HOME" ) );
  private static final File log = new File( home, "app.log" );
  private static Server server;

  @BeforeClass
  public static void start() throws Exception
  {
    // Deleted first because write appends, so leftovers from an earlier run would change the
    // expected byte counts.
    FileUtils.deleteDirectory( home );
    write( log, "one <1>\n" );
    write( new File( home, "logs/a.log" ), "a\n" );
    write( new File( home, "logs/b.txt" ), "b\n" );
    write( new File( home, "j2tail.properties" ), "files=app,logs,missing\napp=" + log + "\nlogs=" + home
      + "/logs/*.log\nmissing=" + home + "/none.log\n" );
    // Port 0 lets the system pick a free port, which get reads back from the first connector.
    server = new Server( 0 );
    server.setHandler( new ContextHandlerCollection( context( "/j2tail" ), context( "/nohome" ), context( "/" ) ) );
    server.start();
    // Installed process-wide so cookies from the GetFileKeys call are sent with the later
    // GetTailText calls of the same test.
    CookieHandler.setDefault( new CookieManager() );
  }

  @AfterClass
  public static void stop() throws Exception
  {
    server.stop();
  }

  private static WebAppContext context( String contextPath )
  {
    WebAppContext context = new WebAppContext( "src/main/webapp", contextPath );
    context.setExtraClasspath( "target/classes" );
    return context;
  }

  private static void write( File file, String text ) throws IOException
  {
    // The true flag appends, and any missing parent folders such as logs are created.
    FileUtils.writeStringToFile( file, text, StandardCharsets.UTF_8, true );
  }

  private static String get( String path ) throws IOException
  {
    int port = ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
    try ( InputStream in = new URL( "http://localhost:" + port + path ).openStream() )
    {
      return IOUtils.toString( in, StandardCharsets.UTF_8 );
    }
  }

  @Test
  public void listsPlainFilesAndWildcardMatches() throws IOException
  {
    // b.txt fails the *.log pattern, and none.log does not exist, so neither is listed.
    assertEquals( "ok\napp\na.log - logs\n", get( "/j2tail/GetFileKeys" ) );
    assertEquals( "ok\napp\na.log - logs\n", get( "/GetFileKeys" ) );
  }

  @Test
  public void tailsWholeFileThenAppendedText() throws Exception
  {
    get( "/j2tail/GetFileKeys" );
    // "one <1>\n" is 8 characters, and the angle brackets come back HTML-escaped.
    assertEquals( "add\n" + log.lastModified() + "\n8\none &lt;1&gt;\n", get( "/j2tail/GetTailText?key=app&reload=true" ) );
    write( log, "two\n" );
    // Appending "two\n" adds 4 bytes, so the size becomes 8 + 4 = 12 and only the new text is
    // returned.
    assertEquals( "add\n" + log.lastModified() + "\n12\ntwo\n", get( "/j2tail/GetTailText?key=app&reload=false" ) );
  }

  @Test
  public void answersErrorForMissingReloadOrUnknownKey() throws IOException
  {
    get( "/j2tail/GetFileKeys" );
    assertTrue( get( "/j2tail/GetTailText?key=app" ).startsWith( "error\njava.lang.NullPointerException" ) );
    assertTrue( get( "/j2tail/GetTailText?key=none&reload=true" ).startsWith( "error\njava.lang.NullPointerException" ) );
  }

  @Test
  public void logsUnsetHomeAndAnswersError() throws IOException
  {
    StringWriter logged = new StringWriter();
    Logger.getLogger( "nohome" ).addAppender( new WriterAppender( new SimpleLayout(), logged ) );
    // contains is used rather than startsWith, so the error may follow other text.
    assertTrue( get( "/nohome/GetFileKeys" ).contains( "error\njava.lang.NullPointerException" ) );
    assertTrue( logged.toString().contains( "NOHOME_HOME is not set." ) );
  }
}
