// Stand-in for the platform: a REST error whose response carries a JSON body.
package com.lanvebex.platform.restServices;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class JsonWebApplicationException extends WebApplicationException {

	public JsonWebApplicationException(Response response) {
		super(response);
	}
}
