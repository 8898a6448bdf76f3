// Stand-in for the platform: a business object of the in-memory database.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject extends KernelObject implements ErrorObject<BusinessObject> {

	public BusinessObject(String physicalId) {
		super(physicalId, false);
	}

	/** Answers the access expressions: current.access[right] and current.requirements.splitchangetypeinterfaceaccess. */
	public StringList select(Context context, String[] selects) throws MatrixException {
		DbObject o = object();
		StringList values = new StringList();
		for (String select : selects)
			values.add(Boolean.toString(Access.select(o, select)));
		return values;
	}
}
