// Stand-in for the platform: the entry point of the dictionary API.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicFactory {

	public IPLMDictionaryPublicItf getDictionary() {
		return new DictionaryStandIn();
	}
}
