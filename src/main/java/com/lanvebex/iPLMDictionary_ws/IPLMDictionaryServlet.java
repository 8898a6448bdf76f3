/*
 * Declares an HTTP servlet that overrides no request-handling method and whose init only defers to
 * HttpServlet.
 */
package com.lanvebex.iPLMDictionary_ws;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;

import matrix.db.Context;

public class IPLMDictionaryServlet extends HttpServlet
{

	Context _context = null;

	public IPLMDictionaryServlet() {
		super();
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

}
