package com.velronia.dkim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <P>
 * Output stream filter that ends every line written with &lt;CR&gt;&lt;LF&gt;, whether
 * the input ends it with &lt;CR&gt;, &lt;LF&gt; or &lt;CR&gt;&lt;LF&gt;.
 * 
 *
 */
public class CrlfOutputStream extends FilterOutputStream 
{    
	protected boolean atLineStart = true;
	// state machine values and state
	protected int lineState;
	/**
	 * The normal state.
	 */
	protected final static int stateText = 0;
	/**
	 * We've hit a carriage return.  We can undergo the following transitions:
	 * <ul>
	 * <li> to stateText - we see any byte value but CR or LF
	 * <li> to stateAfterCR - we see a carriage return
	 * <li> to stateAfterLF - we see a linefeed
	 * </ul>
	 */
	protected final static int stateAfterCr = 1;
	/**
	 * We've hit a linefeed.
	 * We can undergo the following transitions:
	 * <ul>
	 * <li> to stateText - we see any byte value but CR or LF
	 * <li> to stateAfterCR - we see a carriage return
	 * <li> to stateAfterLF - we see a linefeed
	 * </ul>
	 */
	protected final static int stateAfterLf = 2;

	/**
	 * Construct the CrlfOutputStream.  Assume we start at the
	 * beginning of a line.  Setup the state machine.  Pass this
	 * information to the parent class.
	 *
	 * @param output  The OutputStream on which to apply the CRLF
	 *                filter.
	 */
	public CrlfOutputStream(OutputStream output)
	{
		super(output);
		lineState = stateAfterLf;
	}

	/**
	 * This method writes length bytes from byte array source to the
	 * underlying stream starting at offset.
	 *
	 * @param source  The Input array
	 * @param offset  The offset into the input array at which to
	 *                start taking bytes to write.
	 * @param length  The number of bytes to take from source.
	 * @exception  IOException
	 *               Some I/O error.
	 */
	@Override
	public synchronized void write(byte[] source, int offset, int length)
			throws IOException 
			{
		int i, segmentStart, segmentLength;

		segmentStart = offset;
		/**
		 * Do while we have enough length of the input array left to
		 * process.
		 */
		for (i = offset; i < offset + length; i++) {
			/**
			 * Decide what to do based on the next input byte.  Depending
			 * on our state, different writes will be done.
			 */
			switch (source[i]) {
			case '\r':
				/** Calculate the length of the chunk to copy over to the output. */
				segmentLength = i - segmentStart;
				writeSegment(source, segmentStart, segmentLength);
				out.write('\r');
				out.write('\n');
				atLineStart = true;
				segmentStart = i + 1;
				lineState = stateAfterCr;
				break;

			case '\n':
				/*
				 * Treat a CR/LF combination as one, not two end of lines.
				 */
				while(true) {
					if (lineState != stateAfterCr) {
						segmentLength = i - segmentStart;
						writeSegment(source, segmentStart, segmentLength);
						out.write('\r');
						out.write('\n');
						atLineStart = true;
					}
					segmentStart = i + 1;
					lineState = stateAfterLf;
					break;
				}
				break;
				
			default:
				lineState = stateText;
				break;
			}
		}
		/**
		 * Copy over any bytes left over into the segment being built.
		 */
		if (offset + length > segmentStart) {
			segmentLength = (offset + length) - segmentStart;
			writeSegment(source, segmentStart, segmentLength);
			atLineStart = false;
		}
	}
	
	/**
	 * Do basic CR/LF filtering on a single byte.
	 *
	 * @param ch The byte to write.
	 * @exception IOException
	 *              Some I/O error.
	 */
	@Override
	public void write(int ch) throws IOException {
		switch (ch) {
		case '\r':
			out.write('\r');
			out.write('\n');
			atLineStart = true;
			lineState = stateAfterCr;
			break;

		case '\n':
			/*
			 * Treat a CR/LF combination as one, not two end of lines.
			 */
			while(true) {
				if (lineState != stateAfterCr) {
					out.write('\r');
					out.write('\n');
					atLineStart = true;
				}
				lineState = stateAfterLf;
				break;
			}
			break;

		default:
			out.write(ch);
			atLineStart = false;
			lineState = stateText;
			break;
		}
	}
	
	/**
	 * Add an end of line sequence if the (unfiltered output) stream is
	 * not at a line start.
	 * @exception IOException
	 */
	public void endLine() throws IOException {
		if(lineState == stateText) {
			out.write('\r');
			out.write('\n');
			lineState = stateAfterCr;
		}
	}
	
	/**
	 * Write the segment to the underlying stream.  Subclasses
	 * can override this method to get at the segments
	 * of bytes as they are written.
	 * @param b buffer
	 * @param o offset
	 * @param l length
	 * @exception IOException
	 *              Some I/O error.
	 */

		protected void writeSegment(byte[] b, int o, int l) throws IOException
		{
			out.write(b, o, l);
		}
		
}
