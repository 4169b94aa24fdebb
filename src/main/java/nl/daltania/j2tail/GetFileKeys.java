/*
 * Builds a per-session map from display names to file paths using the comma-separated "files"
 * property, then prints "ok" followed by each display name on its own line. Each listed key names
 * another property that holds a path. An existing file is listed under the key itself; otherwise
 * the path's last part is used as a wildcard pattern within its directory, and each match is
 * listed. The map is put into the session as "filesMap" before it is filled, so GetTailText can
 * later look up paths by display name.
 */
package nl.daltania.j2tail;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Servlet implementation class GetFileKeys
 */
public class GetFileKeys extends HttpServlet
{
  public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    HttpSession session = request.getSession( true );
    LinkedHashMap<String,String> filesMap = new LinkedHashMap<String,String>();
    // A fresh map replaces any earlier one on each call, so names from a previous call do not
    // linger; entries added below still reach the session because it holds this same object.
    session.setAttribute( "filesMap", filesMap );

    ServletHelper.initialize( getServletContext() );
    
    response.setContentType( "text/html" );
    PrintWriter out = response.getWriter();

    try
    {
      out.println( "ok" );
      
      String files = ServletHelper.properties.getProperty( "files" );
      if ( files != null )
      {
        // Entries are used as they stand, so "a, b" looks up the properties "a" and " b".
        String[] keys = files.split( "," );
        for ( String key : keys )
        {
          add( filesMap, key );
        }
        
        Set<String> displayNames = filesMap.keySet();
        for ( String displayName : displayNames )
        {
          out.println( displayName );
        }
      }

      out.close();
    }
    catch ( Exception ex )
    {
      out.println( "error" );
      out.println( StringEscapeUtils.escapeHtml4( ex.toString() ) );
      out.close();
      ServletHelper.logger.error( "GetFileKeys", ex );
    }
  }
  
  private void add( LinkedHashMap<String,String> filesMap, String key )
  {
    String path = ServletHelper.properties.getProperty( key );

    if ( path != null )
    {
      File f = new File( path );

      if ( f.exists() && f.isFile() )
      {
        // The escaped key is both the map key and the printed name, so the client must send that
        // same escaped form back as "key" for GetTailText to find it.
        filesMap.put( StringEscapeUtils.escapeHtml4( key ), path );
      }
      else
      {
        // For "/var/log/app*.log" this gives the directory "/var/log/" and the pattern "app*.log",
        // so "/var/log/app1.log" is listed as "app1.log - key".
        String dir = FilenameUtils.getFullPath( path );
        File d = new File( dir );
        if ( d.exists() && d.isDirectory() )
        {
          String fileName = FilenameUtils.getName( path );
          File[] files = d.listFiles( (FileFilter)new WildcardFileFilter( fileName ));
          for ( File file : files )
          {
            filesMap.put( StringEscapeUtils.escapeHtml4( file.getName() + " - " + key ), file.getAbsolutePath() );
          }
        }
      }
    }    
  }
}
