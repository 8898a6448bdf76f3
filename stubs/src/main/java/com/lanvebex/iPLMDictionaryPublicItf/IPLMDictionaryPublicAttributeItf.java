// Stand-in for the platform: an attribute of the dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicAttributeItf {

	String getName();

	/** The owner's name and the attribute's name, separated by a dot. */
	String getFullName(Context context) throws MatrixException;

	int getMaxLength(Context context) throws MatrixException;

	String getNLSValue(Context context, String language) throws MatrixException;

	String getNLSValue(Context context, String owner, String language, boolean fallback) throws MatrixException;

	String getNLSValueForRange(Context context, String range, String language) throws MatrixException;

	/** The default value, or null. */
	String getDefaultValue(Context context) throws MatrixException;

	String getPrimitive(Context context) throws MatrixException;

	boolean isMultiline(Context context) throws MatrixException;

	boolean isMultiValuated(Context context) throws MatrixException;

	/** The magnitude, or the empty string. */
	String getDimension(Context context) throws MatrixException;

	/** The manipulation unit, or the empty string. */
	String getPreferredUnit(Context context) throws MatrixException;

	boolean hasRangeDefined(Context context) throws MatrixException;

	List<String> getAuthorizedValues(Context context) throws MatrixException;

	boolean hasDefault(Context context) throws MatrixException;

	/** The value of the property, or null. */
	String getPropertyValue(Context context, String property) throws MatrixException;

	int getProtection2(Context context, IPLMDictionaryPublicEntityItf owner) throws MatrixException;

	/** The UI access, or null. */
	String getUIAccess(Context context) throws MatrixException;

	IPLMDictionaryPublicAttributeRangeItf getRange(Context context) throws MatrixException;
}
