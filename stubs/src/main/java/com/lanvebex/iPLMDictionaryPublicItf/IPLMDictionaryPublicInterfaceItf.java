// Stand-in for the platform: an interface of the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicInterfaceItf extends IPLMDictionaryPublicEntityItf {

	/** Whether the interface belongs to a customer package. */
	boolean isCustomerInterface(Context context) throws MatrixException;

	/** Whether the interface is deployed automatically (IPML.Automatic is Yes). */
	boolean isAutomaticDeploymentInterface(Context context) throws MatrixException;

	/** The name in the context's language. */
	String getNLSValue(Context context) throws MatrixException;
}
