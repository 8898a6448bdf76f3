// Stand-in for the platform: the kernel's list of attribute definitions.
package matrix.db;

import java.util.ArrayList;

public class AttributeTypeList extends ArrayList<AttributeType> {
}
