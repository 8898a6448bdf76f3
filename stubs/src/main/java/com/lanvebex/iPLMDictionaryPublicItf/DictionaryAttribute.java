// Stand-in for the platform: an attribute of the sample data's dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;

class DictionaryAttribute implements IPLMDictionaryPublicAttributeItf, IPLMDictionaryPublicAttributeRangeItf {
	private static final String FRAMEWORK = "emxFrameworkStringResource";
	private final String _owner;
	private final String _name;
	private final JsonObject _definition;

	DictionaryAttribute(String owner, String name, JsonObject definition) {
		_owner = owner;
		_name = name;
		_definition = definition;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getFullName(Context context) {
		return _owner + "." + _name;
	}

	@Override
	public int getMaxLength(Context context) {
		return _definition.getInt("MaxLength", 0);
	}

	@Override
	public String getNLSValue(Context context, String language) {
		return getNLSValue(context, null, language, true);
	}

	/** The text of emxFramework.Attribute.Owner.name or emxFramework.Attribute.name in the language; the name when none or no language. */
	@Override
	public String getNLSValue(Context context, String owner, String language, boolean fallback) {
		if (language == null || language.isEmpty())
			return _name;
		for (String key : new String[] { "emxFramework.Attribute." + getFullName(context), "emxFramework.Attribute." + _name }) {
			String nls = PlatformData.get().nls(FRAMEWORK, language, key);
			if (!nls.equals(key))
				return nls;
		}
		return _name;
	}

	@Override
	public String getNLSValueForRange(Context context, String range, String language) {
		String key = "emxFramework.Range." + getFullName(context) + "." + range;
		String nls = PlatformData.get().nls(FRAMEWORK, language, key);
		return nls.equals(key) ? range : nls;
	}

	@Override
	public String getDefaultValue(Context context) {
		return _definition.getString("Default", null);
	}

	@Override
	public String getPrimitive(Context context) {
		return _definition.getString("Type");
	}

	@Override
	public boolean isMultiline(Context context) {
		return _definition.getBoolean("MultiLine", false);
	}

	@Override
	public boolean isMultiValuated(Context context) {
		return _definition.getBoolean("MultiValuated", false);
	}

	@Override
	public String getDimension(Context context) {
		return _definition.getString("Dimension", "");
	}

	@Override
	public String getPreferredUnit(Context context) {
		return _definition.getString("ManipulationUnit", "");
	}

	@Override
	public boolean hasRangeDefined(Context context) {
		return !getAuthorizedValues(context).isEmpty();
	}

	@Override
	public List<String> getAuthorizedValues(Context context) {
		return PlatformData.strings(_definition.getJsonArray("Range"));
	}

	@Override
	public boolean hasDefault(Context context) {
		return _definition.containsKey("Default");
	}

	@Override
	public String getPropertyValue(Context context, String property) {
		JsonObject properties = _definition.getJsonObject("Properties");
		if (properties == null)
			return null;
		// A property name without the IPML. prefix finds the prefixed one too
		return properties.getString(property, property.startsWith("IPML.") ? null : properties.getString("IPML." + property, null));
	}

	@Override
	public int getProtection2(Context context, IPLMDictionaryPublicEntityItf owner) {
		return _definition.getInt("Protection", 0);
	}

	@Override
	public String getUIAccess(Context context) {
		return _definition.getString("UIAccess", null);
	}

	@Override
	public IPLMDictionaryPublicAttributeRangeItf getRange(Context context) {
		return this;
	}

	@Override
	public HashMap<String, String> getAllNLSValues(Context context, String language, boolean fallback) {
		HashMap<String, String> values = new HashMap<>();
		for (String range : getAuthorizedValues(context))
			values.put(range, language == null || language.isEmpty() ? range : getNLSValueForRange(context, range, language));
		return values;
	}

	@Override
	public List<String> getEqualValues(Context context) {
		return getAuthorizedValues(context);
	}
}
