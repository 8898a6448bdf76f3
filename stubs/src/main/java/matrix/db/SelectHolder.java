// Stand-in for the platform: the selected values of a query result.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;

import java.util.HashMap;
import java.util.Map;

import matrix.util.StringList;

/**
 * The values of the selects id, physicalid and interface, read when the result was reached.
 */
public class SelectHolder {
	private final Map<String, StringList> _values = new HashMap<>();

	SelectHolder(DbObject o, StringList selects) {
		for (String select : selects) {
			switch (select) {
			case "id":
			case "physicalid":
				_values.put(select, new StringList(o.id));
				break;
			case "interface":
				_values.put(select, new StringList(o.interfaces));
				break;
			default:
				// Throws even for type or name, which the platform answers.
				throw new IllegalArgumentException("Unsupported select '" + select + "'");
			}
		}
	}

	public StringList getSelectDataList(String select) {
		return _values.get(select);
	}

	public String getSelectData(String select) {
		StringList values = _values.get(select);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}
}
