// Stand-in for the platform: the base class of REST services, with sign-in.
package com.lanvebex.platform.restServices;

import jakarta.json.Json;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;
import matrix.util.MatrixException;

public class RestService {

	/**
	 * Signs the request's HTTP Basic credentials in against the sample data's users and answers a connected
	 * context with the user's role, locale and tenant; no or wrong credentials answer 401.
	 */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean pushContext) throws MatrixException {
		String authorization = request == null ? null : request.getHeader("Authorization");
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
			throw unauthorized("Authentication required");
		String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		Context context = new Context("");
		context.setUser(colon < 0 ? credentials : credentials.substring(0, colon));
		context.setPassword(colon < 0 ? "" : credentials.substring(colon + 1));
		try {
			if (context.getUser().isEmpty())
				throw new MatrixException("No user");
			context.connect();
		} catch (MatrixException e) {
			throw unauthorized(e.getMessage());
		}
		return context;
	}

	private static JsonWebApplicationException unauthorized(String message) {
		return new JsonWebApplicationException(Response.status(401).type(MediaType.APPLICATION_JSON)
				.header("WWW-Authenticate", "Basic realm=\"iPLMDictionary\"")
				.entity(Json.createObjectBuilder().add("error", Json.createObjectBuilder().add("code", "401").add("Message", message))
						.build().toString())
				.build());
	}
}
