// Stand-in for the platform: a unit of the knowledge units.
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweUnit {

	String getName();

	String getSymbol();

	String getNLSName(Context context);

	/** The value given in this unit, expressed in the MKS unit of its magnitude. */
	double convert(double value);

	/** The MKS value expressed in this unit. */
	double value(double mksValue);
}
