// Stand-in for the platform: the visitor that gathers the NLS of a dictionary from the resource bundles.
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;

import java.util.Collection;
import java.util.Map;

import matrix.db.Context;

public class IPLMDictionaryJsonBPSNlsifier {

	public static IPLMDictionaryJsonVisitor<Map<String, JsonObject>> build(Context context, JsonBuilderFactory factory, Collection<String> languages) {
		throw new UnsupportedOperationException("dictionary engine");
	}
}
