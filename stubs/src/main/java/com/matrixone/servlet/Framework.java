// Stand-in for the platform: the servlet framework's request helpers.
package com.matrixone.servlet;

import jakarta.servlet.http.HttpServletRequest;

public class Framework {

	/** The request's character encoding, UTF-8 when it names none. */
	public static String getCharacterEncoding(HttpServletRequest request) {
		String encoding = request.getCharacterEncoding();
		return encoding == null ? "UTF-8" : encoding;
	}
}
