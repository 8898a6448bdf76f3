// Stand-in for the platform: a business object reached by a query, with its selected values.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;
import com.lanvebex.platform.standin.PlatformData;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {
	private final SelectHolder _holder;

	BusinessObjectWithSelect(DbObject o, StringList selects) {
		super(o.id);
		_holder = new SelectHolder(o, selects);
	}

	public SelectHolder getSelectHolder() {
		return _holder;
	}

	public boolean exists(Context context) {
		return PlatformData.get().object(_id, false) != null;
	}

	public String getObjectId() {
		return _id;
	}
}
