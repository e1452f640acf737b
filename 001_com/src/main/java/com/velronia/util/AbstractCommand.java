/*
 * Assembles an external command as text, one entry after another separated by a decoded EOL, then
 * splits that text back into tokens and runs them through ProcessRunner, logging both the command
 * and its output. Subclasses supply the executable, work directory, arguments, options, title,
 * label, source path and value wrapping. execute uses only the path entries from appendPaths,
 * while runAndReport calls prepare first and then builds the full writeReport layout. toText
 * returns the same text without running anything, and both run methods turn failures into integer
 * codes instead of throwing.
 */
package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.exception.VelroniaException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Builds a line-separated command description and runs it as an external
 * process.
 */
public abstract class AbstractCommand {

	/**
	 * Level values 1 to 4; the logging calls in this class pass their own numeric levels rather
	 * than these.
	 */
	public final static int LEVEL_INFO = 1;

	public final static int LEVEL_WARN = 2;

	public final static int LEVEL_DEBUG= 3;

	public final static int LEVEL_ERROR= 4;

	protected static final String EMPTY_TEXT = "";

	/**
	 * Applied in writeReport to the EOL itself, directly after the banner entry.
	 */
	protected abstract String wrapValue(String value);
	
	/**
	 * Builds the command from the path section only and runs it.
	 * @return the exit code carried by a failure, 4 on an unexpected error, otherwise 2
	 */
	public int execute() {
		final StringBuffer sb = new StringBuffer();
		String EOL =     
		StringDecoder.decode("");  
		try {
			// Only the executable path and the work-directory entry are built here; the longer
			// writeReport layout is not used.
			appendPaths(sb, EOL);
			// Split on the same EOL that was appended between entries, and the resulting tokens go
			// straight to runProcess as the command array.
			Tokenizer parser = new Tokenizer(sb.toString(), EOL);

			runProcess(parser.getTokens());
		} catch (VelroniaException ex) {
			LoggingFW.log( 40000, this ,  ex.getMessage() );
			// A code of zero or less falls through to the final return 2, the same value as a
			// normal run; a nonexistent executable gives 1 through resolveInputPath.
			if (ex.getErrorCode() > 0) {
				return ex.getErrorCode();
			}
		} catch (Throwable ex) {
			// Any other error, including runtime exceptions from the tokenizer or process runner,
			// maps to 4.
			LoggingFW.log( 40000, this ,  ex.getMessage() );
			return 4;
		}
		return 2;
		
	}

	protected String getPrefix() {
		return StringDecoder.decode("");
	}

	protected abstract void prepare();

	/**
	 * A relative getExecutable() path is resolved against the current working directory by File. A
	 * failed existence check throws with error code 1, which the run methods return as is. Each
	 * call repeats the check, so writeReport checks twice.
	 */
	protected String resolveInputPath() throws VelroniaException {
	    final File file = new File( getExecutable() );
	    if (!file.exists()) {
            throw new VelroniaException( StringDecoder.decode("") + getExecutable() , 1 );
        }
		return file.getAbsolutePath();
	}

	protected String getFooter() {
		return StringDecoder.decode("");
	}
	
	protected abstract String getSourcePath() throws VelroniaException;
	
	/**
	 * Joins the properties whose keys carry the expected prefix, one per line.
	 * @param props Properties contain additional arguments
	 * @return A string representation of the list of those properties
	 */
	protected String joinProperties(String EOL, Properties props) {
		// Every matching entry, the first included, is preceded by EOL, so a non-empty result
		// starts with a separator. Properties that are empty or have no matching key give "".
		// Entries follow Hashtable key enumeration, which has no defined order.
		StringBuffer sb = new StringBuffer();
		for (Enumeration<?> en = props.keys(); en.hasMoreElements();) {
			String key = en.nextElement().toString();
			
			if (!key.startsWith(
					StringDecoder.decode("") 
					)) {
				continue;
			}
			
			String value = props.getProperty(key);
			// The first and later entries differ only in the decoded text placed between EOL and
			// the value.
			if (sb.length() == 0) {
				sb.append( EOL ).append(
						StringDecoder.decode(""));
				sb.append(value);
			} else {
			sb.append(EOL).append(
																				
					StringDecoder.decode("")
															
					).append(value);
			}
		}
		return sb.toString();
	}
	
	protected abstract String getTitle();

	protected abstract String getLabel();
	
	protected void runProcess(String command[]) {
		// The whole command is logged joined into one string before anything runs.
		LoggingFW.log( 20000, EMPTY_TEXT,  
				StringDecoder.decode("") + FileUtil2.join(command, 
						StringDecoder.decode(""))  );
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream 
		baos = new ByteArrayOutputStream(  );
		// The same buffer is passed for both stream arguments, so the next log entry holds
		// whatever the runner writes to either; the final null is passed through unchanged.
		pr.runWithInput( command, baos, baos, null );
		LoggingFW.log( 20000, EMPTY_TEXT,  
				StringDecoder.decode("") 
				+ baos.toString() 
				);
	}
	

	/**
	 * Tries two fixed candidate paths in order and returns the absolute path of the first one that
	 * exists. If neither exists, it logs a message and returns a decoded fallback string.
	 */
	protected String findTool() {
		File file = new File(StringDecoder.decode(""));
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		file = new File(StringDecoder.decode(""));
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		LoggingFW.log( 30000, this,  
		StringDecoder.decode(""));
		return StringDecoder.decode("");
	}
	
	protected abstract String getWorkDir();
	
	/**
	 * Entry order is command order: the resolved executable comes first, then the work-directory
	 * entry as in appendPaths, then the fixed and subclass-supplied entries. Every entry ends with
	 * EOL except the describeLog tail, which comes last and is empty when no log file exists. A
	 * VelroniaException from resolveInputPath or getSourcePath stops the build partway and leaves
	 * sb partly filled.
	 */
	protected void writeReport(StringBuffer sb, String EOL) 
										throws VelroniaException {
		
		sb.append( resolveInputPath() ).append(EOL);
		
		sb.append( StringDecoder.decode("") )
		  .append(getWorkDir()).append(EOL);
		sb.append( prefixed( getArguments() )).append(EOL);
		sb.append( StringDecoder.decode("") )
		.append( resolveInputPath() ).append("").append(EOL);
		
		sb.append( StringDecoder.decode(""))
		.append(findTool()).append(EOL);
		sb.append( StringDecoder.decode(""))
		.append(EOL);
		sb.append( StringDecoder.decode(""))
		.append(EOL);
		sb.append( StringDecoder.decode(""))
		.append(EOL);
		sb.append(
				StringDecoder.decode(""))
				.append(getOptions()).append(EOL);
		
		sb.append( 
				StringDecoder.decode("")
				)
		.append(
				getTitle()
		).append(EOL);
		sb.append( StringDecoder.decode(""))
		.append(EOL);
		sb.append( StringDecoder.decode(""))
		.append(EOL);
		sb.append( StringDecoder.decode(""))
		.append( getSourcePath() ).append("").append(EOL); 
		
		sb.append( StringDecoder.decode(""))
		.append( getLabel() ).append("").append(EOL);
		sb.append( StringDecoder.decode(""))
		.append( getWorkDir() ).append(EOL);
		sb.append( StringDecoder.decode(""))
		.append( getLabel() ).append( getFooter() ).append(EOL);
		sb.append( StringDecoder.decode(""))
		.append( getLabel() ).append( getPrefix() ).append(EOL);
		// The banner is followed by wrapValue(EOL) and then a plain EOL, so the subclass decides
		// what sits between the banner and the log entry.
		sb.append( StringDecoder.decode(""))
		.append( getBanner() ).append(wrapValue(EOL)).append(EOL); 
		
		sb.append( describeLog() );
	}
	
	/**
	 * Writes the executable path and the work-directory entry, each ending with EOL; these match
	 * the first two entries of writeReport.
	 */
	protected void appendPaths(StringBuffer sb, String EOL) 
			throws VelroniaException {
		sb.append( resolveInputPath() ).append(EOL);
		sb.append( StringDecoder.decode("") )
		.append(getWorkDir()).append(EOL);
	}
	
	public int runAndReport(boolean shouldOpen) {
		try {
			// prepare() runs before writeReport calls any of the subclass getters.
			prepare();

			StringBuffer sb = new StringBuffer();

			final String EOL = StringDecoder.decode("");
			writeReport(sb, EOL);
			
			Tokenizer parser = new Tokenizer(sb.toString(), EOL);
			runProcess(parser.getTokens());
			
			// printResult runs, always with verbose true, only after runProcess has returned; an
			// exception thrown earlier skips it.
			if (shouldOpen) {
				printResult(true);
			}
			
		} catch (VelroniaException pex) {
			LoggingFW.log(40000, this, pex.getMessage());
			// Same mapping as execute: a positive code is returned, anything else falls through to
			// 2.
			if (pex.getErrorCode() > 0) {
				return pex.getErrorCode();
			}
		} catch (Throwable ex) {
			LoggingFW.log(40000, this, ex.getMessage());
			return 4;
		}
		return 2;
	}

	/**
	 * Returns the decoded prefix plus the absolute path of a fixed log file when that file exists.
	 * Otherwise it logs a note and returns "", so writeReport appends nothing.
	 */
	protected String describeLog() {
	    File log = new File( StringDecoder.decode("")  );
	    if (log.exists()) {
	        return
	        StringDecoder.decode(""
	                )
	        + log.getAbsolutePath();
	    } else {
            LoggingFW.log( 20000, EMPTY_TEXT,  
            StringDecoder.decode("") ); 
	    }
	    return "";
	}

	/**
	 * Returns an empty string for null and the value as is when it has no
	 * blank spaces.
	 * 
	 * @param value
	 *            a blank-delimited set of non-quoted words
	 */
	protected String quoteIfSpaced(String value) {
		if (value == null) {
			return "";
		}
		if ( value.indexOf( ' ') == -1 ) {
			return value;
		}
		return "" +value 
				
				
				+  "";
	}


	/**
	 * Builds the full text or the path-only text without running it. A VelroniaException is logged
	 * and the text appended up to that point is still returned; other throwables propagate to the
	 * caller.
	 */
	public String toText(boolean inclusive) {
		StringBuffer sb = new StringBuffer();
		String EOL =     
		StringDecoder.decode("");
		try {
			if (inclusive) {
				writeReport(sb, EOL);
			} else {
				appendPaths(sb, EOL);
			}
			
		} catch (VelroniaException ex) {
			LoggingFW.log( 40000, this ,  
							StringDecoder.decode("")
							+ ex.getMessage()  );
			
		} 
		return sb.toString();
	}
	
	protected abstract String getArguments();
	
	/**
	 * A null value is appended as the text "null" by string concatenation.
	 */
	protected String prefixed(String value) {
		return StringDecoder.decode("") 
		+ value;
	}
	
	protected abstract String getExecutable();
	
	/**
	 * Runs a three-element command: a fixed decoded program, one of two decoded options chosen by
	 * hasVerbose, and the work directory. The buffer starts at 4096 bytes and grows as needed. The
	 * log entry holds args[1], a CRLF and the captured output.
	 */
	public void printResult(boolean hasVerbose) {
		ProcessRunner pr = new ProcessRunner();
		final String args[] = new String[3];
		args[0] = StringDecoder.decode("");
		args[1] = hasVerbose ? StringDecoder.decode("") 
								: StringDecoder.decode("");
		args[2] = getWorkDir();

		ByteArrayOutputStream 
				baos = new ByteArrayOutputStream( 2048*2 );
		pr.runWithInput( args, baos, baos, null );
		LoggingFW.log( 20000, EMPTY_TEXT,  
				StringDecoder.decode("") 
				+ args[1]  
			+ "\r\n"
				+ baos.toString()  );

	}
	
	protected abstract String getOptions();
	
	protected String getBanner() {
		return StringDecoder.decode("");
	}
}
