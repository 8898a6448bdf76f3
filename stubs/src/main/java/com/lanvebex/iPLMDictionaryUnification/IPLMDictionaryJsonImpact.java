// Stand-in for the platform: the impacts of a dictionary import.
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * What an imported change requires. The impacts are kept as admin kind (Package, Type, Relationship, Interface,
 * Attribute, TypeInterface, RelationshipInterface) → name → sub-key → impacts. An automatic interface whose
 * attributes change must be propagated (ATTRGROUP_UPGRADE) to the objects of the types it extends: it is recorded
 * under Attribute → type → interface.
 */
public enum IPLMDictionaryJsonImpact {
	DATABASE_UPGRADE, ATTRGROUP_UPGRADE, INDEX_UPGRADE, INDEX_SCHEMA, ICON_UPDATE, NLS_UPDATE;

	private static void add(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts, String adminKind,
			String name, String subKey, IPLMDictionaryJsonImpact... added) {
		impacts.computeIfAbsent(adminKind, k -> new TreeMap<>()).computeIfAbsent(name, k -> new TreeMap<>())
				.computeIfAbsent(subKey, k -> new TreeSet<>()).addAll(Arrays.asList(added));
	}

	/** Records the impacts of one definition of the dictionary part that the import adds (old is null) or changes. */
	static void record(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts, String part, String name,
			JsonObject old, JsonObject definition, String pkg) {
		boolean added = old == null;
		JsonObject previous = added ? JsonValue.EMPTY_JSON_OBJECT : old;
		boolean attributes = !Objects.equals(previous.get("Attributes"), definition.get("Attributes"));
		boolean properties = !Objects.equals(previous.get("Properties"), definition.get("Properties")) || !Objects.equals(previous.get("NLS"), definition.get("NLS"));
		switch (part) {
		case "Packages":
			add(impacts, "Package", name, "Package", added ? new IPLMDictionaryJsonImpact[] { INDEX_SCHEMA, NLS_UPDATE } : new IPLMDictionaryJsonImpact[] { NLS_UPDATE });
			return;
		case "UniqueKeys":
			add(impacts, "Type", definition.getString("Type", ""), "UniqueKey." + name, DATABASE_UPGRADE);
			add(impacts, "Package", pkg, "UniqueKey." + name, INDEX_SCHEMA);
			return;
		default:
			String kind = part.substring(0, part.length() - 1);
			if (added) {
				add(impacts, kind, name, "Definition", INDEX_SCHEMA);
				add(impacts, "Package", pkg, kind + "." + name, INDEX_SCHEMA, ICON_UPDATE, NLS_UPDATE);
			} else if (attributes) {
				add(impacts, kind, name, "Attributes", DATABASE_UPGRADE, INDEX_UPGRADE);
				add(impacts, "Package", pkg, kind + "." + name, INDEX_UPGRADE);
			} else if (!properties) {
				add(impacts, kind, name, "Definition", DATABASE_UPGRADE);
			}
			if (properties) {
				add(impacts, kind, name, "Properties", ICON_UPDATE, NLS_UPDATE);
				add(impacts, "Package", pkg, kind + "." + name, ICON_UPDATE, NLS_UPDATE);
			}
			boolean automatic = "Yes".equals(definition.containsKey("Properties") ? definition.getJsonObject("Properties").getString("IPML.Automatic", "") : "");
			if (kind.equals("Interface") && automatic && (added || attributes || !Objects.equals(previous.get("Extends"), definition.get("Extends"))))
				for (String extended : PlatformData.strings(definition.getJsonArray("Extends"))) {
					String extendedPart = PlatformData.get().kindOf(extended);
					if (!"Types".equals(extendedPart) && !"Relationships".equals(extendedPart))
						continue;
					String extendedKind = extendedPart.substring(0, extendedPart.length() - 1);
					add(impacts, "Interface", name, "AttributeGroup", ATTRGROUP_UPGRADE);
					add(impacts, extendedKind, extended, "Interface." + name, ATTRGROUP_UPGRADE, INDEX_UPGRADE);
					add(impacts, "Attribute", extended, name, ATTRGROUP_UPGRADE);
					add(impacts, extendedKind + "Interface", name, extended, INDEX_UPGRADE);
					add(impacts, "Package", pkg, "Interface." + name, ATTRGROUP_UPGRADE, INDEX_UPGRADE);
				}
		}
	}

	private static boolean any(Collection<SortedSet<IPLMDictionaryJsonImpact>> sets, IPLMDictionaryJsonImpact[] kinds) {
		return sets.stream().anyMatch(set -> Arrays.stream(kinds).anyMatch(set::contains));
	}

	/** The population keys (Type.X, Relationship.X, Interface.X) of the Type, Relationship and Interface entries with one of the impacts. */
	static Set<String> populationKeys(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts,
			IPLMDictionaryJsonImpact[] kinds) {
		return Stream.of("Type", "Relationship", "Interface").flatMap(kind -> evaluateImpacts(impacts, kind, kinds).map(name -> kind + "." + name))
				.collect(Collectors.toCollection(TreeSet::new));
	}

	/** The number of objects that the impacts of those kinds touch, by the population estimator; Long.MAX_VALUE when unknown. */
	public static long evaluateImpactCount(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts,
			Function<String, Long> populationEstimator, IPLMDictionaryJsonImpact[] kinds) {
		long count = 0;
		for (String key : populationKeys(impacts, kinds)) {
			Long population = populationEstimator.apply(key);
			if (population == null || population == Long.MAX_VALUE || count + population < count)
				return Long.MAX_VALUE;
			count += population;
		}
		return count;
	}

	/** The map as JSON: maps as objects, collections as arrays of their names, numbers as numbers. */
	public static JsonValue jsonify(JsonBuilderFactory factory, Map<String, ?> map) {
		JsonObjectBuilder object = factory.createObjectBuilder();
		map.forEach((key, value) -> {
			if (value instanceof Map)
				object.add(key, jsonify(factory, (Map<String, ?>) value));
			else if (value instanceof Collection) {
				JsonArrayBuilder array = factory.createArrayBuilder();
				((Collection<?>) value).forEach(v -> array.add(String.valueOf(v)));
				object.add(key, array);
			} else if (value instanceof Number)
				object.add(key, ((Number) value).longValue());
			else
				object.add(key, String.valueOf(value));
		});
		return object.build();
	}

	/** The names of the admin kind with one of the impacts. */
	public static Stream<String> evaluateImpacts(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts,
			String adminKind, IPLMDictionaryJsonImpact[] kinds) {
		return impacts.getOrDefault(adminKind, new TreeMap<>()).entrySet().stream().filter(e -> any(e.getValue().values(), kinds)).map(Map.Entry::getKey);
	}

	/** The sub-keys of path[0] → path[1], narrowed to path[2] when given, with their impacts. */
	public static Map<String, SortedSet<IPLMDictionaryJsonImpact>> extractAdminObjects(
			SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts, String[] path) {
		SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>> objects = impacts.getOrDefault(path[0], new TreeMap<>()).getOrDefault(path[1], new TreeMap<>());
		return path.length < 3 ? objects : objects.entrySet().stream().filter(e -> e.getKey().equals(path[2]))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * The population keys of the admin kind's entries with one of the impacts: Type.X and Relationship.X for Type and
	 * Relationship, Interface.X for TypeInterface and RelationshipInterface.
	 */
	public static Stream<String> extractImpacts(SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts,
			String adminKind, Object unused, IPLMDictionaryJsonImpact[] kinds) {
		String prefix = adminKind.endsWith("Interface") ? "Interface." : adminKind + ".";
		return evaluateImpacts(impacts, adminKind, kinds).map(name -> prefix + name);
	}
}
