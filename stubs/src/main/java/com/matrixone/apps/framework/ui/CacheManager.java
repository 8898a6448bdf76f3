// Stand-in for the platform: the application server caches, here the loaded NLS bundles.
package com.matrixone.apps.framework.ui;

import com.lanvebex.platform.standin.PlatformData;

import matrix.db.Context;

public class CacheManager {

	public static void resetAPPServerCache(Context context) {
		PlatformData.get().clearCaches();
	}

	public static void resetRMIServerCache(Context context) {
		PlatformData.get().clearCaches();
	}
}
