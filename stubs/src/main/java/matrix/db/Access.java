// Stand-in for the platform: the access expressions that select answers.
package matrix.db;

import com.lanvebex.platform.standin.DbObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

class Access {
	private static final Pattern ACCESS = Pattern.compile("current\\.access\\[(\\w+)\\]");

	static boolean select(DbObject o, String select) throws MatrixException {
		if (select.equals("current.requirements.splitchangetypeinterfaceaccess"))
			return o.access("splitchangetype");
		Matcher m = ACCESS.matcher(select);
		if (!m.matches())
			throw new MatrixException("Unsupported select '" + select + "'");
		return o.access(m.group(1));
	}
}
