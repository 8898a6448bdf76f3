// Stand-in for the platform: a query on the business objects of the in-memory database.
package matrix.db;

import com.lanvebex.platform.standin.PlatformData;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
	private String _type = "*";
	private String _name = "*";
	private String _revision = "*";
	private String _where = "";

	public void setBusinessObjectType(String type) {
		_type = type;
	}

	public void setBusinessObjectRevision(String revision) {
		_revision = revision;
	}

	public void setBusinessObjectName(String name) {
		_name = name;
	}

	public void setWhereExpression(String where) {
		_where = where;
	}

	/** Iterates the objects of the type, derived types included, that match the name, revision and where expression. */
	public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		// Ignores pageSize; the platform fetches matches in pages of that size.
		try {
			return new QueryIterator(PlatformData.get().query(false, _type, _name, _revision, _where), selects);
		} catch (IllegalArgumentException e) {
			throw new MatrixException(e.getMessage());
		}
	}
}
