// Stand-in for the platform: the search index server, on a free loopback port.
package com.lanvebex.platform.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers /search-api/search?q=(flattenedtaxonomies:(types/X)) [AND NOT (interface:A AND interface:B)] with
 * &lt;Answer nhits="N"/&gt;: the objects of type X (derived types included), less those carrying every listed
 * interface.
 */
public class SearchIndexServer {
	private static final Pattern TAXONOMY = Pattern.compile("flattenedtaxonomies:\\((types|reltypes)/([^)]*)\\)");
	private static final Pattern INTERFACE = Pattern.compile("interface:([^\\s)]+)");
	private static HttpServer _server;

	public static synchronized int port() throws IOException {
		if (_server == null) {
			_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			_server.createContext("/search-api/search", SearchIndexServer::search);
			_server.start();
		}
		return _server.getAddress().getPort();
	}

	private static void search(HttpExchange exchange) throws IOException {
		String q = "";
		for (String parameter : exchange.getRequestURI().getRawQuery().split("&"))
			if (parameter.startsWith("q="))
				q = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8);
		Matcher taxonomy = TAXONOMY.matcher(q);
		int status = 400;
		String answer = "<Error>Unsupported query</Error>";
		if (taxonomy.find()) {
			List<String> interfaces = new ArrayList<>();
			for (Matcher m = INTERFACE.matcher(q); m.find();)
				interfaces.add(m.group(1));
			long hits = PlatformData.get().query(taxonomy.group(1).equals("reltypes"), taxonomy.group(2), "*", "*", null).stream()
					.filter(o -> interfaces.isEmpty() || !o.interfaces.containsAll(interfaces)).count();
			status = 200;
			answer = "<?xml version=\"1.0\"?>\n<Answer nhits=\"" + hits + "\"/>\n";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
