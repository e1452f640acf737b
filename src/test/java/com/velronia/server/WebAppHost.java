/*
 * Builds and starts an embedded Tomcat for the web root and, when run through main, keeps it
 * serving until the server is shut down.
 */
package com.velronia.server;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The web app's host: an embedded Tomcat that serves the web root htdocs/webapps/ROOT, with its
 * WEB-INF/web.xml, on a local port, and does no more. The web jobs are driven over HTTP through it
 * where the program's own start stops first.
 *
 * Run from the project's root, after mvn -q test-compile:
 *   java -cp target/test-classes:target/classes:$(cat target/classpath.txt) com.velronia.server.WebAppHost 43222
 */
public class WebAppHost {

	public static Tomcat start(int port) throws LifecycleException {
		Tomcat tomcat = new Tomcat();
		// Tomcat's work and temporary files go under target/tomcat, away from the sources.
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// The connector listens on the loopback address only, at the given port.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.getConnector().setPort(port);
		// An empty context path mounts the web root at the server's root URL.
		Context context = tomcat.addWebapp("", new File("htdocs/webapps/ROOT").getAbsolutePath());
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		return tomcat;
	}

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(args.length > 0 ? Integer.parseInt(args[0]) : 43222);
		// getLocalPort reports the port actually bound, which differs from the argument when 0 is
		// passed.
		System.out.println("Serving htdocs/webapps/ROOT on http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/");
		// await blocks the main thread until the server is told to shut down.
		tomcat.getServer().await();
	}
}
