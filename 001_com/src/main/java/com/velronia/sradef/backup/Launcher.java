/*
 * Runs a backup in two stages. launchProcess starts a separate Java process with a file found
 * under the settings location and a temporary file name as arguments. main, in that process, may
 * redirect output to files, pauses, calls startService, pauses again and exits. startService tries
 * extractArchive up to four times, lists backup files, builds a command line from settings and
 * runs it, handing the child's two output streams to RequestWrapper objects. As a BuildListener,
 * the instance prints each Ant event raised while the archive is expanded.
 */
package com.velronia.sradef.backup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

import unnamed.StringDecoder;

import com.velronia.util.FileUtils;
import com.velronia.x.build.AntRunner;
import com.velronia.common.exceptions.ProcessingException;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;

/**
 * Expands the backup archive through Ant and then starts the backup process.
 * Ant build events are echoed to the standard output.
 */
public class Launcher implements BuildListener {

	public static boolean	started		= false;
	public static String 		lastMessage	= "";
	/**
	 * These are set only by redirectOutput, so main flushes them only when redirection was
	 * requested.
	 */
	private static PrintStream outStream;
	private static PrintStream errStream;
	public static boolean 		failed	= false;
	/**
	 * Resolved once when the class loads and passed as the last argument to the launched process.
	 */
	public static final String tempFileName		=  FileUtils.resolvePath(StringDecoder.decode(""));

	/**
	 * Launches the backup file as a separate process
	 *
	 */
	public static void launchProcess() {
		// the backup file
		File file = new File(ServerConfig.getInstance().getSettingsFile(), StringDecoder.decode(""));
		// launch the backup
		String[] commandArray = new String[4];
		// When the file is missing, only a message is printed and no process starts.
		if ( file.exists() ) {
			commandArray[0] =  getJavaExecutable() ;
			commandArray[1] =  StringDecoder.decode("");
			commandArray[2] =  file.getAbsolutePath();
			commandArray[3] =  tempFileName;
			try {
				String dir = ServerConfig.getInstance().getHomeDir();
				System.out.println( StringDecoder.decode("") + FileUtils.join ( commandArray, StringDecoder.decode("") ) );
				System.out.println( StringDecoder.decode("") + dir );
				// The child runs in the configured home directory when that is non-blank,
				// otherwise in this process's directory. The returned Process is not kept.
				if ( dir != null && dir.trim().length() > 0 ) {
					Runtime.getRuntime().exec(commandArray, null, new File(dir) );
				} else {
					Runtime.getRuntime().exec(commandArray, null);
				}
			} catch (IOException ex) {
				System.err.println( StringDecoder.decode("") + ex.getMessage() );
			}
		} else {
			System.out.println( StringDecoder.decode("") );
		}
	}
	public void messageLogged(BuildEvent event) {
		System.out.println( StringDecoder.decode("") + event.getMessage() );
	}

	public void buildFinished(BuildEvent event) {
		System.out.println( StringDecoder.decode("") + event.getMessage() );
	}

	public static void main(String[] args) {
		boolean doRedirect = true;
		// A first argument equal to the fixed flag keeps output on the console. Any other call
		// sends both streams to files.
		if ( args.length > 0 && args[0].equals( StringDecoder.decode("")) ) {
			doRedirect = false;
			System.out.println( StringDecoder.decode("") );
		} else {
			redirectOutput();
		}
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {}
		System.err.println( StringDecoder.decode("") +
				FileUtils.formatDate(System.currentTimeMillis()) + StringDecoder.decode("")   );
		System.out.println( StringDecoder.decode("") +
			FileUtils.formatDate(System.currentTimeMillis() ) + StringDecoder.decode("")   );
		Launcher launcher = new Launcher();
		launcher.startService();
		try {
			// After startService returns, whatever its result, this waits ten seconds, flushes and
			// exits with status 0, which also ends any threads still running.
			Thread.sleep(10000);
		} catch (InterruptedException e1) {}
		System.out.println( StringDecoder.decode(""));
		if ( doRedirect ) {
			errStream.flush();
			outStream.flush();
		}
		System.exit(0);
	}

	/**
	 * Returns true both when there is no build file to run and when the Ant build succeeds. It
	 * returns false only when runBuild throws, and that result is what startService retries on.
	 */
	private boolean	extractArchive() {
		// expand the archive if necessary
		System.out.println( StringDecoder.decode(""));
		File file = ServerConfig.getInstance().getSettingsFile();
		File buildFile = new File(file, "");
		if ( buildFile.exists() == false ) {
			return true;
		}
		AntRunner ant = new AntRunner();
		try {
			System.out.println( StringDecoder.decode("") );
			ant.runBuild(buildFile.getAbsolutePath(), this, null);
			return true;
		} catch (Exception ex) {
			System.err.println( StringDecoder.decode("") + ex.getMessage() );
			return false;
		}
	}
	private static String getJavaExecutable() {
		// A system property takes precedence, and the setting is used only as its default.
		return System.getProperty(StringDecoder.decode(""), Settings.getInstance().getString(StringDecoder.decode(""))); 
	}

	public void taskStarted(BuildEvent event) {
		System.out.println(StringDecoder.decode("")+event.getTask().getTaskName());		
	}

	private static void redirectOutput() {
		try {
			// The streams are buffered, so text reaches the files only when flushed, which main
			// does just before exiting. If a file cannot be opened, output stays on the console.
			outStream = new PrintStream ( new BufferedOutputStream(new FileOutputStream(StringDecoder.decode(""))));
			errStream = new PrintStream ( new BufferedOutputStream(new FileOutputStream(StringDecoder.decode(""))));
			System.setErr(errStream);
			System.setOut(outStream);
		} catch (IOException ex) {
			System.out.println( StringDecoder.decode("") + ex.getMessage() );
		}
	}
	public void targetFinished(BuildEvent event) {
		System.out.println( StringDecoder.decode("") + event.getTarget().getName() );		
	}

	/**
	 * Throws when the directory is missing. Otherwise it returns one line per file ending in
	 * either suffix, each with a fixed prefix and a line separator, so two matching files give two
	 * lines.
	 */
	private String listBackupFiles() throws ProcessingException {
		File backupDir = new File(StringDecoder.decode(""));
		if ( true != backupDir.exists() ) {
			throw new ProcessingException ( StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")) );
		}
		String [] fileArray = backupDir.list( new FilenameFilter() {
			public boolean accept(File file, String name) {
				if ( name.endsWith(StringDecoder.decode("")) || name.endsWith ( StringDecoder.decode("")) ) {
					return true;
				} else {
					return false;
				}
			}
		}) ;
		StringBuffer sb = new StringBuffer(512);
		for ( int i=0; i < fileArray.length; i++) {
			sb.append ( StringDecoder.decode("") ).append ( fileArray[i] ).append ( FileUtils.LINE_SEPARATOR ) ;
		}
		System.out.println ( StringDecoder.decode("") + sb.toString() );
		return sb.toString();
	}

	public void buildStarted(BuildEvent event) {
		System.out.println( StringDecoder.decode("") + event.getMessage() );
	}
	/**
	 * @return false if the archive could not be expanded or the backup files could not be listed
	 */
	public boolean startService() {
		boolean success = false, wait = false;
		System.out.println( StringDecoder.decode("") + System.getProperty(StringDecoder.decode("") ) );
		int i = 0, max = 4;
		// Each failed attempt is followed by a five-second pause, the last one included, so four
		// failures take about twenty seconds. Success on the second try prints 2.
		for ( i=0; i < max; i++) {
			if ( extractArchive() == true ) {
				success = true;
				System.out.println( StringDecoder.decode("") + ( i+1 ));
				break;
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {}
		}
		if ( true != success ) {
			logError ( StringDecoder.decode(""));
			return false;
		}
		// The whole file listing is passed as a single argument, followed by an empty string
		// argument.
		List commandList = new ArrayList();
		String backupFiles = null;
		try {
			backupFiles = listBackupFiles();
		} catch (ProcessingException e) {
			logError ( e.getMessage() );
			return false;
		}
		// the Java executable to run
		commandList.add( getJavaExecutable() );
		commandList.addAll ( FileUtils.splitArguments( Settings.getInstance ().getString( StringDecoder.decode("") ) ));
		commandList.add( StringDecoder.decode("") );
		commandList.add ( backupFiles );
		commandList.add ( "" );
		// A setting longer than three characters replaces the entire command with its own split
		// arguments, and only then does this wait for the child's exit code.
		if ( Settings.getInstance().getString ( StringDecoder.decode("")).length() > 3 ) {
			commandList.clear();
			String name = Settings.getInstance().getString ( StringDecoder.decode("") );
			commandList.addAll( FileUtils.splitArguments( name ) );
			wait = true;
		}
		// Start the jobs
		try {
			String s[] = new String[0];
			System.out.println( StringDecoder.decode("") + FileUtils.joinList(commandList, StringDecoder.decode("")) );
			// inherit the current environment
			Process p = Runtime.getRuntime().exec(
						(String []) commandList.toArray ( s ), null);
			RequestWrapper rwErr = new RequestWrapper(p.getErrorStream(), "");
			RequestWrapper rwOut = new RequestWrapper(p.getInputStream(), "");
			rwErr.start();
			rwOut.start();
			// Without waiting, the child is given five seconds before this returns, and it may
			// still be running afterwards.
			if ( wait ) {
				try {
					int result = p.waitFor();
					System.out.println( StringDecoder.decode("") + result );
				} catch (InterruptedException e) {}
			} else {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
			}
		} catch (IOException ex3) {
			logError( StringDecoder.decode("") + ex3.getMessage() );
		}
		// True is returned even when exec failed with an IOException, because that case is only
		// logged.
		return true;
	}
	private void logError(String message) {
		// When output is redirected, this writes to the error file, not the console.
		System.err.println(message);		
	}
	public void taskFinished(BuildEvent event) {
		System.out.println( StringDecoder.decode("") + event.getTask().getTaskName() );		
	}
	public void targetStarted(BuildEvent event) {
		System.out.println( StringDecoder.decode("") + event.getTarget().getName() );		
	}
}
