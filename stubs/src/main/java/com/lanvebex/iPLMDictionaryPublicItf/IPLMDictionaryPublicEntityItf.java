// Stand-in for the platform: a class, interface or relation class of the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.Collection;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicEntityItf {

	String getName();

	boolean isAbstract(Context context) throws MatrixException;

	/** The value of the property, or null. */
	String getPropertyValue(Context context, String property) throws MatrixException;

	/** The name in the language, or the name itself when there is no translation or no language. */
	String getNLSValue(Context context, String language, boolean fallback) throws MatrixException;

	/** The entity's attributes, and its parents' too when inherited. */
	List<IPLMDictionaryPublicAttributeItf> getAttributes(Context context, boolean inherited) throws MatrixException;

	/** The interfaces that extend the entity or one of its parents. */
	Collection<? extends IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context context, boolean a, boolean b, boolean c, int depth)
			throws MatrixException;

	List<IPLMDictionaryPublicPropertyItf> getProperties(Context context) throws MatrixException;

	boolean isOOTB(Context context) throws MatrixException;

	/** The attribute of that name, inherited ones included, or null. */
	IPLMDictionaryPublicAttributeItf getAttribute(Context context, String name) throws MatrixException;

	/** The entities derived from this one, at any depth. */
	List<IPLMDictionaryPublicEntityItf> getChildren(Context context) throws MatrixException;
}
