// Stand-in for the platform: the search index model, rebuilt in the background after a commit.
package com.matrixone.search.index;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The index configuration of some packages (their collectors). Committing it locks the index model (status
 * OnGoing) while the index rebuilds, for the settings' indexBuildMillis, then the status is Ended.
 */
public class ConfigModeler {
	private static final String STATUS = "index.status";
	private final JsonObject _config;

	public ConfigModeler(JsonObject config) {
		_config = config;
	}

	/** The status of the index model: {"status": none, OnGoing or Ended, …}. */
	public static JsonObject getIndexModelStatus(Context context) {
		String status = PlatformData.get().stored(STATUS);
		if (status == null)
			return Json.createObjectBuilder().add("status", "none").build();
		try (JsonReader reader = Json.createReader(new StringReader(status))) {
			return reader.readObject();
		}
	}

	public void commitIndexModel(Context context, Map<String, Long> targets) throws MatrixException {
		PlatformData data = PlatformData.get();
		synchronized (ConfigModeler.class) {
			if ("OnGoing".equals(getIndexModelStatus(context).getString("status")))
				throw new MatrixException("The index model is being rebuilt");
			data.store(STATUS, Json.createObjectBuilder(_config).add("status", "OnGoing").add("started", System.currentTimeMillis()).build().toString());
		}
		long total = targets.values().stream().mapToLong(Long::longValue).filter(v -> v != Long.MAX_VALUE).sum();
		Thread rebuild = new Thread(() -> {
			try {
				Thread.sleep(data.settings().getInt("indexBuildMillis"));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			data.store(STATUS, Json.createObjectBuilder(_config).add("status", "Ended").add("indexed", total)
					.add("ended", System.currentTimeMillis()).build().toString());
		});
		rebuild.setDaemon(true);
		rebuild.start();
	}
}
