/*
 * Starts an embedded server from a fixed inline configuration. main builds a ServerConfig on port
 * 53222 that is not secure, has no base directory or filter, a timeout of 0 and two URL mappings.
 * It then passes this to EmbeddedServer, sets the application directory, starts the server and
 * calls await2. A VelroniaException from either call is printed and main returns.
 */
package com.velronia.server;

import com.velronia.commons.exception.VelroniaException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

/**
 * Instantiates an instance of the embedded Tomcat and starts the server.
 */
public class TomcatLauncher {
	public static void main(String[] args) {
		/**
		 * Configuration parameters.
		 */
		ServerConfig config = new ServerConfig() {
			@Override
			public int getPort() {
				return 53222;
			}

			@Override
			public boolean isSecure() {
				return false;
			}

			@Override
			public String getBaseDir() {
				return null;
			}

			@Override
			public String getContextPath() {
				return "";
			}

			@Override
			public int getTimeout() {
				return 0;
			}

			@Override
			public Filter getFilter() {
				return null;
			}

			@Override
			public List<UrlMapping> getUrlMappings() {				
				// A new list holding two anonymous mappings is built on each call, so callers
				// never share one list.
				List<UrlMapping> mappings = new ArrayList<UrlMapping>();
				mappings.add(new UrlMapping() {
					@Override
					public String getTitle() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getPath() {
						return "";
					}
					
					@Override
					public String getMessage() {
						return StringDecoder.decode("");
					}

					@Override
					public String getLabel() {
						return StringDecoder.decode("");
					}

					@Override
					public String getDescription() {
						return StringDecoder.decode("");
					}
				});
				
				mappings.add(new UrlMapping() {
					@Override
					public String getTitle() {
						return StringDecoder.decode("");
					}
					
					@Override
					public String getPath() {
						return "";
					}
					
					@Override
					public String getMessage() {
						return StringDecoder.decode("");
					}

					@Override
					public String getLabel() {
						return StringDecoder.decode("");
					}

					@Override
					public String getDescription() {
						return StringDecoder.decode("");
					}
				});

				return mappings;
			}
		};
		
		
		EmbeddedServer tomcat = new EmbeddedServer(config);
		
		tomcat.setAppDir(StringDecoder.decode(""));
		try {
			tomcat.start(null, 9999, 9998, 9997);
			System.out.println(StringDecoder.decode(""));
			// Reached only when start returned without throwing.
			tomcat.await2();
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
	}
}
