// Stand-in for the platform: an attribute definition of the dictionary, as the kernel sees it.
package matrix.db;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;

public class AttributeType {
	private final String _name;
	private final JsonObject _definition;

	public AttributeType(String name) {
		this(name, PlatformData.get().anyAttribute(name));
	}

	AttributeType(String name, JsonObject definition) {
		_name = name;
		_definition = definition;
	}

	public String getName() {
		return _name;
	}

	public String getDefaultValue(Context context) {
		return _definition == null ? "" : _definition.getString("Default", "");
	}

	public Dimension getDimension(Context context) {
		return new Dimension(_definition == null ? "" : _definition.getString("Dimension", ""));
	}

	public void close(Context context) {
	}
}
