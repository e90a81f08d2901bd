/*
 * STAND-IN, not the real thing: a small local replacement for the server that JFSHttpsClient logs
 * in to, for tests and the README's example. It serves only the login pages and services that the
 * client calls, keeps its sessions in memory, and can also be reached as a proxy that asks for Basic
 * proxy credentials.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AuthServerStub {

	static final String AUTH_MSG = "X-com-ibm-team-repository-web-auth-msg";
	static final String INIT_DATA = "/service/com.ibm.team.repository.service.internal.webuiInitializer.IWebUIInitializerRestService/initializationData";

	private final String root;
	private final Map<String, String> users;  // user id -> password
	private final boolean basic;              // Basic login, else form login
	private final Map<String, String> sessions = new ConcurrentHashMap<>();  // JSESSIONID -> user id
	private final HttpServer server;

	/**
	 * Starts serving on the loopback address; port 0 takes a free one.
	 */
	public AuthServerStub(int port, String root, Map<String, String> users, boolean basic) throws IOException {
		this.root = "/" + root;
		this.users = users;
		this.basic = basic;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		// An absolute URI in the request line means that the client sent the request to a proxy.
		if (uri.getHost() != null && checkBasic(ex.getRequestHeaders().getFirst("Proxy-Authorization")) == null) {
			ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
			send(ex, 407, "");
			return;
		}
		String path = uri.getPath();
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + root;
		if (path.equals(root + "/auth/authrequired")) {
			ex.getResponseHeaders().set(AUTH_MSG, "authrequired");
			send(ex, 200, "");
		} else if (path.equals(root + "/j_security_check") && ex.getRequestMethod().equals("POST")) {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String user = form.get("j_username");
			if (user != null && users.containsKey(user) && users.get(user).equals(form.get("j_password"))) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user);
				ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=" + root);
				ex.getResponseHeaders().set("Location", base + "/authenticated/identity");
			} else {
				ex.getResponseHeaders().set("Location", base + "/auth/authfailed");
			}
			send(ex, 302, "");
		} else if (path.equals(root + "/authenticated/identity") || path.equals(root + INIT_DATA)) {
			String user = sessionUser(ex.getRequestHeaders().getFirst("Cookie"));
			if (user == null && basic) {
				user = checkBasic(ex.getRequestHeaders().getFirst("Authorization"));
			}
			if (user != null) {
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				send(ex, 200, path.endsWith("/identity") ? user : "{}");
			} else if (basic) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + root + "\"");
				send(ex, 401, "");
			} else {
				ex.getResponseHeaders().set(AUTH_MSG, "authrequired");
				send(ex, 200, "");
			}
		} else {
			send(ex, 404, "");
		}
	}

	/**
	 * The user id of a Basic authorization header whose password is right, else null.
	 */
	private String checkBasic(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 && pair[1].equals(users.get(pair[0])) ? pair[0] : null;
	}

	private String sessionUser(String cookies) {
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		return null;
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/**
	 * Usage: AuthServerStub port root form|basic user:password...
	 */
	public static void main(String[] args) throws IOException {
		Map<String, String> users = new HashMap<>();
		for (int i = 3; i < args.length; i++) {
			String[] pair = args[i].split(":", 2);
			users.put(pair[0], pair[1]);
		}
		AuthServerStub stub = new AuthServerStub(Integer.parseInt(args[0]), args[1], users, args[2].equals("basic"));
		System.out.println("Serving /" + args[1] + " on http://localhost:" + stub.getPort() + " (" + args[2] + " login)");
	}
}
