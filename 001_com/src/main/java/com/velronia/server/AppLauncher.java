/*
 * Starts an embedded Tomcat from a hard-coded settings object and then blocks until it shuts down.
 * An anonymous ServerSettings supplies port 53222 and two WebAppInfo entries built from decoded
 * strings. It also reports itself disabled, with no filter, zero max threads and a null base
 * directory. EmbeddedTomcatLauncher takes these settings, gets its base directory set directly,
 * and is started with a null first argument and three further integers.
 */
package com.velronia.server;

import com.velronia.extractor.exceptions.ProcessingException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

/**
 * Test launcher for the embedded tomcat. 
 */
public class AppLauncher {
	
	public static void main(String[] args) {
		ServerSettings settings = new ServerSettings() {
			
			@Override
			public String getDocBase() {
				return "";
			}
			
			@Override
			public Filter getFilter() {
				return null;
			}
			
			@Override
			public int getMaxThreads() {
				return 0;
			}
			
			@Override
			public List<WebAppInfo> getApps() {
				// A new list with two fresh WebAppInfo instances is built on every call, so
				// callers never share one list.
				List<WebAppInfo> l = new ArrayList<WebAppInfo>();
				l.add(new WebAppInfo() {
					
					@Override
					public String getVersion() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getUrl() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getPath() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getDisplayName() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getDescription() {
						return "";
					}
				});
				l.add(new WebAppInfo() {
					
					@Override
					public String getVersion() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getUrl() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getPath() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getDisplayName() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getDescription() {
						return "";
					}
				});
				return l;
			}
			
			@Override
			public String getBaseDir() {
				return null;
			}
			
			@Override
			public int getPort() {
				return 53222;
			}
			
			@Override
			public boolean isEnabled() {
				return false;
			}
		};

		EmbeddedTomcatLauncher tomcat = new EmbeddedTomcatLauncher(settings);
		// The base directory is set on the launcher itself before start, while the settings' own
		// getBaseDir returns null.
		tomcat.setBaseDir(StringDecoder.decode(""));
		try {
			tomcat.start(null, 9999, 9998, 9997);
			System.out.println(StringDecoder.decode(""));
			// Blocks the main thread after startup; a ProcessingException from start or from this
			// wait is only printed, and main then returns.
			tomcat.awaitShutdown();
		} catch (ProcessingException e) {
			e.printStackTrace();
		}
	}

}
