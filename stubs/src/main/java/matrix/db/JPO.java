// Stand-in for the platform: invocation of the platform's server programs.
package matrix.db;

import com.lanvebex.platform.standin.PlatformData;

import matrix.util.MatrixException;

public class JPO {

	/**
	 * Runs a server program's method. Only emxQualificationProgram's customerExtCmdAccessWithRole exists:
	 * it answers whether the context's role is one the settings allow to run customer extension commands.
	 */
	public static <T> T invoke(Context context, String program, String[] init, String method, String[] args, Class<T> type)
			throws MatrixException {
		if (!"emxQualificationProgram".equals(program) || !"customerExtCmdAccessWithRole".equals(method))
			throw new MatrixException("No method " + method + " in program " + program);
		return type.cast(PlatformData.strings(PlatformData.get().settings().getJsonArray("customerExtensionRoles"))
				.contains(context.getRole()));
	}
}
