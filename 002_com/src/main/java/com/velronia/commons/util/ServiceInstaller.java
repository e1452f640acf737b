/*
 * Base class for installing, removing, starting and stopping a service by running an external
 * installer executable. Subclasses supply names, classes, paths and options through the abstract
 * getters. buildCommandLineForInstall and buildCommandLineForUninstall concatenate these values
 * into one StringBuffer, with a separator between arguments. installService and uninstallService
 * build that line, split it back into arguments with Tokenizer on the same separator, run it
 * through ProcessRunner and log the captured output; executeDryRun builds the line without running
 * it. Failures become the RETCODE_ constants returned to callers.
 */
package com.velronia.commons.util;

import com.velronia.util.ProcessRunner;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

import unnamed.StringDecoder;

public abstract class ServiceInstaller {

	/**
	 * Returned by installService and uninstallService; a VelroniaException with a positive code
	 * passes that code through, so a missing executable gives 1.
	 */
	public static final int RETCODE_LOADER_NOT_FOUND = 3;
	public static final int RETCODE_SUCCESS = 2;
	public static final int RETCODE_EXE_NOT_FOUND = 1;
	public static final int RETCODE_UNEXPECTED_ERROR = 4;

	protected static final String LOG_STR = "";

	/**
	 * Builds the install or uninstall command line without executing it.
	 * @return String
	 */
	public String executeDryRun(boolean installMode){
		// If building fails, the exception is logged and the partial line built so far is still
		// returned.
		StringBuffer sb = new StringBuffer();
		
		// The dry run joins arguments with this separator, not the one used when the command is
		// actually executed.
		String separator = StringDecoder.decode("");

		try {
			if(installMode){
				buildCommandLineForInstall(sb, separator);
			}else{
				buildCommandLineForUninstall(sb, separator);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
		return sb.toString();
	}
	
	protected String getDisplayName(String serviceName){
		return StringDecoder.decode("")+serviceName;
	}
	
	protected abstract String getStartClass();
	
	/**
	 * A relative file name is resolved against the working directory; a missing file throws with
	 * RETCODE_EXE_NOT_FOUND.
	 */
	protected String getAbsolutePathForServiceExe() throws VelroniaException{
		File f = new File(getServiceExeFileName());
		if(!f.exists()) throw new VelroniaException(StringDecoder.decode("")+getServiceExeFileName(), RETCODE_EXE_NOT_FOUND);
		return f.getAbsolutePath();
	}
	
	protected String getJavaHome() {
		File f = new File(StringDecoder.decode(""));
		if(f.exists()) return StringDecoder.decode("")+f.getAbsolutePath();
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode(""));
		// With no Java home found, nothing is appended at the end of the install line.
		return "";
	}

	protected abstract String getLogPath();
	
	protected String getStdoutFileName() {
		return StringDecoder.decode("");
	}

	protected void executeInstallerExe(String[] args){
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("")+FileUtil2.join(args, StringDecoder.decode("")));
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stdout and stderr go to the same buffer, so the log shows both streams together; the
		// process outcome is not checked.
		pr.runWithInput(args, out, out, null);
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("")+out.toString());
	}
	
	
	protected abstract String getServiceExeFileName();
	
	protected String getPidFile() {
		return StringDecoder.decode("");
	}

	
	protected String getStderrFileName() {
		return StringDecoder.decode("");
	}

	protected abstract String buildOptionsString(String separator);
	
	public int installService(boolean startService){
		try{
			// Runs before any command is built, so a subclass can create or verify the jar before
			// the installer refers to it.
			ensureJARFileExists();

			StringBuffer sb = new StringBuffer();
			String separator = "";
			buildCommandLineForInstall(sb, separator);

			// Tokenizer must split on the same separator the builder used, or the arguments will
			// not match what was assembled.
			Tokenizer t = new Tokenizer(sb.toString(), separator);
			executeInstallerExe(t.tokenize());

			if(startService) {
				// The service is started only after the installer process has returned.
				startStopService(true);
			}
			
		}catch(VelroniaException e){
			LoggingFW.log(40000, this, e.getMessage());
			// A VelroniaException whose code is zero or negative is only logged, and the method
			// goes on to return RETCODE_SUCCESS.
			if(e.getErrorCode()>0) return e.getErrorCode();
		}catch(Throwable t){
			LoggingFW.log(40000, this, t.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}
		return RETCODE_SUCCESS;
	}

	/**
	 * Only keys with the decoded prefix are used, and only their values are appended, each
	 * preceded by the separator. Properties enumeration follows hash order, so the option order is
	 * not fixed.
	 */
	protected String buildOptionsString(String separator, Properties p) {
		StringBuffer sb = new StringBuffer();
		for(Enumeration e = p.keys(); e.hasMoreElements();){
			String key = e.nextElement().toString();
			if(!key.startsWith(StringDecoder.decode(""))) continue;
			String val = p.getProperty(key);
			if(sb.length()==0){
				sb.append(separator).append(StringDecoder.decode("")).append(val);
			}else{
				sb.append(separator).append(StringDecoder.decode("")).append(val);
			}
		}
		return sb.toString();
	}

	protected abstract void ensureJARFileExists();

	protected abstract String getClassPathForLoader() throws VelroniaException;
	
	/**
	 * The argument order is fixed here. getAbsolutePathForServiceExe is called twice and checks
	 * for the file each time, and the log path is joined to the stdout and stderr names with no
	 * separator in between.
	 */
	protected void buildCommandLineForInstall(StringBuffer sb, String separator) throws VelroniaException {
		sb.append(getAbsolutePathForServiceExe()).append(separator);
		sb.append(StringDecoder.decode("")).append(getServiceName()).append(separator);
		sb.append(getDisplayName(getServiceDescription())).append(separator);

		sb.append(StringDecoder.decode("")).append(getAbsolutePathForServiceExe()).append("").append(separator);
		sb.append(StringDecoder.decode("")).append(getJVMDllPath()).append(separator);
		sb.append(StringDecoder.decode("")).append(separator);
		sb.append(StringDecoder.decode("")).append(separator);
		sb.append(StringDecoder.decode("")).append(separator);
		sb.append(StringDecoder.decode("")).append(getStartClass()).append(separator);
		sb.append(StringDecoder.decode("")).append(getStopClass()).append(separator);

		sb.append(StringDecoder.decode("")).append(separator);
		sb.append(StringDecoder.decode("")).append(separator);
		sb.append(StringDecoder.decode("")).append(getClassPathForLoader()).append("").append(separator);
		sb.append(StringDecoder.decode("")).append(getLogPath()).append("").append(separator);
		sb.append(StringDecoder.decode("")).append(getServiceName()).append(separator);

		sb.append(StringDecoder.decode("")).append(getLogPath()).append(getStdoutFileName()).append(separator);
		sb.append(StringDecoder.decode("")).append(getLogPath()).append(getStderrFileName()).append(separator);
		// No separator follows the PID file. When the options string comes from the Properties
		// helper, it starts with the separator itself.
		sb.append(StringDecoder.decode("")).append(getPidFile());

		sb.append(buildOptionsString(separator)).append(separator);
		// Java home is the last argument and is empty when its folder is missing.
		sb.append(getJavaHome());
	}
	
	protected abstract String getServiceDescription();
	
	protected String encloseWithQuotesIfNecessary(String s){
		// Null becomes an empty string, and a string with no space is returned unchanged.
		if(s==null) return "";
		if(s.indexOf(' ')==-1) return s;	// No spaces found -- quotes not necessary
		return ""+s+"";
	}
	
	
	protected abstract String getServiceName();

	protected void buildCommandLineForUninstall(StringBuffer sb, String separator) throws VelroniaException {
		// Uninstall needs only the executable path, one flag and the service name.
		sb.append(getAbsolutePathForServiceExe()).append(separator);
		sb.append(StringDecoder.decode("")).append(getServiceName()).append(separator);
	}


	public int uninstallService(){
		StringBuffer sb = new StringBuffer();
		String separator = "";

		try{
			buildCommandLineForUninstall(sb, separator);
			Tokenizer t = new Tokenizer(sb.toString(), separator);
			executeInstallerExe(t.tokenize());
		} catch(VelroniaException e){
			LoggingFW.log(40000, this, e.getMessage());
			if(e.getErrorCode()>0) return e.getErrorCode();
		} catch(Throwable t){
			LoggingFW.log(40000, this, t.getMessage());
			return RETCODE_UNEXPECTED_ERROR;
		}
		return RETCODE_SUCCESS;
	}

	/**
	 * Runs a fixed three-argument command (program, start or stop verb, service name). Exceptions
	 * are not caught here, so a failure inside installService leads to RETCODE_UNEXPECTED_ERROR
	 * after the service is already installed.
	 */
	public void startStopService(boolean start){
		ProcessRunner pr = new ProcessRunner();
		String args[] = new String[3];
		args[0] = StringDecoder.decode("");
		args[1] = start?StringDecoder.decode(""):StringDecoder.decode("");
		args[2] = getServiceName();
		// The 4 KB size is only an initial capacity; the buffer grows to hold longer output.
		ByteArrayOutputStream out = new ByteArrayOutputStream(4*1024);
		pr.runWithInput(args, out, out, null);
		LoggingFW.log(20000, LOG_STR, StringDecoder.decode("")+args[1]+"\r\n"+out.toString());
	}


	protected String getJVMDllPath() {
		// Two fixed locations are tried in order; if neither exists, a warning is logged and a
		// fixed default path is returned.
		File f = new File(StringDecoder.decode(""));
		if(f.exists()) return f.getAbsolutePath();
		File f2 = new File(StringDecoder.decode(""));
		if(f2.exists()) return f2.getAbsolutePath();
		LoggingFW.log(30000, this, StringDecoder.decode(""));
		return StringDecoder.decode("");
	}
	
	protected abstract String getStopClass();
}
