// Stand-in for the platform: the knowledge units dictionary.
package com.lanvebex.knowledge_itfs;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IKweDictionary {

	IKweMagnitude findMagnitude(Context context, String dimension) throws MatrixException;

	IKweUnit findUnit(Context context, String unitName) throws MatrixException;

	Map<String, IKweMagnitude> getMagnitudes(Context context) throws MatrixException;
}
