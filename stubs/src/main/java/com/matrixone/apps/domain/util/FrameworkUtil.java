// Stand-in for the platform: the framework's view of the installation.
package com.matrixone.apps.domain.util;

import com.lanvebex.platform.standin.PlatformData;

import matrix.db.Context;
import matrix.util.MatrixException;

public class FrameworkUtil {

	public static boolean isOnPremise(Context context) throws MatrixException {
		return PlatformData.get().settings().getBoolean("onPremise");
	}
}
