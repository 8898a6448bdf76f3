// Stand-in for the platform: an interface of the dictionary, as the kernel sees it.
package matrix.db;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;

import matrix.util.MatrixException;

public class BusinessInterface {
	private final String _name;

	public BusinessInterface(String name, Vault vault) {
		_name = name;
	}

	public void open(Context context) throws MatrixException {
		if (PlatformData.get().entity("Interfaces", _name) == null)
			throw new MatrixException("Interface '" + _name + "' does not exist");
	}

	public void close(Context context) {
	}

	public String getName() {
		return _name;
	}

	/** The attributes of the interface and of its parents. */
	public AttributeTypeList getAttributeTypes(Context context) throws MatrixException {
		open(context);
		AttributeTypeList list = new AttributeTypeList();
		PlatformData data = PlatformData.get();
		for (String name : data.lineage("Interfaces", _name)) {
			JsonObject attributes = data.entity("Interfaces", name).getJsonObject("Attributes");
			if (attributes != null)
				for (String attribute : attributes.keySet())
					list.add(new AttributeType(attribute, attributes.getJsonObject(attribute)));
		}
		return list;
	}
}
