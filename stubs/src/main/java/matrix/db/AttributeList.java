// Stand-in for the platform: the kernel's list of attribute values.
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {

	public AttributeList(int capacity) {
		super(capacity);
	}
}
