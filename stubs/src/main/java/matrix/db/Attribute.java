// Stand-in for the platform: an attribute value to store on an object.
package matrix.db;

import java.util.List;

import matrix.util.StringList;

public class Attribute {
	private final String _name;
	private final List<String> _values;

	public Attribute(AttributeType type, StringList values) {
		_name = type.getName();
		_values = values;
	}

	public Attribute(AttributeType type, String value) {
		this(type, new StringList(value));
	}

	String getName() {
		return _name;
	}

	List<String> getValues() {
		return _values;
	}
}
