// Stand-in for the platform: an error of the dictionary JSON engine, answered as JSON with its status.
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.spi.JsonProvider;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class IPLMDictionaryJsonException extends WebApplicationException {

	public IPLMDictionaryJsonException(int status, String message) {
		super(message, status);
	}

	/** The error as {"error":{"status":…, "message":…}}, with the status of an engine error and 500 for any other. */
	public static Response reply(JsonProvider provider, Exception e) {
		int status = e instanceof WebApplicationException ? ((WebApplicationException) e).getResponse().getStatus() : 500;
		return Response.status(status).type("application/json").entity(provider.createObjectBuilder().add("error",
				provider.createObjectBuilder().add("status", status).add("message", String.valueOf(e.getMessage()))).build().toString()).build();
	}

	public static IPLMDictionaryJsonException forbidden(JsonProvider provider, String message) {
		return new IPLMDictionaryJsonException(403, message);
	}

	public static IPLMDictionaryJsonException notAcceptable(JsonProvider provider, String message) {
		return new IPLMDictionaryJsonException(406, message);
	}
}
