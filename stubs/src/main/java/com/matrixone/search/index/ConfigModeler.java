// Stand-in for the platform: the search index model.
package com.matrixone.search.index;

import jakarta.json.JsonObject;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ConfigModeler {

	public static JsonObject getIndexModelStatus(Context context) {
		throw new UnsupportedOperationException("index engine");
	}

	public void commitIndexModel(Context context, Map<String, Long> targets) throws MatrixException {
		throw new UnsupportedOperationException("index engine");
	}
}
