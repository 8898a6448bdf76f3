// Stand-in for the platform: the iterator of a connection query.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;

import java.util.Iterator;
import java.util.List;

import matrix.util.StringList;

/**
 * Results sit in memory; close frees nothing, unlike the kernel's iterator.
 */
public class RelationshipQueryIterator implements AutoCloseable {
	private final Iterator<DbObject> _connections;
	private final StringList _selects;

	RelationshipQueryIterator(List<DbObject> connections, StringList selects) {
		_connections = connections.iterator();
		_selects = selects;
	}

	public boolean hasNext() {
		return _connections.hasNext();
	}

	public RelationshipWithSelect next() {
		return new RelationshipWithSelect(_connections.next(), _selects);
	}

	@Override
	public void close() {
	}
}
