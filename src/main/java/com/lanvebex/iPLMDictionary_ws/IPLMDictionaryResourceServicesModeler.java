/*
 * Registers IPLMDictionaryResourceServices as the only REST service under
 * /resources/custoResources, through the array that getServices hands to ModelerBase.
 */
package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/custoResources")
public class IPLMDictionaryResourceServicesModeler extends ModelerBase{

	public IPLMDictionaryResourceServicesModeler() {
		super();
	}

	@Override
	public Class<?>[] getServices() {
		Class<?>[] classes = new Class<?>[1];
		classes[0] = IPLMDictionaryResourceServices.class;
		return classes;
	}
}
