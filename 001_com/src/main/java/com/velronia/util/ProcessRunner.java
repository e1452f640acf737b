package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import unnamed.StringDecoder;

/**
 * Class for creating a process and parsing STDOUT and STDERR.
 */
public class ProcessRunner {

	private boolean closeInput = false;

	public int runCapture(String[] command, StringBuffer out, StringBuffer err, int timeout) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		int r = 0;
		r = runWithTimeout(command, o, e, null, timeout);
		if (r >= 0) {
			// Wait a small amount of time before accessing the output. This is to ensure that the streams have updated contents in them.
			FileUtil2.sleep(500);
			if (out != null) {
				out.append(new String(o.toByteArray()));
			}
			if (err != null) {
				err.append(e.toString());
			}
		}
		return r;
	}

	public int run(String string) {
		return runWithTimeout(new String[] { string }, null, null, null, 0);
	}

	public int runWithInput(String[] string, OutputStream outputStream, OutputStream outputStream2, String[] input) {
		return runProcess(string, outputStream, outputStream2, input, null, 0);
	}

	public int runCaptureWithTimeout(String[] string, StringBuffer runOutput, StringBuffer stringBuffer, int timeout) {
		return runCapture(string, runOutput, stringBuffer, timeout);
	}

	public int runSingle(String commandWithArguments, OutputStream stdoutConsumer, OutputStream stderrConsumer, String[] input) {
		return runWithTimeout(new String[] { commandWithArguments }, stdoutConsumer, stderrConsumer, null, 0);
	}

	public boolean tryStart(String[] argv, String[] envp) {
		boolean result = false;

		try {
			Runtime.getRuntime().exec(argv, envp);
			result = true;
		} catch (Exception ex) {
			LoggingFW.logException(40000, this, ex.getMessage(), ex);
		}
		return result;
	}

	public int runCapture(String[] string, StringBuffer runOutput, StringBuffer stringBuffer) {
		return runCapture(string, runOutput, stringBuffer, 0);
	}

	/**
	 *
	 * @param command
	 * @param out
	 * @param err
	 * @param envp
	 *            Environment passed to the process
	 * @param inputLines
	 *            Lines written to the input of the process, may be null
	 * @param timeout
	 *            Timeout in milliseconds, 0 or less waits until the process ends
	 * @return exit code, -100 on timeout or -1 on error
	 */
	public int runProcess(String[] command, OutputStream out, OutputStream err, String[] envp, String[] inputLines, int timeout) {

		int result = 0;

		try {
			final Process p = Runtime.getRuntime().exec(command, envp);
			final StreamPumper errorPumper = new StreamPumper(this, p.getErrorStream(), "", err);
			final StreamPumper outputPumper = new StreamPumper(this, p.getInputStream(), "", out);
			errorPumper.start();
			outputPumper.start();

			// Provide input to the process and close its input stream if requested
			try {
				if (inputLines != null && inputLines.length > 0) {
					final OutputStream os = p.getOutputStream();

					// We let the data be written to the input of the process in a different thread. This allows the caller to the issue commands interactively to
					// the program and get response.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							for (String data : inputLines) {
								FileUtil2.sleep(1000);
								try {
									os.write((data + FileUtil2.NEWLINE).getBytes());
									os.flush();
								} catch (IOException e) {
									LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
								}
							}
						}
					};
					Thread thread = new Thread(r);
					thread.start();
				}

				if (closeInput) {
					p.getOutputStream().close();
				}

				if (timeout <= 0) {
					result = p.waitFor();
				} else {
					if (p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
						result = p.exitValue();
					} else {
						result = -100;
					}
				}

			} catch (InterruptedException ex) {
				LoggingFW.logException(40000, this, ex.getMessage(), ex);
				result = -1;
			}

		} catch (IOException ex) {
			LoggingFW.logException(40000, this, ex.getMessage(), ex);
			result = -1;
		}

		return result;
	}

	public int runSingleCapture(String command, StringBuffer out, StringBuffer err) {
		return runCapture(new String[] { command }, out, err);

	}

	/**
	 * Closes the input after starting the process.
	 */
	public void closeInputAfterStart() {
		closeInput = true;
	}

	/**
	 * Leaves the input open after starting the next process again.
	 */
	public void reset() {
		closeInput = false;
	}

	public static void main(String[] args) {
		new ProcessRunner().runSingle(StringDecoder.decode(""), System.out, System.err, null);
	}

	public int runWithTimeout(String[] cmd, OutputStream stdout, OutputStream stderr, String[] envp, int timeoutInMS) {
		return runProcess(cmd, stdout, stderr, envp, null, timeoutInMS);
	}

}
