package com.velronia.commons.util.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Parses the performance records of logging events and passes them to a PerformanceViewer
 */
public class PerfViewerAppender  extends AppenderSkeleton {

	PerformanceViewer viewer;
	
	public boolean requiresLayout() {
		return false;
	}

	public PerfViewerAppender(PerformanceViewer viewer) {
		this.viewer	= viewer;
	}

	private PerformanceInfo parsePerformanceLine( String line ) {
		String [] tokens	= new String[10];
		int pos				= 0;
		StringBuffer buf	= new StringBuffer( 512 );
		
		// The contents are temperarily broken into various fields using a comma separator ( , )
		for ( int ii = 0 ; ii < line.length() ; ii++ )
			if ( line.charAt( ii ) == ',' && pos < 10 ) {
				tokens[ pos++ ]	= buf.toString().trim();
				buf.setLength( 0 );
			} else {
				buf.append( line.charAt( ii ) );
			}
		
		// Extract the information about the record
		PerformanceInfo pi	= new PerformanceInfo( Integer.parseInt( tokens[5] ), Long.parseLong( tokens[6] ) );
		pi.setEnterClassName( tokens[8] );
		pi.setEnterMessage( buf.toString().trim() );
		pi.setExitClassName( tokens[8] );
		pi.setExitMessage( buf.toString().trim() );

		pi.setSourceIP(  tokens[0] );
		pi.setThreadName(  tokens[4] );
		pi.setEnterTime( Long.parseLong( tokens[1] ) );
		pi.setExitTime( Long.parseLong( tokens[2] ) );
		
		return pi;
	}


	public void close() {
		// Does nothing
	}

	protected void append(LoggingEvent event) {

		viewer.addRecord( parsePerformanceLine( event.getRenderedMessage() ) );


	}

}
