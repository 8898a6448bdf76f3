// Stand-in for the platform: the user interface cache of a tenant, here the loaded NLS bundles.
package com.matrixone.apps.framework.ui;

import com.lanvebex.platform.standin.PlatformData;

import matrix.db.Context;

public class UICache {

	public static void clearTenantCache(Context context) {
		PlatformData.get().clearCaches();
	}
}
