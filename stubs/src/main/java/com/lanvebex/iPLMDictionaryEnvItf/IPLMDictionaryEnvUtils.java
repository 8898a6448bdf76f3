// Stand-in for the platform: the DMS environment switches of the settings.
package com.lanvebex.iPLMDictionaryEnvItf;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryEnvUtils {

	private static JsonObject dms() {
		return PlatformData.get().settings().getJsonObject("dms");
	}

	public static boolean isStagingEnvironment(Context context) throws MatrixException {
		return dms().getBoolean("staging");
	}

	public static boolean isAuthoringAvailable(Context context) throws MatrixException {
		return dms().getBoolean("authoring");
	}

	public static boolean isAttOrangeLockIgnored(Context context) throws MatrixException {
		return dms().getBoolean("orangeLockIgnored");
	}

	public static boolean hasDefaultAvailable(Context context) throws MatrixException {
		return dms().getBoolean("hasDefault");
	}

	public static boolean getEnableAddAttrOnOrangeLocker(Context context) throws MatrixException {
		return dms().getBoolean("addAttrOnOrangeLocker");
	}

	public static long getMaxUpgradeOperationCount(Context context) throws MatrixException {
		return dms().getJsonNumber("maxUpgradeOperationCount").longValue();
	}
}
