// Stand-in for the platform: the dictionary JSON engine.
package com.lanvebex.iPLMDictionaryUnification;

import com.matrixone.search.index.ConfigModeler;

import jakarta.json.JsonObject;
import jakarta.json.spi.JsonProvider;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.Function;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryJson {
	private final Context _context;

	public IPLMDictionaryJson(Context context) {
		this(context, null);
	}

	public IPLMDictionaryJson(Context context, JsonProvider provider) {
		_context = context;
	}

	public Context context() {
		return _context;
	}

	public boolean compileDictionary(String dictionary, boolean force) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public String getDynamicDictionaryTimeStamp() {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public IPLMDictionaryJsonVisitor<Map<String, JsonObject>> dictionaryNlsExtractor(boolean b, String dictionary, String timestamp, Collection<String> languages) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public <T> T dispatchDictionary(boolean b, String dictionary, String timestamp, IPLMDictionaryJsonVisitor<T> visitor) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public JsonObject createDbAttribute(JsonObject attribute, List<String> packages) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public JsonObject modifyDbAttribute(JsonObject attribute, List<String> packages) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public JsonObject deleteDbAttribute(JsonObject attribute, List<String> packages) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public JsonObject createDbAggregator(JsonObject aggregator, String nature, List<String> packages) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public JsonObject modifyDbAggregator(JsonObject aggregator, String nature, List<String> packages) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public JsonObject deleteDbAggregator(JsonObject aggregator, String nature, List<String> packages) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public Path getDictionaryDirectory(boolean create) {
		throw new UnsupportedOperationException("dictionary engine");
	}

	public IPLMDictionaryJsonException badRequest(String message) {
		return new IPLMDictionaryJsonException(400, message);
	}

	public SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> importData(Map<String, JsonObject> files,
			Function<String, Long> populationEstimator, Map<String, Long> inputPopulationCount, long maxUpgradeCount) {
		throw new UnsupportedOperationException("import engine");
	}

	public void exportData(List<String> packages, JsonObject filter, Map<String, JsonObject> out, boolean singleFile) {
		throw new UnsupportedOperationException("export engine");
	}

	public void createJsonObjectInDatabase(String name, JsonObject object) throws MatrixException {
		throw new UnsupportedOperationException("export engine");
	}

	public ConfigModeler updateIndex(Collection<String> packages) {
		throw new UnsupportedOperationException("index engine");
	}
}
