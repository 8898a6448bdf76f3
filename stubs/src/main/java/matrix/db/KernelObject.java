// Stand-in for the platform: what business objects and connections of the in-memory database share.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;
import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;

import java.util.ArrayList;

import matrix.util.MatrixException;

/**
 * A handle on a business object or a connection, by physical id. Each call reads the database anew, so
 * that an aborted transaction is seen at once.
 */
abstract class KernelObject {
	final String _id;
	final boolean _connection;

	KernelObject(String id, boolean connection) {
		_id = id;
		_connection = connection;
	}

	DbObject object() throws MatrixException {
		DbObject o = PlatformData.get().object(_id, _connection);
		if (o == null)
			throw new MatrixException((_connection ? "Connection '" : "Business object '") + _id + "' does not exist");
		return o;
	}

	String kind() {
		return _connection ? "Relationships" : "Types";
	}

	public void open(Context context) throws MatrixException {
		object();
	}

	public void close(Context context) {
	}

	public String getName() {
		DbObject o = PlatformData.get().object(_id, _connection);
		return o == null ? _id : o.name;
	}

	public BusinessInterfaceList getBusinessInterfaces(Context context) throws MatrixException {
		BusinessInterfaceList list = new BusinessInterfaceList();
		for (String name : object().interfaces)
			list.add(new BusinessInterface(name, null));
		return list;
	}

	/** Adds the interface, which must exist, extend the object's type or relationship and not be there yet. */
	public void addBusinessInterface(Context context, BusinessInterface itf) throws MatrixException {
		DbObject o = object();
		if (PlatformData.get().entity("Interfaces", itf.getName()) == null)
			throw new MatrixException("Interface '" + itf.getName() + "' does not exist");
		if (!PlatformData.get().interfaceExtends(itf.getName(), kind(), o.type))
			throw new MatrixException("Interface '" + itf.getName() + "' is not allowed on '" + o.type + "'");
		if (!o.interfaces.add(itf.getName()))
			throw new MatrixException("'" + o.name + "' already has the interface '" + itf.getName() + "'");
	}

	/** Removes the interface and the values of its attributes. */
	public void removeBusinessInterface(Context context, BusinessInterface itf) throws MatrixException {
		DbObject o = object();
		if (!o.interfaces.remove(itf.getName()))
			throw new MatrixException("'" + o.name + "' has no interface '" + itf.getName() + "'");
		for (AttributeType type : itf.getAttributeTypes(context))
			o.attributes.remove(type.getName());
	}

	/** Stores the values of attributes that the object's type or one of its interfaces defines. */
	public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
		DbObject o = object();
		PlatformData data = PlatformData.get();
		for (Attribute attribute : attributes) {
			String name = attribute.getName();
			JsonObject definition = data.attribute(kind(), o.type, name);
			for (String itf : o.interfaces)
				if (definition == null)
					definition = data.attribute("Interfaces", itf, name);
			if (definition == null)
				throw new MatrixException("Attribute '" + name + "' is not defined on '" + o.name + "'");
			o.attributes.put(name, new ArrayList<>(attribute.getValues()));
		}
	}

	public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
		setAttributeValues(context, attributes);
	}
}
