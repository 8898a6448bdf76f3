// Stand-in for the platform: the kernel's list of units.
package matrix.db;

import java.util.ArrayList;

public class UnitList extends ArrayList<Unit> {
}
