// Stand-in for the platform: the dictionary JSON engine, over the dictionary section of the sample data.
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.platform.standin.DbObject;
import com.lanvebex.platform.standin.PlatformData;
import com.matrixone.search.index.ConfigModeler;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.spi.JsonProvider;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Reads and changes the dictionary. OOTB is the dictionary of the OOTB packages, CUSTO of the others, MERGE of
 * all, REFERENCE the one last stored by createJsonObjectInDatabase. Every change gives the dictionary a new
 * timestamp.
 */
public class IPLMDictionaryJson {
	static final String[] PARTS = { "Packages", "Types", "Interfaces", "Relationships", "UniqueKeys" };
	private static final Map<String, String> NATURES = Map.of("type", "Types", "interface", "Interfaces", "relationship", "Relationships",
			"uniquekey", "UniqueKeys");

	private final Context _context;
	private final JsonProvider _provider;
	private final JsonBuilderFactory _factory;

	public IPLMDictionaryJson(Context context) {
		this(context, JsonProvider.provider());
	}

	public IPLMDictionaryJson(Context context, JsonProvider provider) {
		_context = context;
		_provider = provider;
		_factory = provider.createBuilderFactory(Collections.emptyMap());
	}

	public Context context() {
		return _context;
	}

	private static PlatformData data() {
		return PlatformData.get();
	}

	// ---------------------------------------------------------------- reading

	/** Writes the dictionary into the dictionary folder as &lt;dictionary&gt;.json, unless it is there already, up to date, and force is false. */
	public boolean compileDictionary(String dictionary, boolean force) throws IOException {
		Path file = getDictionaryDirectory(true).resolve(dictionary + ".json");
		byte[] compiled = dictionary(dictionary).toString().getBytes(StandardCharsets.UTF_8);
		if (!force && Files.exists(file) && Arrays.equals(Files.readAllBytes(file), compiled))
			return false;
		Files.write(file, compiled);
		return true;
	}

	public String getDynamicDictionaryTimeStamp() {
		return Long.toString(data().dictionaryStamp());
	}

	public Path getDictionaryDirectory(boolean create) throws IOException {
		Path folder = data().dictionaryFolder();
		if (create)
			Files.createDirectories(folder);
		return folder;
	}

	/** The dictionary of that name, in the shape {"Packages":…, "Types":…, "Interfaces":…, "Relationships":…, "UniqueKeys":…}. */
	JsonObject dictionary(String name) {
		if (name.equals("REFERENCE")) {
			String stored = data().stored("dictionary.REFERENCE");
			if (stored == null)
				throw new IPLMDictionaryJsonException(404, "No reference dictionary was stored yet: export the dictionary first");
			try (JsonReader reader = _provider.createReader(new StringReader(stored))) {
				return reader.readObject();
			}
		}
		JsonObject all = data().dictionary();
		if (name.equals("MERGE"))
			return all;
		if (!name.equals("OOTB") && !name.equals("CUSTO"))
			throw new IPLMDictionaryJsonException(400, "Unknown dictionary " + name);
		Set<String> packages = new HashSet<>();
		for (String pkg : data().section("Packages").keySet())
			if (data().isOOTBPackage(pkg) == name.equals("OOTB"))
				packages.add(pkg);
		return restrict(all, packages, JsonValue.EMPTY_JSON_OBJECT);
	}

	/** The parts of the dictionary in the packages, narrowed to the names that filter lists per part. */
	private JsonObject restrict(JsonObject dictionary, Set<String> packages, JsonObject filter) {
		JsonObjectBuilder result = _factory.createObjectBuilder();
		for (String part : PARTS) {
			List<String> names = PlatformData.strings(filter.getJsonArray(part));
			JsonObjectBuilder kept = _factory.createObjectBuilder();
			JsonObject section = dictionary.getJsonObject(part);
			if (section != null)
				section.forEach((name, definition) -> {
					String pkg = part.equals("Packages") ? name : definition.asJsonObject().getString("Package", "");
					if (packages.contains(pkg) && (names.isEmpty() || names.contains(name)))
						kept.add(name, definition);
				});
			result.add(part, kept);
		}
		return result.build();
	}

	/** Visits each package, type, interface, relationship and unique key of the dictionary, then answers the visitor's done. */
	public <T> T dispatchDictionary(boolean b, String dictionary, String timestamp, IPLMDictionaryJsonVisitor<T> visitor) {
		JsonObject d = dictionary(dictionary);
		d.getJsonObject("Packages").forEach((n, v) -> visitor.visitPackage(n, v.asJsonObject()));
		d.getJsonObject("Types").forEach((n, v) -> visitor.visitType(n, v.asJsonObject()));
		d.getJsonObject("Interfaces").forEach((n, v) -> visitor.visitInterface(n, v.asJsonObject()));
		d.getJsonObject("Relationships").forEach((n, v) -> visitor.visitRelationship(n, v.asJsonObject()));
		d.getJsonObject("UniqueKeys").forEach((n, v) -> visitor.visitUniqueKey(n, v.asJsonObject()));
		return visitor.done(dictionary);
	}

	/** Gathers the NLS that the dictionary's own NLS members give, in each language (the context's when none is given). */
	public IPLMDictionaryJsonVisitor<Map<String, JsonObject>> dictionaryNlsExtractor(boolean b, String dictionary, String timestamp,
			Collection<String> languages) {
		return new IPLMDictionaryJsonBPSNlsifier(_factory, languages, _context.getLocale().getLanguage(),
				(language, key, nls, name) -> nls != null && nls.containsKey(language) ? nls.getString(language) : name);
	}

	// ---------------------------------------------------------------- editing

	private static String part(String nature) {
		String part = nature == null ? null : NATURES.get(nature.toLowerCase());
		if (part == null)
			throw new IPLMDictionaryJsonException(400, "Unknown nature " + nature + ": Type, Interface, Relationship or UniqueKey");
		return part;
	}

	/** Refuses a change to an OOTB package, or to a package outside the given ones. */
	private void checkPackage(String pkg, List<String> packages) {
		if (!data().section("Packages").containsKey(pkg))
			throw new IPLMDictionaryJsonException(404, "Unknown package " + pkg);
		if (data().isOOTBPackage(pkg))
			throw new IPLMDictionaryJsonException(403, "The package " + pkg + " is OOTB: it cannot be changed");
		if (packages != null && !packages.isEmpty() && !packages.contains(pkg))
			throw new IPLMDictionaryJsonException(400, "The package " + pkg + " is not among " + packages);
	}

	/** Replaces (or removes, with null) one definition of the dictionary, and answers {"Dictionary":{part:{name:definition}}}. */
	private JsonObject store(String part, String name, JsonObject definition) {
		JsonObject dictionary = data().dictionary();
		JsonObjectBuilder section = _factory.createObjectBuilder(data().section(part));
		if (definition == null)
			section.remove(name);
		else
			section.add(name, definition);
		data().setDictionary(_factory.createObjectBuilder(dictionary).add(part, section).build());
		JsonObjectBuilder changed = _factory.createObjectBuilder();
		if (definition == null)
			changed.addNull(name);
		else
			changed.add(name, definition);
		return _factory.createObjectBuilder().add("Dictionary", _factory.createObjectBuilder().add(part, changed)).build();
	}

	private JsonObject without(JsonObject request, String... keys) {
		JsonObjectBuilder builder = _factory.createObjectBuilder(request);
		for (String key : keys)
			builder.remove(key);
		return builder.build();
	}

	/**
	 * Attribute payload: {"Owner": type, interface or relationship, "Name": attribute, and the attribute's
	 * definition: "Type", "Default", "Range", "MaxLength"…}.
	 */
	private JsonObject editAttribute(JsonObject request, List<String> packages, String operation) {
		String owner = request.getString("Owner", null);
		String name = request.getString("Name", null);
		if (owner == null || name == null)
			throw new IPLMDictionaryJsonException(400, "An attribute needs its Owner and its Name");
		String part = data().kindOf(owner);
		if (part == null)
			throw new IPLMDictionaryJsonException(404, "Unknown owner " + owner);
		JsonObject ownerDefinition = data().entity(part, owner);
		checkPackage(ownerDefinition.getString("Package", ""), packages);
		JsonObject attributes = ownerDefinition.containsKey("Attributes") ? ownerDefinition.getJsonObject("Attributes") : JsonValue.EMPTY_JSON_OBJECT;
		JsonObjectBuilder changed = _factory.createObjectBuilder(attributes);
		if (operation.equals("create")) {
			if (attributes.containsKey(name))
				throw new IPLMDictionaryJsonException(409, "The attribute " + name + " of " + owner + " exists already");
			if (!request.containsKey("Type"))
				throw new IPLMDictionaryJsonException(400, "The attribute " + name + " needs a Type");
			changed.add(name, without(request, "Owner", "Name"));
		} else if (!attributes.containsKey(name)) {
			throw new IPLMDictionaryJsonException(404, "Unknown attribute " + name + " of " + owner);
		} else if (operation.equals("modify")) {
			JsonObjectBuilder modified = _factory.createObjectBuilder(attributes.getJsonObject(name));
			without(request, "Owner", "Name").forEach(modified::add);
			changed.add(name, modified);
		} else {
			changed.remove(name);
		}
		return store(part, owner, _factory.createObjectBuilder(ownerDefinition).add("Attributes", changed).build());
	}

	public JsonObject createDbAttribute(JsonObject attribute, List<String> packages) {
		return editAttribute(attribute, packages, "create");
	}

	public JsonObject modifyDbAttribute(JsonObject attribute, List<String> packages) {
		return editAttribute(attribute, packages, "modify");
	}

	public JsonObject deleteDbAttribute(JsonObject attribute, List<String> packages) {
		return editAttribute(attribute, packages, "delete");
	}

	/**
	 * Creates a type, interface, relationship or unique key from {"Name":…, "Package":…, and its definition}. A
	 * unique key is kept only when no two objects of its type already share its attribute values; otherwise the
	 * answer's UniqueKeys part is empty.
	 */
	public JsonObject createDbAggregator(JsonObject aggregator, String nature, List<String> packages) {
		String part = part(nature);
		String name = aggregator.getString("Name", null);
		if (name == null)
			throw new IPLMDictionaryJsonException(400, "An aggregator needs its Name");
		if (data().section(part).containsKey(name))
			throw new IPLMDictionaryJsonException(409, nature + " " + name + " exists already");
		JsonObject definition = without(aggregator, "Name");
		checkPackage(definition.getString("Package", ""), packages);
		String parent = definition.getString("Parent", null);
		if (parent != null && data().entity(part, parent) == null)
			throw new IPLMDictionaryJsonException(404, "Unknown parent " + parent);
		if (part.equals("UniqueKeys")) {
			if (data().entity("Types", definition.getString("Type", null)) == null)
				throw new IPLMDictionaryJsonException(404, "Unknown type " + definition.getString("Type", null));
			if (!activable(definition))
				return _factory.createObjectBuilder().add("Dictionary", _factory.createObjectBuilder().add(part, _factory.createObjectBuilder())).build();
		}
		return store(part, name, definition);
	}

	/** Whether no two objects of the key's type (derived types included) share the values of its attributes. */
	private boolean activable(JsonObject key) {
		List<String> attributes = PlatformData.strings(key.getJsonArray("Attributes"));
		Set<List<List<String>>> seen = new HashSet<>();
		for (DbObject o : data().query(false, key.getString("Type"), "*", "*", null))
			if (!seen.add(attributes.stream().map(a -> o.attributes.getOrDefault(a, List.of())).toList()))
				return false;
		return true;
	}

	/** The existing aggregator the request names, in a package that may be changed. */
	private JsonObject existing(String part, String nature, String name, List<String> packages) {
		JsonObject existing = data().section(part).getJsonObject(name);
		if (existing == null)
			throw new IPLMDictionaryJsonException(404, "Unknown " + nature + " " + name);
		checkPackage(existing.getString("Package", ""), packages);
		return existing;
	}

	public JsonObject modifyDbAggregator(JsonObject aggregator, String nature, List<String> packages) {
		String part = part(nature);
		String name = aggregator.getString("Name", null);
		JsonObjectBuilder modified = _factory.createObjectBuilder(existing(part, nature, name, packages));
		without(aggregator, "Name").forEach(modified::add);
		JsonObject definition = modified.build();
		checkPackage(definition.getString("Package", ""), packages);
		return store(part, name, definition);
	}

	public JsonObject deleteDbAggregator(JsonObject aggregator, String nature, List<String> packages) {
		String part = part(nature);
		String name = aggregator.getString("Name", null);
		existing(part, nature, name, packages);
		return store(part, name, null);
	}

	public IPLMDictionaryJsonException badRequest(String message) {
		return new IPLMDictionaryJsonException(400, message);
	}

	// ---------------------------------------------------------------- export, import, index

	/** The given packages, all customer packages when none is given; an unknown package is refused. */
	private Set<String> packages(Collection<String> packages) {
		Set<String> result = new LinkedHashSet<>();
		for (String pkg : data().section("Packages").keySet())
			if (packages == null || packages.isEmpty() ? !data().isOOTBPackage(pkg) : packages.contains(pkg))
				result.add(pkg);
		if (packages != null)
			for (String pkg : packages)
				if (!result.contains(pkg))
					throw new IPLMDictionaryJsonException(404, "Unknown package " + pkg);
		return result;
	}

	/**
	 * Writes the dictionary of the packages (all customer packages when none is given) as the files Packages,
	 * Types, Interfaces, Relationships and UniqueKeys, each narrowed to the names the filter's "Dictionary" lists for
	 * it, and, unless a single file is asked, the whole export as DMSReference.
	 */
	public void exportData(List<String> packages, JsonObject filter, Map<String, JsonObject> out, boolean singleFile) {
		JsonObject names = filter.containsKey("Dictionary") ? filter.getJsonObject("Dictionary") : JsonValue.EMPTY_JSON_OBJECT;
		JsonObject export = restrict(data().dictionary(), packages(packages), names);
		for (String part : PARTS)
			out.put(part, export.getJsonObject(part));
		if (!singleFile)
			out.put("DMSReference", export);
	}

	public void createJsonObjectInDatabase(String name, JsonObject object) throws MatrixException {
		data().store("dictionary." + name, object.toString());
	}

	/**
	 * Compares the imported files with the dictionary and answers the impacts (admin kind, name, sub-key, impacts);
	 * the changes are applied only when the upgrade count stays within maxUpgradeCount. The population of each
	 * impacted admin object goes into inputPopulationCount. OOTB packages cannot be changed.
	 */
	public SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> importData(Map<String, JsonObject> files,
			Function<String, Long> populationEstimator, Map<String, Long> inputPopulationCount, long maxUpgradeCount) {
		SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impacts = new TreeMap<>();
		JsonObject current = data().dictionary();
		Map<String, JsonObjectBuilder> sections = new LinkedHashMap<>();
		for (String part : PARTS)
			sections.put(part, _factory.createObjectBuilder(current.containsKey(part) ? current.getJsonObject(part) : JsonValue.EMPTY_JSON_OBJECT));
		files.forEach((part, content) -> {
			if (!sections.containsKey(part))
				throw badRequest(">>ERROR<< Unknown dictionary file '" + part + ".json'");
			content.forEach((name, value) -> {
				JsonObject definition = value.asJsonObject();
				JsonObject old = current.containsKey(part) ? current.getJsonObject(part).getJsonObject(name) : null;
				if (definition.equals(old))
					return;
				String pkg = part.equals("Packages") ? name : definition.getString("Package", "");
				if (data().isOOTBPackage(pkg) || (old != null && data().isOOTBPackage(old.getString("Package", ""))))
					throw new IPLMDictionaryJsonException(403, "The package " + pkg + " is OOTB: " + name + " cannot be imported");
				IPLMDictionaryJsonImpact.record(impacts, part, name, old, definition, pkg);
				sections.get(part).add(name, definition);
			});
		});
		IPLMDictionaryJsonImpact[] counted = { IPLMDictionaryJsonImpact.DATABASE_UPGRADE, IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE,
				IPLMDictionaryJsonImpact.INDEX_UPGRADE };
		for (String key : IPLMDictionaryJsonImpact.populationKeys(impacts, IPLMDictionaryJsonImpact.values()))
			inputPopulationCount.put(key, populationEstimator.apply(key));
		if (!impacts.isEmpty() && IPLMDictionaryJsonImpact.evaluateImpactCount(impacts, populationEstimator, counted) <= maxUpgradeCount) {
			JsonObjectBuilder next = _factory.createObjectBuilder(current);
			sections.forEach(next::add);
			data().setDictionary(next.build());
		}
		return impacts;
	}

	/** The index configuration of the packages (all customer packages when none is given), or null when there is nothing to index. */
	public ConfigModeler updateIndex(Collection<String> packages) {
		Set<String> indexed = packages(packages);
		if (indexed.isEmpty())
			return null;
		JsonObject dictionary = restrict(data().dictionary(), indexed, JsonValue.EMPTY_JSON_OBJECT);
		JsonArrayBuilder collectors = _factory.createArrayBuilder();
		for (String part : new String[] { "Types", "Relationships", "Interfaces" })
			dictionary.getJsonObject(part).forEach((name, definition) -> {
				JsonObject attributes = definition.asJsonObject().getJsonObject("Attributes");
				collectors.add(_factory.createObjectBuilder().add("kind", part).add("name", name)
						.add("attributes", _factory.createArrayBuilder(attributes == null ? new TreeSet<String>() : attributes.keySet())));
			});
		return new ConfigModeler(_factory.createObjectBuilder().add("packages", _factory.createArrayBuilder(indexed)).add("collectors", collectors)
				.build());
	}
}
