// Stand-in for the platform: one business object or connection of the in-memory database.
package com.lanvebex.platform.standin;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A business object (type, name, revision) or a connection (type, from, to), with its interfaces,
 * attribute values and the access rights of the current user on it.
 */
public class DbObject {
	public final String id;
	public final boolean connection;
	public final String type;
	public final String name;
	public final String revision;
	public final String from;
	public final String to;
	public final Set<String> interfaces = new LinkedHashSet<>();
	public final Map<String, List<String>> attributes = new LinkedHashMap<>();
	public final Map<String, Boolean> access = new LinkedHashMap<>();

	DbObject(JsonObject o, boolean connection) {
		this.id = o.getString("id");
		this.connection = connection;
		this.type = o.getString("type");
		this.name = o.getString("name", id);
		this.revision = o.getString("revision", "");
		this.from = o.getString("from", null);
		this.to = o.getString("to", null);
		interfaces.addAll(PlatformData.strings(o.getJsonArray("interfaces")));
		JsonObject values = o.getJsonObject("attributes");
		if (values != null)
			values.forEach((k, v) -> attributes.put(k, v.getValueType() == JsonValue.ValueType.ARRAY
					? PlatformData.strings(v.asJsonArray()) : new ArrayList<>(List.of(((JsonString) v).getString()))));
		JsonObject rights = o.getJsonObject("access");
		if (rights != null)
			rights.forEach((k, v) -> access.put(k, v == JsonValue.TRUE));
	}

	private DbObject(DbObject o) {
		id = o.id;
		connection = o.connection;
		type = o.type;
		name = o.name;
		revision = o.revision;
		from = o.from;
		to = o.to;
		interfaces.addAll(o.interfaces);
		o.attributes.forEach((k, v) -> attributes.put(k, new ArrayList<>(v)));
		access.putAll(o.access);
	}

	DbObject copy() {
		return new DbObject(this);
	}

	/** The access right (modify, changetype, addinterface...): granted unless the data refuses it; the split change-type setting is off unless set. */
	public boolean access(String right) {
		return access.getOrDefault(right, !"splitchangetype".equals(right));
	}
}
