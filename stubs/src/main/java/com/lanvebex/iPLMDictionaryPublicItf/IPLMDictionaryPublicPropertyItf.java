// Stand-in for the platform: a property of a dictionary entity.
package com.lanvebex.iPLMDictionaryPublicItf;

public interface IPLMDictionaryPublicPropertyItf {

	String getPropertyName();

	String getPropertyValue();
}
