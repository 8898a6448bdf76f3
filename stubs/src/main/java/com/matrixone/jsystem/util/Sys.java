// Stand-in for the platform: access to the server's environment.
package com.matrixone.jsystem.util;

import com.lanvebex.platform.standin.PlatformData;

public class Sys {

	/** The environment variable, or the value the settings give it when the environment has none. */
	public static String getEnvEx(String name) {
		String value = System.getenv(name);
		return value != null ? value : PlatformData.get().settings().getJsonObject("environment").getString(name, null);
	}
}
