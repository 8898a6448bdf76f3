// Stand-in for the platform: a query on the connections of the in-memory database.
package matrix.db;

import com.lanvebex.platform.standin.PlatformData;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {
	private String _type = "*";
	private String _name = "*";
	private String _where = "";

	public void setRelationshipType(String type) {
		_type = type;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setWhereExpression(String where) {
		_where = where;
	}

	/** Iterates the connections of the relationship, derived ones included, that match the where expression. */
	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		// Ignores pageSize, which the platform uses to page results.
		try {
			return new RelationshipQueryIterator(PlatformData.get().query(true, _type, _name, "*", _where), selects);
		} catch (IllegalArgumentException e) {
			throw new MatrixException(e.getMessage());
		}
	}
}
