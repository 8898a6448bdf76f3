// Stand-in for the platform: the in-memory database, dictionary, settings and NLS bundles, loaded from platform-data.json.
package com.lanvebex.platform.standin;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in platform's state: users, settings, magnitudes, the dictionary section and the database
 * objects and connections of the sample data file, plus the NLS bundles beside it.
 */
public class PlatformData {
	public static final String[] KINDS = { "Types", "Interfaces", "Relationships" };

	private static PlatformData _instance;

	private final JsonObject _data;
	private JsonObject _dictionary;
	private long _dictionaryStamp = System.currentTimeMillis();
	private Map<String, DbObject> _objects = new LinkedHashMap<>();
	private final Map<String, Properties> _bundles = new HashMap<>();
	private final Map<String, String> _store = new HashMap<>();

	private PlatformData(JsonObject data) {
		_data = data;
		_dictionary = data.getJsonObject("dictionary");
		for (JsonValue o : data.getJsonArray("objects"))
			put(new DbObject(o.asJsonObject(), false));
		for (JsonValue o : data.getJsonArray("connections"))
			put(new DbObject(o.asJsonObject(), true));
	}

	public static synchronized PlatformData get() {
		if (_instance == null) {
			try (InputStream in = PlatformData.class.getResourceAsStream("/platform-data.json");
					JsonReader reader = Json.createReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				_instance = new PlatformData(reader.readObject());
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read platform-data.json", e);
			}
		}
		return _instance;
	}

	private void put(DbObject o) {
		_objects.put(o.id, o);
	}

	public JsonObject user(String name) {
		return _data.getJsonObject("users").getJsonObject(name);
	}

	public JsonObject settings() {
		return _data.getJsonObject("settings");
	}

	public JsonObject magnitudes() {
		return _data.getJsonObject("magnitudes");
	}

	/** Values that the platform keeps for the project, such as job statuses and stored dictionaries. */
	public synchronized String stored(String key) {
		return _store.get(key);
	}

	public synchronized void store(String key, String value) {
		_store.put(key, value);
	}

	public Path dictionaryFolder() {
		String folder = settings().getString("dictionaryFolder", "");
		return folder.isEmpty() ? Paths.get(System.getProperty("java.io.tmpdir"), "iPLMDictionary") : Paths.get(folder);
	}

	// ---------------------------------------------------------------- dictionary

	public synchronized JsonObject dictionary() {
		return _dictionary;
	}

	public synchronized long dictionaryStamp() {
		return _dictionaryStamp;
	}

	public synchronized void setDictionary(JsonObject dictionary) {
		_dictionary = dictionary;
		_dictionaryStamp = Math.max(System.currentTimeMillis(), _dictionaryStamp + 1);
	}

	public JsonObject section(String kind) {
		JsonObject section = dictionary().getJsonObject(kind);
		return section == null ? JsonValue.EMPTY_JSON_OBJECT : section;
	}

	/** The entity of the given kind (Types, Interfaces, Relationships), or null. */
	public JsonObject entity(String kind, String name) {
		return name == null ? null : section(kind).getJsonObject(name);
	}

	/** The kind holding the name, or null. */
	public String kindOf(String name) {
		for (String kind : KINDS)
			if (entity(kind, name) != null)
				return kind;
		return null;
	}

	/** The name followed by its parents, nearest first. */
	public List<String> lineage(String kind, String name) {
		List<String> lineage = new ArrayList<>();
		for (JsonObject e = entity(kind, name); e != null && !lineage.contains(name); e = entity(kind, name = e.getString("Parent", null)))
			lineage.add(name);
		return lineage;
	}

	public boolean isOOTBPackage(String packageName) {
		JsonObject pkg = section("Packages").getJsonObject(packageName);
		return pkg != null && "OOTB".equals(pkg.getString("Nature", ""));
	}

	/** Whether the interface may be added to an instance of the given type or relationship. */
	public boolean interfaceExtends(String interfaceName, String kind, String typeName) {
		JsonObject itf = entity("Interfaces", interfaceName);
		if (itf == null)
			return false;
		List<String> scope = strings(itf.getJsonArray("Extends"));
		return lineage(kind, typeName).stream().anyMatch(scope::contains);
	}

	/** The attribute definition of the owner or of its parents, or null. */
	public JsonObject attribute(String kind, String owner, String attribute) {
		for (String name : lineage(kind, owner)) {
			JsonObject attributes = entity(kind, name).getJsonObject("Attributes");
			if (attributes != null && attributes.containsKey(attribute))
				return attributes.getJsonObject(attribute);
		}
		return null;
	}

	/** The first attribute of that name in the dictionary, or null. */
	public JsonObject anyAttribute(String attribute) {
		for (String kind : KINDS)
			for (String owner : section(kind).keySet()) {
				JsonObject attributes = entity(kind, owner).getJsonObject("Attributes");
				if (attributes != null && attributes.containsKey(attribute))
					return attributes.getJsonObject(attribute);
			}
		return null;
	}

	public static List<String> strings(JsonArray array) {
		List<String> list = new ArrayList<>();
		if (array != null)
			for (JsonValue v : array)
				list.add(v instanceof JsonString ? ((JsonString) v).getString() : v.toString());
		return list;
	}

	// ---------------------------------------------------------------- database

	public synchronized DbObject object(String id, boolean connection) {
		DbObject o = _objects.get(id);
		return o != null && o.connection == connection ? o : null;
	}

	public synchronized DbObject object(String id) {
		return _objects.get(id);
	}

	/** The objects or connections of the type (derived types included) whose name and revision match and that satisfy the where expression. */
	public synchronized List<DbObject> query(boolean connection, String type, String name, String revision, String where) {
		List<DbObject> result = new ArrayList<>();
		String kind = connection ? "Relationships" : "Types";
		for (DbObject o : _objects.values())
			if (o.connection == connection && ("*".equals(type) || lineage(kind, o.type).contains(type)) && matches(name, o.name)
					&& matches(revision, o.revision) && (where == null || where.isBlank() || evaluate(o, where)))
				result.add(o);
		return result;
	}

	private static boolean matches(String pattern, String value) {
		return pattern == null || "*".equals(pattern) || pattern.equals(value);
	}

	public synchronized Map<String, DbObject> snapshot() {
		Map<String, DbObject> copy = new LinkedHashMap<>();
		_objects.forEach((k, v) -> copy.put(k, v.copy()));
		return copy;
	}

	public synchronized void restore(Map<String, DbObject> snapshot) {
		_objects = snapshot;
	}

	private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|(?i:AND)\\b|(interface|current\\.access)\\[([^\\]]*)\\]\\s*==\\s*(TRUE|FALSE))");

	/** Evaluates a where expression made of interface[X]==TRUE|FALSE and current.access[R]==TRUE|FALSE terms, AND and parentheses. */
	public boolean evaluate(DbObject o, String where) {
		List<Object> tokens = new ArrayList<>();
		String expression = where.trim();
		Matcher m = TOKEN.matcher(expression);
		int at = 0;
		while (at < expression.length() && m.find(at) && m.start() == at) {
			if (m.group(2) != null) {
				boolean actual = m.group(2).equals("interface") ? o.interfaces.contains(m.group(3)) : o.access(m.group(3));
				tokens.add(actual == m.group(4).equals("TRUE"));
			} else
				tokens.add(m.group(1).toUpperCase());
			at = m.end();
		}
		if (at < expression.length())
			throw new IllegalArgumentException("Unsupported where expression: " + where);
		int[] pos = { 0 };
		boolean result = conjunction(tokens, pos);
		if (pos[0] != tokens.size())
			throw new IllegalArgumentException("Unbalanced where expression: " + where);
		return result;
	}

	private static boolean conjunction(List<Object> tokens, int[] pos) {
		boolean result = term(tokens, pos);
		while (pos[0] < tokens.size() && "AND".equals(tokens.get(pos[0]))) {
			pos[0]++;
			result &= term(tokens, pos);
		}
		return result;
	}

	private static boolean term(List<Object> tokens, int[] pos) {
		Object token = tokens.get(pos[0]++);
		if ("(".equals(token)) {
			boolean result = conjunction(tokens, pos);
			if (!")".equals(tokens.get(pos[0]++)))
				throw new IllegalArgumentException("Missing )");
			return result;
		}
		return (Boolean) token;
	}

	// ---------------------------------------------------------------- NLS

	/** The bundle's text for the key in the language (English when the language has no bundle), or the key itself. */
	public synchronized String nls(String bundle, String language, String key) {
		String lang = language == null || language.isEmpty() ? "en" : language.substring(0, Math.min(2, language.length())).toLowerCase();
		Properties properties = _bundles.computeIfAbsent(bundle + "_" + lang, this::loadBundle);
		if (properties.isEmpty() && !lang.equals("en"))
			properties = _bundles.computeIfAbsent(bundle + "_en", this::loadBundle);
		return properties.getProperty(key, key);
	}

	private Properties loadBundle(String name) {
		Properties properties = new Properties();
		try (InputStream in = PlatformData.class.getResourceAsStream("/" + name + ".properties")) {
			if (in != null)
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return properties;
	}

	/** Drops the loaded bundles, so that they are read again. */
	public synchronized void clearCaches() {
		_bundles.clear();
	}
}
