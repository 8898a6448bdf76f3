// Stand-in for the platform: a visitor of the dictionary JSON engine.
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives each package, type, interface, relationship and unique key of a dictionary, then answers what it
 * built from them.
 */
public interface IPLMDictionaryJsonVisitor<T> {

	void visitPackage(String name, JsonObject definition);

	void visitType(String name, JsonObject definition);

	void visitInterface(String name, JsonObject definition);

	void visitRelationship(String name, JsonObject definition);

	void visitUniqueKey(String name, JsonObject definition);

	T done(String schema);

	/** Forwards to the visitor only the given packages and what they hold; all of them when none is given. */
	static <T> IPLMDictionaryJsonVisitor<T> filterPackages(List<String> packages, IPLMDictionaryJsonVisitor<T> visitor) {
		if (packages == null || packages.isEmpty())
			return visitor;
		return new IPLMDictionaryJsonVisitor<T>() {

			private boolean kept(JsonObject definition) {
				return packages.contains(definition.getString("Package", ""));
			}

			@Override
			public void visitPackage(String name, JsonObject definition) {
				if (packages.contains(name))
					visitor.visitPackage(name, definition);
			}

			@Override
			public void visitType(String name, JsonObject definition) {
				if (kept(definition))
					visitor.visitType(name, definition);
			}

			@Override
			public void visitInterface(String name, JsonObject definition) {
				if (kept(definition))
					visitor.visitInterface(name, definition);
			}

			@Override
			public void visitRelationship(String name, JsonObject definition) {
				if (kept(definition))
					visitor.visitRelationship(name, definition);
			}

			@Override
			public void visitUniqueKey(String name, JsonObject definition) {
				if (kept(definition))
					visitor.visitUniqueKey(name, definition);
			}

			@Override
			public T done(String schema) {
				return visitor.done(schema);
			}
		};
	}

	/**
	 * Builds the dictionary JSON ({"Packages":…, "Types":…, "Interfaces":…, "Relationships":…, "UniqueKeys":…}) of
	 * what it visits; the NLS members of the definitions are kept only with nls. Each done builds a new builder.
	 */
	static IPLMDictionaryJsonVisitor<JsonObjectBuilder> dictionaryGenerator(JsonBuilderFactory factory, boolean nls) {
		Map<String, Map<String, JsonObject>> parts = new LinkedHashMap<>();
		for (String kind : new String[] { "Packages", "Types", "Interfaces", "Relationships", "UniqueKeys" })
			parts.put(kind, new LinkedHashMap<>());
		return new IPLMDictionaryJsonVisitor<JsonObjectBuilder>() {

			private void keep(String kind, String name, JsonObject definition) {
				if (!nls && definition.containsKey("NLS"))
					definition = factory.createObjectBuilder(definition).remove("NLS").build();
				JsonValue attributes = definition.get("Attributes");
				if (!nls && attributes instanceof JsonObject) {
					JsonObjectBuilder kept = factory.createObjectBuilder();
					attributes.asJsonObject().forEach((attribute, value) -> kept.add(attribute, value.getValueType() == JsonValue.ValueType.OBJECT
							? factory.createObjectBuilder(value.asJsonObject()).remove("NLS") : factory.createObjectBuilder()));
					definition = factory.createObjectBuilder(definition).add("Attributes", kept).build();
				}
				parts.get(kind).put(name, definition);
			}

			@Override
			public void visitPackage(String name, JsonObject definition) {
				keep("Packages", name, definition);
			}

			@Override
			public void visitType(String name, JsonObject definition) {
				keep("Types", name, definition);
			}

			@Override
			public void visitInterface(String name, JsonObject definition) {
				keep("Interfaces", name, definition);
			}

			@Override
			public void visitRelationship(String name, JsonObject definition) {
				keep("Relationships", name, definition);
			}

			@Override
			public void visitUniqueKey(String name, JsonObject definition) {
				keep("UniqueKeys", name, definition);
			}

			@Override
			public JsonObjectBuilder done(String schema) {
				JsonObjectBuilder dictionary = factory.createObjectBuilder();
				parts.forEach((kind, definitions) -> {
					JsonObjectBuilder part = factory.createObjectBuilder();
					definitions.forEach(part::add);
					dictionary.add(kind, part);
				});
				return dictionary;
			}
		};
	}
}
