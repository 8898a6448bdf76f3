// Stand-in for the platform: the manager of the dynamic dictionary.
package com.lanvebex.plmdictionary.model;

import com.lanvebex.platform.standin.PlatformData;

public class PLMDictionaryManager {

	/** Loads the dictionary of the platform. */
	public PLMDictionaryManager() {
		PlatformData.get().dictionary();
	}

	/** Whether the dictionary is dynamic, as on a cloud (not on-premise) installation. */
	public static boolean dynamicDictionaryOnCloud() {
		return !PlatformData.get().settings().getBoolean("onPremise");
	}
}
