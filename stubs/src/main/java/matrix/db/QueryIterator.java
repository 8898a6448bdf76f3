// Stand-in for the platform: the iterator of a business object query.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;

import java.util.Iterator;
import java.util.List;

import matrix.util.StringList;

/**
 * Results sit in memory; close frees nothing, unlike the kernel's.
 */
public class QueryIterator implements AutoCloseable {
	private final Iterator<DbObject> _objects;
	private final StringList _selects;

	QueryIterator(List<DbObject> objects, StringList selects) {
		_objects = objects.iterator();
		_selects = selects;
	}

	public boolean hasNext() {
		return _objects.hasNext();
	}

	public BusinessObjectWithSelect next() {
		return new BusinessObjectWithSelect(_objects.next(), _selects);
	}

	@Override
	public void close() {
	}
}
