/*
 * Gives the tests HTTP helpers against one embedded server, which base() starts on the first
 * request and then reuses. request() resolves a path against that server and adds Basic
 * credentials, send() and sendForBytes() run the request on one shared client, get() and post()
 * combine the two, and json() parses a text body.
 */
package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.Json;
import jakarta.json.JsonStructure;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the web app once, as web.xml deploys it, in an embedded Jetty on a free loopback port, and calls it
 * over HTTP. A compiled OOTB.json left by an earlier run is deleted first, so the start-up warm-up compiles it anew.
 */
final class WebApp {
	/**
	 * Each user is given as "name:password" and is Base64-encoded unchanged into the Basic header
	 * by request().
	 */
	static final String ADMIN = "admin:admin123";
	static final String READER = "reader:reader123";

	/**
	 * Stays null until the first base() call has started the server.
	 */
	private static String _base;
	/**
	 * One client is shared by every request of every test.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private WebApp() {
	}

	/**
	 * Synchronized so that two first calls arriving at once cannot start two servers.
	 */
	static synchronized String base() throws Exception {
		if (_base == null) {
			Files.deleteIfExists(PlatformData.get().dictionaryFolder().resolve("OOTB.json"));
			Server server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
			// Port 0 lets the system pick a free port. The port actually used is read with
			// getLocalPort() only after start().
			connector.setPort(0);
			server.addConnector(connector);
			WebAppContext webapp = new WebAppContext();
			webapp.setContextPath("/");
			// This relative path is resolved against the working directory, so the tests must run
			// from the project root.
			webapp.setBaseResourceAsString("src/main/webapp");
			// With the parent class loader first, the web app uses the test classpath's classes,
			// so it shares the same PlatformData instance that the tests read and restore.
			webapp.setParentLoaderPriority(true);
			server.setHandler(webapp);
			server.start();
			// Every path the tests pass, such as /dictionary/..., is appended under /resources.
			_base = "http://" + connector.getHost() + ":" + connector.getLocalPort() + "/resources";
		}
		return _base;
	}

	static HttpRequest.Builder request(String path, String user) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base() + path));
		// A null user sends no Authorization header at all.
		if (user != null)
			builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		return builder;
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<byte[]> sendForBytes(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static HttpResponse<String> get(String path, String user) throws Exception {
		return send(request(path, user).GET());
	}

	static HttpResponse<String> post(String path, String user, String json) throws Exception {
		// The body is sent exactly as given, so callers must pass well-formed JSON.
		return send(request(path, user).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	static JsonStructure json(HttpResponse<String> response) {
		return Json.createReader(new StringReader(response.body())).read();
	}
}
