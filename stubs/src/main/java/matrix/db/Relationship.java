// Stand-in for the platform: a connection of the in-memory database.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;
import com.lanvebex.platform.standin.PlatformData;

import matrix.util.MatrixException;

public class Relationship extends KernelObject implements ErrorObject<Relationship> {

	public Relationship(String physicalId) {
		super(physicalId, true);
	}

	/** Answers an access expression on the connection, or on its from or to object with the from. or to. prefix. */
	public String select(Context context, String select) throws MatrixException {
		DbObject o = object();
		if (select.startsWith("from.") || select.startsWith("to.")) {
			o = PlatformData.get().object(select.startsWith("from.") ? o.from : o.to, false);
			if (o == null)
				throw new MatrixException("Connection '" + _id + "' has no " + select.substring(0, select.indexOf('.')) + " object");
			select = select.substring(select.indexOf('.') + 1);
		}
		return Boolean.toString(Access.select(o, select));
	}
}
