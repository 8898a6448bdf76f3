// Stand-in for the platform: a connection reached by a query, with its selected values.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;

import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship {
	private final SelectHolder _holder;

	RelationshipWithSelect(DbObject o, StringList selects) {
		super(o.id);
		_holder = new SelectHolder(o, selects);
	}

	public SelectHolder getSelectHolder() {
		return _holder;
	}

	public String getSelectData(String select) {
		return _holder.getSelectData(select);
	}
}
