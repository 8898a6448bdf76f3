package com.lanvebex.iPLMDictionaryUnification.util;

import jakarta.json.spi.JsonProvider;

/**
 * JSON-P helpers shared by the services.
 */
public class JsonUtilities {

	/** Returns the JSON-P provider found on the class path. */
	public static JsonProvider jsonProvider() {
		return JsonProvider.provider();
	}
}
