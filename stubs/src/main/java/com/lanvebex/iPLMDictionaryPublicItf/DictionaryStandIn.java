// Stand-in for the platform: the dictionary API over the dictionary section of the sample data.
package com.lanvebex.iPLMDictionaryPublicItf;

import com.lanvebex.platform.standin.PlatformData;

import matrix.db.Context;

/**
 * Class = Types, interface = Interfaces, relation class = Relationships of the dictionary section.
 */
class DictionaryStandIn implements IPLMDictionaryPublicItf {

	static DictionaryEntity entity(String kind, String name) {
		return PlatformData.get().entity(kind, name) == null ? null : new DictionaryEntity(kind, name);
	}

	@Override
	public IPLMDictionaryPublicClassItf getClass(Context context, String name) {
		return entity("Types", name);
	}

	@Override
	public IPLMDictionaryPublicClassItf getClass(Context context, String name, boolean info) {
		return getClass(context, name);
	}

	@Override
	public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) {
		return entity("Interfaces", name);
	}

	@Override
	public IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String name) {
		return entity("Relationships", name);
	}
}
