// Stand-in for the platform: the dictionary API.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicItf {

	/** The class (type) of that name, or null. */
	IPLMDictionaryPublicClassItf getClass(Context context, String name) throws MatrixException;

	IPLMDictionaryPublicClassItf getClass(Context context, String name, boolean info) throws MatrixException;

	/** The interface of that name, or null. */
	IPLMDictionaryPublicInterfaceItf getInterface(Context context, String name) throws MatrixException;

	/** The relation class (relationship) of that name, or null. */
	IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String name) throws MatrixException;
}
