/*
 * Answers site-data requests by writing text listings to the servlet response; the request's
 * action parameter selects pages, one page, categories, upload images, all templates or one
 * template. Each no-writer display method sets the content type, wraps the response output stream
 * in a PrintWriter, hands it to the overload of the same name and flushes it, logging any
 * IOException instead of rethrowing. Each writer overload prints a fixed three-line header, one
 * built line per record and a closing line. Database listings use the inherited dbConnection and
 * request and response fields, and step through rows with getCurrent and moveToNext.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExMAPPING;
import com.velronia.sradef.db.TreeBuilder;
import com.velronia.sradef.db.StringQuery;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.SradefFileUtils;
import com.velronia.sradef.util.SiteManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class SiteSyncronizer extends RequestHelper {

	private static final String EMPTY = "";

	/**
	 * Renders list of templates
	 * Available Templates as a WebService
	 * 
	 * @param out
	 * 
	 */
	private void writeTemplateList ( final PrintWriter out ) {
		out.println ( StringDecoder.B(""));
		out.println ( "");
		out.println ( StringDecoder.B(""));

		// Each template yields one line holding its name, main category, sub category and
		// directory path, in the order the TemplateManager singleton returns them.
		List<Template> list = TemplateManager.getInstance().findByPrefix(null);
		for ( int i=0; i < list.size(); i++ ) {
			out.println ( new StringBuilder (StringDecoder.B("") )
				.append ( list.get(i).getTemplateName())
				.append ( StringDecoder.B("") )
				.append ( StringDecoder.B("") )
				.append ( list.get(i).getMainCategory())
				.append ( StringDecoder.B("") )
				.append ( StringDecoder.B("") )
				.append ( list.get(i).getSubCategory() )
				.append ( StringDecoder.B("") )
				.append ( StringDecoder.B("") )
				.append ( list.get(i).getDirectory().getPath() )
				.append ( StringDecoder.B("") )
				.toString () );
		}

		out.println ( StringDecoder.B(""));
	}

	/**
	 * Dispatches the request by its action parameter
	 * 
	 * @return always true
	 */
	@Override
	public boolean handle () {
		// A missing or whitespace-only site parameter falls back to the site name SiteManager
		// derives from the request.
		String siteName = request.getParameter( "");
		if ( siteName == null || siteName.trim().length() == 0 )
			siteName = SiteManager.getInstance().getSiteName( request );
		String mycat = request.getParameter ( "" );
		// A null action writes the page list by default; an action matching none of the branches
		// writes nothing, and handle still returns true.
		String action=request.getParameter(  StringDecoder.B(""));
		if ( action == null )
			displayPageList ( siteName);
		else if ( action.equals ( StringDecoder.B("")) ) {
			try {
				// The parse only checks the category value; the unparsed string is what gets
				// passed on. For example "12" reaches displayPage, while "12a", " 12" or a missing
				// parameter (parseInt(null)) throw NumberFormatException and produce the error
				// output instead.
				Integer.parseInt(mycat);
				displayPage ( siteName, mycat );
			} catch (NumberFormatException e) {
				displayError ( StringDecoder.B(""), StringDecoder.B(""));
			}
		}
		else if ( action.equals ( StringDecoder.B("")) )
			displayCategoryList ( siteName );
		else if ( action.equals ( StringDecoder.B("")) )
			displayImageList ( siteName );
		else if ( action.equals (  StringDecoder.B("")) ) 
		 	displayTemplateList  ();
		else if ( action.equals (  StringDecoder.B("")) ) 
			displayOneTemplate ();
		
		return true;
	}

	/**
	 * Writes the list of templates to the response
	 */
	private void displayTemplateList ( ) {
		response.setContentType (   StringDecoder.B("") );
		try {
			ServletOutputStream os = response.getOutputStream();
			// PrintWriter on a raw OutputStream buffers its output, so the flush below is what
			// pushes the text to the client; the writer is never closed here.
			PrintWriter out = new PrintWriter(os);
			writeTemplateList ( out );
			out.flush();	
		} catch (IOException e) {
			// Only the message text is logged here, not the stack trace.
			LoggingFW.log( 40000 , this , e.getMessage() );
		}
	}


	/**
	 * Displays a specific template.
	 */
	protected void displayOneTemplate ( ) {
		String name=request.getParameter( StringDecoder.B(""));
		// The lookup result may be null; the writer overload handles that case itself.
		final Template template =TemplateManager.getInstance().findByName(name );
		response.setContentType (   StringDecoder.B("") );
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayOneTemplate ( out, template );
			out.flush();	
		} catch (IOException e) {
			LoggingFW.log( 40000 , this , e.getMessage() );
		}
	}

	/**
	 * Displays a specific template
	 * 
	 * @param out
	 * @param template
	 */
	protected void displayOneTemplate ( final PrintWriter out , final Template template ) {
		out.println ( StringDecoder.B("") );
		out.println ( "" );
		out.println ( StringDecoder.B("") );

		// With no template, one line follows the header and the method returns early, so the
		// closing line at the end of the method is not written.
		if ( template == null ) {
			out.println ( StringDecoder.B(""));
			return ;
		}

		// The header, footer, center body and meta files are each passed through FileUtil2.escape
		// and written on their own line in that order. An IOException partway through skips the
		// rest of the block, but the closing line is still printed.
		try {
			final String templateMeta= FileUtil2.escape ( template.getHeaderFile() );
			out.println ( new StringBuilder ( StringDecoder.B("") ).append (templateMeta).append ( StringDecoder.B("" )).toString() );
			final String templateNavi= FileUtil2.escape ( template.getFooterFile() );
			out.println ( new StringBuilder ( StringDecoder.B("") ).append ( templateNavi ).append (  StringDecoder.B("" )) .toString() );
			final String template_body= FileUtil2.escape ( template.getCenterBodyFile() );
			out.println ( new StringBuilder ( StringDecoder.B("") ).append ( template_body ).append (  StringDecoder.B("" )) .toString() );
			final String template_view = FileUtil2.escape ( template.getTemplateMetaFile() );
			out.println ( new StringBuilder ( StringDecoder.B("") ).append ( template_view ).append (  StringDecoder.B("" )) .toString() );

			// Each entry of the template's resources directory becomes a URL: the controller path,
			// the template directory name and the file name joined together.
			final File[] images=template.getResourcesDir().listFiles();
			final String webUrl = StaticConfig.getInstance().getControllerPath() +  StringDecoder.B("") + template.getDirectory().getName() + StringDecoder.B("");
			out.println ( StringDecoder.B(""));
			for ( int i=0; i < images.length; i++ )  
				out.println( new StringBuilder ( StringDecoder.B("")).append ( webUrl ).append ( images[i].getName() ).append ( StringDecoder.B("")).toString() ) ;
			out.println ( StringDecoder.B(""));
		} catch (IOException e) {
			LoggingFW.log( 40000 , this , e.getMessage() , e );
		}

		out.println ( StringDecoder.B("") );
	}
		
	/**
	 * Renders Category List
	 * 
	 * @param siteName
	 */
	protected void displayCategoryList (final String siteName ) {
		response.setContentType (   StringDecoder.B("") );
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayCategoryList( out, siteName );
			out.flush();	
		} catch (IOException e) {
			LoggingFW.log( 40000 , this , e.getMessage() );
		}
	}

	/**
	 * Renders Category List
	 * 
	 * @param out
	 * @param siteName
	 */
	protected void displayCategoryList(final PrintWriter out, final String siteName ) {
		out.println ( StringDecoder.B("") );
		out.println ( "" );
		out.println ( StringDecoder.B("") );
		


		// The query returns a row count, and rows are read only when it is positive. The do/while
		// reads the current row before calling moveToNext, so the first row is read without an
		// advance; a count of zero leaves just the header and closing lines.
		final TreeBuilder treeBuilder = new TreeBuilder( dbConnection );
		try {
			// The site name is passed through SradefFileUtils.trimmedOrEmpty before the suffix is
			// appended.
			final int length =  treeBuilder.query( SradefFileUtils.trimmedOrEmpty(siteName) + StringDecoder.B("")  );
			if ( length > 0 ) {
				do {
					out.println ( new StringBuilder (StringDecoder.B(""))
						.append ( treeBuilder.getCurrent().getCATID().toString() )
						.append ( StringDecoder.B("") )
						.append ( treeBuilder.getCurrent().getPARENTID().toString() )
						.append ( StringDecoder.B("") )
						.append ( treeBuilder.getCurrent().getDESCRIPTION() )
						.append ( StringDecoder.B("") )
						.append ( treeBuilder.getCurrent().getPARENTTREE() )
						.append ( StringDecoder.B("") )
						.toString () );
				} while ( treeBuilder.moveToNext() );
			}
		} 
		catch (SQLException e) {
			// A SQLException is logged with its stack trace, and the closing line below is still
			// printed, so the listing stays terminated even when the query fails.
			LoggingFW.log( 40000 , this , e.getMessage() , e );
		}
		
		out.println ( StringDecoder.B("") );
	}
	


	/**
	 * Displays list of images available for this site
	 * 
	 * @param siteName
	 */
	protected void displayImageList (final String siteName ) {
		response.setContentType(  StringDecoder.B("") );
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayImageList ( out, siteName );
			out.flush();	
		} catch (IOException e) {
			LoggingFW.log( 40000 , this , e.getMessage() );
		}
	}

	/**
	 * Renders the list of images available for this site
	 * 
	 * @param out
	 * @param siteName
	 */
	protected void displayImageList ( final PrintWriter out , String siteName ) {
		out.println ( StringDecoder.B("") );
		out.println ( "" );
		out.println ( StringDecoder.B("") );
		
		// siteName is reassigned from the site name to that site's upload directory path. All
		// later uses in this method refer to the path.
		siteName  = new FileUpload().getUploadPathForAnySite( "", siteName );
		final File imagesAll=new File ( siteName );
		// A missing upload directory yields one line after the header and an early return, without
		// the closing line.
		if ( !imagesAll.exists() ) {
			out.println ( StringDecoder.B("") );
			return ;
		}

		File[] images = imagesAll.listFiles();
		for ( int i=0; i < images.length; i++ ) {
			File file=images[i];
			// The URL prefix comes from getUploadPath for the current request, not from the
			// siteName argument. The timestamp is the file's lastModified value in milliseconds.
			out.println( new StringBuilder ( StringDecoder.B("") ) 
					.append(  new FileUpload().getUploadPath(  "" , false, request ) )
					.append ( file.getName() )
					.append ( StringDecoder.B("") )
					.append ( file.lastModified() )
					.append ( StringDecoder.B("" )) 
					.toString() );  
		}
		out.println ( StringDecoder.B("") );
	}


	/**
	 * Renders list of pages
	 * 
	 * @param siteName
	 */
	protected void displayPageList ( final String siteName  ) {
		response.setContentType(   StringDecoder.B("") );
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayPageList ( out, siteName );
			out.flush();	
		} catch (IOException e) {
			LoggingFW.log( 40000 , this , e.getMessage() );
			
		}
	}

	/**
	 * Render list of pages
	 * 
	 * @param out
	 * @param siteName
	 */
	protected void displayPageList(final PrintWriter out, final String siteName ) {
		out.println ( StringDecoder.B(""));
		out.println ( "");
		out.println (  StringDecoder.B(""));

		// Each loaded row gives one line with its ID, short name, last-modified time in
		// milliseconds and category ID. The header-and-closing framing and the row-count guard
		// work as in the category list.
		StringQuery query = new StringQuery( dbConnection );
		try {
			final int length = query.load(   SradefFileUtils.trimmedOrEmpty(siteName)   );
			if ( length > 0 ) {
				do {
					out.println ( new StringBuilder ( StringDecoder.B("") )
						.append ( query.getCurrent().getID().toString() )
						.append (  StringDecoder.B("") )
						.append ( query.getCurrent().getSHORTNAME() )
						.append ( StringDecoder.B("") )
						.append ( query.getCurrent().getLASTMODIFIED().getTime() )
						.append ( StringDecoder.B("") )
						.append ( query.getCurrent().getCATID() )
						.append ( StringDecoder.B("") )
						.toString() );
						
				} while ( query.moveToNext() );
			}
		}
		catch (SQLException e) {
			LoggingFW.log( 40000 , this , e.getMessage() , e );
		}
		
		
		out.println ( StringDecoder.B("") );
	}

	/**
	 * Display the specific page
	 * 
	 * @param siteName
	 * @param shortName
	 */
	protected void displayPage(final String siteName, final String shortName ) {
		response.setContentType(   StringDecoder.B("") );
		try {
			ServletOutputStream os = response.getOutputStream();
			PrintWriter out = new PrintWriter(os);
			displayPage( out, siteName, shortName );
			out.flush();	
		} catch (IOException e) {
			LoggingFW.log( 40000 , this , e.getMessage() );
		}

	}

	/**
	 * Renders specific page
	 * 
	 * @param out
	 * @param siteName
	 * @param shortName
	 */
	protected void displayPage( final PrintWriter out, final String siteName, final String shortName ) {
		out.println ( StringDecoder.B("" ));
		out.println ( "" );
		out.println ( StringDecoder.B("" ));
		
		final SradefFileUtils sradefFileUtil=new SradefFileUtils();
		// handle passes the category request value here as shortName, and the mapping is looked up
		// by it together with the site name. Description, keyword and site name are written as
		// empty text when null. The other fields are appended as they come, so a null string field
		// prints as "null".
		final ExMAPPING mapping = sradefFileUtil.findMapping( dbConnection, shortName, siteName  );
		out.println ( new StringBuilder ( StringDecoder.B( "" )).append( mapping.getCATID() ).append (  StringDecoder.B("" )).toString() );
		out.println ( new StringBuilder ( StringDecoder.B( "" )).append( mapping.getCREATEDON().getTime() ).append (  StringDecoder.B("" )).toString() );
		out.println ( new StringBuilder ( StringDecoder.B("" ) ).append( mapping.getDESCRIPTION()  == null ? "" : mapping.getDESCRIPTION()  ).append (  StringDecoder.B("" )).toString()  );
		out.println ( new StringBuilder ( StringDecoder.B("" ) ).append( mapping.getKEYWORD()  == null ? "" : mapping.getKEYWORD()  ).append (  StringDecoder.B("" )).toString()  );
		out.println ( new StringBuilder ( StringDecoder.B("" ) ).append( mapping.getLASTMODIFIED().getTime()   ).append (  StringDecoder.B("" )).toString()  );
		out.println ( new StringBuilder ( StringDecoder.B("" ) ).append( mapping.getSHORTNAME()   ).append (  StringDecoder.B("" )).toString()  );
		out.println ( new StringBuilder ( StringDecoder.B( "" ) ).append( mapping.getSITENAME()   ==null ? "" : mapping.getSITENAME()   ).append (  StringDecoder.B("" )).toString()  );
		out.println ( new StringBuilder ( StringDecoder.B( "" ) ).append( mapping.getSUBJECT()  ).append (  StringDecoder.B("" )).toString()  );
		
		// The mapping's rendered content from SradefFileUtils.renderMapping is written as a single
		// line after the field lines.
		out.println ( new StringBuilder ( StringDecoder.B("" ) ).append (   sradefFileUtil.renderMapping ( dbConnection, mapping, false, request, null ) ).append (  StringDecoder.B("" )).toString()  );

		out.println ( StringDecoder.B("" ));
	}

}
