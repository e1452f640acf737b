package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the vendor's outside services (licence, activation, promo, payment, update and watchdog), not the
 * vendor's server: a small JDK HTTP server on 127.0.0.1 for runs and tests. The program reaches it through the
 * setting (system property) vendor.url=http://127.0.0.1:PORT.
 * - licence, activation, promo and every other unknown call: always refused (HTTP 403).
 * - /payment/*: prices from its own per-user rate; orders answer unpaid (status 2) unless a test called setPaid(true),
 *   and even then no licence key is given; /payment/validate never knows a key.
 * - /watchdog/*: registers servers under report keys, verifies and deactivates the keys, connects to a server to
 *   check that it is reachable; it sends no mail.
 * Start: java -cp target/classes stubs.VendorServer [port]   (default 8099)
 */
public class VendorServer {

	static final float RATE_PER_USER = 12.5f;

	private static volatile boolean paid;

	private final HttpServer server;
	private final Map<String, StringBuilder> reportKeys = new ConcurrentHashMap<String, StringBuilder>();

	public VendorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Only a test's own call may make the payment service answer paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			answer(ex);
		} catch (NumberFormatException e) {
			send(ex, 400, "bad request: " + e.getMessage());
		}
	}

	private void answer(HttpExchange ex) throws IOException {
		Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String path = ex.getRequestURI().getPath();
		String reply;
		switch (path) {
		case "/payment/price":
			reply = "price=" + price(p);
			break;
		case "/payment/cutoff":
			reply = "pastCutoff=false";
			break;
		case "/payment/validate":
			reply = "valid=false";
			break;
		case "/payment/billing":
			reply = "saved=true";
			break;
		case "/payment/order":
			reply = paid ? "status=1\nmessage=paid\nkey=\nusers=0" : "status=2\nmessage=unpaid";
			break;
		case "/watchdog/register":
			String key = UUID.randomUUID().toString();
			reportKeys.put(key, new StringBuilder());
			reply = api(1, "registered", key);
			break;
		case "/watchdog/validate":
			StringBuilder servers = reportKeys.get(p.getOrDefault("key", ""));
			if (servers != null) {
				servers.append(p.get("server")).append('\n');
			}
			reply = api(servers == null ? 0 : 1, servers == null ? "unknown key" : "server added", "");
			break;
		case "/watchdog/verify":
		case "/watchdog/simulate":
			boolean known = reportKeys.containsKey(p.getOrDefault("key", ""));
			reply = api(known ? 1 : 0, known ? "ok" : "unknown key", "");
			break;
		case "/watchdog/deactivate":
			boolean removed = reportKeys.remove(p.getOrDefault("key", "")) != null;
			reply = api(removed ? 1 : 0, removed ? "deactivated" : "unknown key", "");
			break;
		case "/watchdog/summary":
			StringBuilder list = reportKeys.get(p.getOrDefault("key", ""));
			reply = api(list == null ? 0 : 1, "", list == null ? "" : list.toString());
			break;
		case "/watchdog/version":
			reply = api(1, "", "1");
			break;
		case "/watchdog/confirm":
			reply = api(0, "this stand-in sends no mail", "0");
			break;
		case "/watchdog/livecheck":
			String reason = reach(p.getOrDefault("server", ""), Integer.parseInt(p.getOrDefault("port", "0")));
			reply = api(reason == null ? 1 : 0, reason == null ? "reached" : reason, "");
			break;
		default:
			send(ex, 403, "refused");
			return;
		}
		send(ex, 200, reply);
	}

	/** Users times the rate; an upgrade until an expiry time pays the part of the year left. */
	private static float price(Map<String, String> p) {
		int users = Math.max(1, Integer.parseInt(p.getOrDefault("users", "1")));
		long expiry = Long.parseLong(p.getOrDefault("expiry", "0"));
		float price = users * RATE_PER_USER;
		if (expiry > System.currentTimeMillis()) {
			price = price * (expiry - System.currentTimeMillis()) / (365 * 86400000f);
		}
		return Math.round(price * 100) / 100f;
	}

	/** A watchdog answer: status above 0 is success. */
	private static String api(int status, String message, String payload) {
		return "<response><status>" + status + "</status><message>" + message + "</message><payload>" + payload
				+ "</payload></response>";
	}

	/** Connects to the server as the watchdog would; null when reached, else the reason. */
	private static String reach(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port > 0 ? port : 80), 5000);
			return null;
		} catch (IOException e) {
			return host + ":" + port + " not reached: " + e.getMessage();
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		VendorServer s = new VendorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("vendor stand-in on http://127.0.0.1:" + s.getPort());
	}
}
