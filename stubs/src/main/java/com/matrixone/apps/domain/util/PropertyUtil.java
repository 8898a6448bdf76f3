// Stand-in for the platform: the schema properties of the settings.
package com.matrixone.apps.domain.util;

import com.lanvebex.platform.standin.PlatformData;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PropertyUtil {

	public static String getSchemaProperty(Context context, String name) throws MatrixException {
		String value = PlatformData.get().settings().getJsonObject("schemaProperties").getString(name, null);
		if (value == null)
			throw new MatrixException("No schema property '" + name + "'");
		return value;
	}
}
