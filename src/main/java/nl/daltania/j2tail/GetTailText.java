/*
 * Sends a chosen file's newly available bytes on each request, keeping the file and its open
 * streams in the session so that each call continues where the last one stopped. With reload=true,
 * the path is looked up in the session's "filesMap" by the "key" parameter, as filled by
 * GetFileKeys, and the file is reopened from its start. Otherwise the stored streams are reused.
 * The reply is "add", the file's last-modified time and length, then the escaped bytes read now,
 * or "error" and the escaped exception text on failure.
 */
package nl.daltania.j2tail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Servlet implementation class GetTailText
 */
public class GetTailText extends HttpServlet
{
  public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
  {
    HttpSession session = request.getSession( true );

    File file = (File)session.getAttribute( "file" );
    FileInputStream fileInputStream = (FileInputStream)session.getAttribute( "fileStream" );
    BufferedInputStream bufferedInputStream = (BufferedInputStream)session.getAttribute( "bufferedStream" );
    
    response.setContentType( "text/html" );
    PrintWriter out = response.getWriter();
    
    try
    {
      ServletHelper.initialize( getServletContext() );

      LinkedHashMap<String,String> filesMap = ( LinkedHashMap<String,String> )session.getAttribute( "filesMap" );
      String key = request.getParameter( "key" );

      String path = filesMap.get( key );
      
      // The old streams are closed before new ones are opened, so a reload does not keep the
      // previous file handle. Reading then restarts at byte 0, so the first reply after a reload
      // carries the whole current content.
      if( request.getParameter( "reload" ).compareTo( "true" ) == 0 )
      {
        if( bufferedInputStream != null )
        {
          bufferedInputStream.close();
        }
        
        if( fileInputStream != null )
        {
          fileInputStream.close();          
        }
        
        file = new File( path );
        fileInputStream = new FileInputStream( file );
        bufferedInputStream = new BufferedInputStream( fileInputStream );
      }
      
      out.println( "add" );
      // Time and length come from File and are queried afresh on each call, letting the client
      // compare them between polls regardless of the stream position.
      out.println( Long.toString( file.lastModified() ) );
      out.println( Long.toString( file.length() ) );

      // Only bytes that can be read without blocking are taken; when there are none, the reply is
      // just the three header lines.
      int bytesAvailable = bufferedInputStream.available();
      
      if( bytesAvailable > 0 )
      {
        byte[] bytes = new byte[bytesAvailable];
        
        bufferedInputStream.read( bytes );

        // The bytes are decoded with the platform default charset before HTML escaping.
        out.print( StringEscapeUtils.escapeHtml4( new String( bytes ) ) );
      }
      
      out.close();

      // The file and streams are stored after output, so the next call without reload reads on
      // from the current position.
      session.setAttribute( "file", file );
      session.setAttribute( "fileStream", fileInputStream );
      session.setAttribute( "bufferedStream", bufferedInputStream );
    }
    catch( Exception ex )
    {
      out.println( "error" );
      out.println( StringEscapeUtils.escapeHtml4( ex.toString() ) );
      out.close();
      ServletHelper.logger.error( "GetTailText", ex );
    }
  }
}
