// Stand-in for the platform: a type, interface or relationship of the sample data's dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

class DictionaryEntity implements IPLMDictionaryPublicClassItf, IPLMDictionaryPublicInterfaceItf, IPLMDictionaryPublicRelationClassItf {
	private final String _kind;
	private final String _name;

	DictionaryEntity(String kind, String name) {
		_kind = kind;
		_name = name;
	}

	private JsonObject definition() {
		return PlatformData.get().entity(_kind, _name);
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public boolean isAbstract(Context context) {
		return definition().getBoolean("Abstract", false);
	}

	@Override
	public String getPropertyValue(Context context, String property) {
		JsonObject properties = definition().getJsonObject("Properties");
		if (properties == null)
			return null;
		// A property name without the IPML. prefix finds the prefixed one too
		return properties.getString(property, property.startsWith("IPML.") ? null : properties.getString("IPML." + property, null));
	}

	@Override
	public String getNLSValue(Context context, String language, boolean fallback) {
		if (language == null || language.isEmpty())
			return _name;
		String key = "emxFramework." + _kind.substring(0, _kind.length() - 1) + "." + _name;
		String nls = PlatformData.get().nls("emxFrameworkStringResource", language, key);
		return nls.equals(key) ? _name : nls;
	}

	@Override
	public String getNLSValue(Context context) {
		return getNLSValue(context, context.getLocale().getLanguage(), true);
	}

	@Override
	public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context context, boolean inherited) {
		List<IPLMDictionaryPublicAttributeItf> list = new ArrayList<>();
		PlatformData data = PlatformData.get();
		for (String owner : data.lineage(_kind, _name)) {
			JsonObject attributes = data.entity(_kind, owner).getJsonObject("Attributes");
			if (attributes != null)
				for (String attribute : attributes.keySet())
					list.add(new DictionaryAttribute(owner, attribute, attributes.getJsonObject(attribute)));
			if (!inherited)
				break;
		}
		return list;
	}

	@Override
	public List<DictionaryEntity> getExtendingInterfaces(Context context, boolean a, boolean b, boolean c, int depth) {
		List<DictionaryEntity> list = new ArrayList<>();
		PlatformData data = PlatformData.get();
		List<String> lineage = data.lineage(_kind, _name);
		data.section("Interfaces").forEach((name, itf) -> {
			if (PlatformData.strings(itf.asJsonObject().getJsonArray("Extends")).stream().anyMatch(lineage::contains))
				list.add(new DictionaryEntity("Interfaces", name));
		});
		return list;
	}

	@Override
	public List<IPLMDictionaryPublicPropertyItf> getProperties(Context context) {
		List<IPLMDictionaryPublicPropertyItf> list = new ArrayList<>();
		JsonObject properties = definition().getJsonObject("Properties");
		if (properties != null)
			properties.forEach((name, value) -> list.add(new IPLMDictionaryPublicPropertyItf() {

				@Override
				public String getPropertyName() {
					return name;
				}

				@Override
				public String getPropertyValue() {
					return ((JsonString) value).getString();
				}
			}));
		return list;
	}

	@Override
	public boolean isOOTB(Context context) {
		return PlatformData.get().isOOTBPackage(definition().getString("Package", ""));
	}

	@Override
	public IPLMDictionaryPublicAttributeItf getAttribute(Context context, String name) {
		return getAttributes(context, true).stream().filter(a -> a.getName().equals(name)).findFirst().orElse(null);
	}

	@Override
	public List<IPLMDictionaryPublicEntityItf> getChildren(Context context) {
		List<IPLMDictionaryPublicEntityItf> list = new ArrayList<>();
		PlatformData data = PlatformData.get();
		for (String name : data.section(_kind).keySet())
			if (!name.equals(_name) && data.lineage(_kind, name).contains(_name))
				list.add(new DictionaryEntity(_kind, name));
		return list;
	}

	@Override
	public boolean isCustomerInterface(Context context) {
		return !isOOTB(context);
	}

	@Override
	public boolean isAutomaticDeploymentInterface(Context context) {
		return "Yes".equals(getPropertyValue(context, "IPML.Automatic"));
	}
}
