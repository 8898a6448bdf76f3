// Stand-in for the platform: the impacts of a dictionary import.
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonValue;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.stream.Stream;

public enum IPLMDictionaryJsonImpact {
	DATABASE_UPGRADE, ATTRGROUP_UPGRADE, INDEX_UPGRADE, INDEX_SCHEMA, ICON_UPDATE, NLS_UPDATE;

	public static long evaluateImpactCount(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts,
			Function<String, Long> populationEstimator, IPLMDictionaryJsonImpact[] kinds) {
		throw new UnsupportedOperationException("import engine");
	}

	public static JsonValue jsonify(JsonBuilderFactory factory, Map<String, ?> map) {
		throw new UnsupportedOperationException("import engine");
	}

	public static Stream<String> evaluateImpacts(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts,
			String adminKind, IPLMDictionaryJsonImpact[] kinds) {
		throw new UnsupportedOperationException("import engine");
	}

	public static Map<String, SortedSet<IPLMDictionaryJsonImpact>> extractAdminObjects(
			SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts, String[] path) {
		throw new UnsupportedOperationException("import engine");
	}

	public static Stream<String> extractImpacts(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts,
			String adminKind, Object unused, IPLMDictionaryJsonImpact[] kinds) {
		throw new UnsupportedOperationException("import engine");
	}
}
