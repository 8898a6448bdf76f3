// Stand-in for the platform: the visitor that gathers the NLS of a dictionary, from the resource bundles or from the dictionary.
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Gathers, for each language, the NLS of what it visits: {"Packages":{name:text}, "Types":…, "Interfaces":…,
 * "Relationships":…, "UniqueKeys":…, "Attributes":{"Owner.attribute":text}, "Ranges":{"Owner.attribute.value":text}}.
 * The text of an item without translation is its name.
 */
public class IPLMDictionaryJsonBPSNlsifier implements IPLMDictionaryJsonVisitor<Map<String, JsonObject>> {
	/** Where the texts come from: the resource bundles, or the NLS members of the dictionary. */
	interface Texts {
		String text(String language, String key, JsonObject nls, String name);
	}

	private final JsonBuilderFactory _factory;
	private final Texts _texts;
	private final Map<String, Map<String, JsonObjectBuilder>> _nls = new LinkedHashMap<>();

	IPLMDictionaryJsonBPSNlsifier(JsonBuilderFactory factory, Collection<String> languages, String defaultLanguage, Texts texts) {
		_factory = factory;
		_texts = texts;
		for (String language : languages.isEmpty() ? java.util.List.of(defaultLanguage) : languages)
			_nls.put(language, new LinkedHashMap<>());
	}

	/** The NLS from the emxFrameworkStringResource bundle, in each language (the context's when none is given). */
	public static IPLMDictionaryJsonBPSNlsifier build(Context context, JsonBuilderFactory factory, Collection<String> languages) {
		return new IPLMDictionaryJsonBPSNlsifier(factory, languages, context.getLocale().getLanguage(), (language, key, nls, name) -> {
			String text = PlatformData.get().nls("emxFrameworkStringResource", language, "emxFramework." + key);
			return text.equals("emxFramework." + key) ? name : text;
		});
	}

	private void add(String part, String language, String name, String text) {
		_nls.get(language).computeIfAbsent(part, p -> _factory.createObjectBuilder()).add(name, text);
	}

	private void visit(String part, String kind, String name, JsonObject definition) {
		for (String language : _nls.keySet()) {
			add(part, language, name, _texts.text(language, kind + "." + name, definition.getJsonObject("NLS"), name));
			if (!(definition.get("Attributes") instanceof JsonObject))
				continue;
			definition.getJsonObject("Attributes").forEach((attribute, value) -> {
				if (value.getValueType() != JsonValue.ValueType.OBJECT)
					return;
				String fullName = name + "." + attribute;
				String text = _texts.text(language, "Attribute." + fullName, value.asJsonObject().getJsonObject("NLS"), null);
				add("Attributes", language, fullName, text != null ? text : _texts.text(language, "Attribute." + attribute, null, attribute));
				for (String range : PlatformData.strings(value.asJsonObject().getJsonArray("Range")))
					add("Ranges", language, fullName + "." + range, _texts.text(language, "Range." + fullName + "." + range, null, range));
			});
		}
	}

	@Override
	public void visitPackage(String name, JsonObject definition) {
		visit("Packages", "Package", name, definition);
	}

	@Override
	public void visitType(String name, JsonObject definition) {
		visit("Types", "Type", name, definition);
	}

	@Override
	public void visitInterface(String name, JsonObject definition) {
		visit("Interfaces", "Interface", name, definition);
	}

	@Override
	public void visitRelationship(String name, JsonObject definition) {
		visit("Relationships", "Relationship", name, definition);
	}

	@Override
	public void visitUniqueKey(String name, JsonObject definition) {
		visit("UniqueKeys", "UniqueKey", name, definition);
	}

	@Override
	public Map<String, JsonObject> done(String schema) {
		Map<String, JsonObject> result = new LinkedHashMap<>();
		_nls.forEach((language, parts) -> {
			JsonObjectBuilder nls = _factory.createObjectBuilder();
			parts.forEach(nls::add);
			result.put(language, nls.build());
		});
		return result;
	}
}
