/*
 * Compares the classes listed in config/routes.xml with the handler classes found by scanning the
 * build's source folders, and fails on a repeated route name. All paths are relative, so the test
 * must run from the project root.
 */
package com.velronia.sradef.servlet.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The routes file that ServletHelperRegistry reads names every handler of the program once, under a
 * route name of its own.
 */
public class RoutesTest {

	@Test
	public void routesNameEveryHandlerOnce() throws Exception {
		NodeList routes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("config/routes.xml")).getDocumentElement().getElementsByTagName("route");
		Set<String> names = new HashSet<>();
		Set<String> routed = new TreeSet<>();
		for (int i = 0; i < routes.getLength(); i++) {
			Element route = (Element) routes.item(i);
			// HashSet.add returns false for a name already seen, which fails the test and names
			// the repeated route.
			assertTrue("route name used twice: " + route.getAttribute("name"), names.add(route.getAttribute("name")));
			routed.add(route.getAttribute("class"));
		}
		// Both sides are sorted sets, so a mismatch lists the extra or missing classes in order,
		// and a class routed under two names counts once.
		assertEquals(handlerClasses(), routed);
	}

	/** The concrete classes of the build that extend RequestHelper, directly or through other handlers: all of 002_com, and the 001_com files that no list leaves out. */
	private static Set<String> handlerClasses() throws Exception {
		// The lazy match takes the first public class declaration after the package line. It
		// captures the package, an optional abstract, the class name and its parent's simple name;
		// classes not declared public are never seen.
		Pattern decl = Pattern.compile("package\\s+([\\w.]+);.*?public\\s+(abstract\\s+)?class\\s+(\\w+)\\s+extends\\s+(\\w+)", Pattern.DOTALL);
		java.util.List<String[]> classes = new java.util.ArrayList<>();
		java.util.Map<String, String> parentOf = new java.util.HashMap<>();
		Set<String> excluded = new HashSet<>();
		try (Stream<Path> lists = Files.list(new File("excluded").toPath())) {
			// Every .txt file in the excluded folder lists paths, one per line. Each line is
			// compared with a walked path's string form, so it must match that form exactly.
			for (Path list : (Iterable<Path>) lists.filter(f -> f.toString().endsWith(".txt"))::iterator)
				excluded.addAll(Files.readAllLines(list));
		}
		try (Stream<Path> files = Stream.concat(Files.walk(new File("002_com/src/main/java").toPath()),
				Files.walk(new File("001_com/src/main/java").toPath()).filter(f -> !excluded.contains(f.toString())))) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = decl.matcher(new String(Files.readAllBytes(p), "UTF-8"));
				// Files whose names contain $ are skipped.
				if (m.find() && !p.getFileName().toString().contains("$")) {
					classes.add(new String[] { m.group(1) + "." + m.group(3), m.group(4), m.group(2) });
					// Parents are keyed by simple name, so two classes with the same name share
					// one entry, holding the last one read.
					parentOf.put(m.group(3), m.group(4));
				}
			}
		}
		Set<String> handlers = new TreeSet<>();
		for (String[] c : classes) {
			String parent = c[1];
			// Walks up the parents by simple name for at most 10 steps, and a parent outside the
			// scanned sources ends the walk. Only non-abstract classes that reach RequestHelper
			// are kept; abstract ones serve only as links in the chain.
			for (int depth = 0; parent != null && depth < 10; depth++) {
				if (parent.equals("RequestHelper")) {
					if (c[2] == null) handlers.add(c[0]);
					break;
				}
				parent = parentOf.get(parent);
			}
		}
		return handlers;
	}
}
