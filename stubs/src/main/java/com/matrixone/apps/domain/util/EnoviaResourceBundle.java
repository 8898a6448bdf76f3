// Stand-in for the platform: the NLS resource bundles (English and French files beside the sample data).
package com.matrixone.apps.domain.util;

import com.lanvebex.platform.standin.PlatformData;

import java.util.Locale;

import matrix.db.Context;

/**
 * Texts of the emxFrameworkStringResource and x3DSpaceNlsResources bundles. A missing key comes back as the
 * key itself.
 */
public class EnoviaResourceBundle {
	private static final String FRAMEWORK = "emxFrameworkStringResource";

	public static String getAdminI18NString(Context context, String kind, String name, String language) {
		return PlatformData.get().nls(FRAMEWORK, language, "emxFramework." + kind + "." + name);
	}

	public static String getRangeI18NString(Context context, String attribute, String range, String language) {
		return PlatformData.get().nls(FRAMEWORK, language, "emxFramework.Range." + attribute + "." + range);
	}

	public static String getProperty(Context context, String bundle, Locale locale, String key) {
		return PlatformData.get().nls(bundle, locale.getLanguage(), key);
	}

	public static String getMXI18NString(Context context, String name, String suite, String language, String kind) {
		return PlatformData.get().nls(FRAMEWORK, language, "emxFramework." + kind + "." + name);
	}

	public static String getAttributeI18NString(Context context, String attribute, String language) {
		return PlatformData.get().nls(FRAMEWORK, language, "emxFramework.Attribute." + attribute);
	}

	public static String getTypeI18NString(Context context, String type, String language) {
		return PlatformData.get().nls(FRAMEWORK, language, "emxFramework.Type." + type);
	}
}
