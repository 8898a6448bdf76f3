// Stand-in for the platform: the kernel's list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class StringList extends ArrayList<String> {

	public StringList() {
	}

	public StringList(String value) {
		add(value);
	}

	public StringList(Collection<String> values) {
		super(values);
	}

	public static StringList asList(String... values) {
		return new StringList(Arrays.asList(values));
	}
}
