// Stand-in for the platform: a visitor of the dictionary JSON engine.
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.List;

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

	static <T> IPLMDictionaryJsonVisitor<T> filterPackages(List<String> packages, IPLMDictionaryJsonVisitor<T> visitor) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	static IPLMDictionaryJsonVisitor<JsonObjectBuilder> dictionaryGenerator(JsonBuilderFactory factory, boolean nls) {
		throw new UnsupportedOperationException("dictionary engine");
	}
}
