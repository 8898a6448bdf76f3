package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

/**
 * This modeler is an inheriting modeler of the ModelerBase abstract class
 * It returns in getServices method the classes implementing Web Services in this package
 * Used to make the mapping between REST URL relative path and the associated Java Web Service
 *
 */
@ApplicationPath("/resources/dictionary")
public class IPLMDictionaryServicesModeler extends ModelerBase{

	/**
	 * Maps the dictionary REST path to IPLMDictionaryServices.
	 */
	public IPLMDictionaryServicesModeler() {
		super();
	}

	@Override
	public Class<?>[] getServices() {
		// Array size must match the number of service classes listed below, otherwise entries are
		// null or the index overflows.
		Class<?>[] classes = new Class<?>[1];
		classes[0] = IPLMDictionaryServices.class;
		return classes;
	}
}
