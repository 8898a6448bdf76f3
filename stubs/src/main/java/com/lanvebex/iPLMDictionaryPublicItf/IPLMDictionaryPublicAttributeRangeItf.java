// Stand-in for the platform: the range of authorized values of an attribute.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicAttributeRangeItf {

	/** Each authorized value with its text in the language, the value itself when untranslated. */
	HashMap<String, String> getAllNLSValues(Context context, String language, boolean fallback) throws MatrixException;

	List<String> getEqualValues(Context context) throws MatrixException;
}
