// Stand-in for the platform: the kernel's list of interfaces.
package matrix.db;

import java.util.ArrayList;

public class BusinessInterfaceList extends ArrayList<BusinessInterface> {

	public Iterable<BusinessInterface> getIterator() {
		return this;
	}
}
