/*
 * Static helpers for the dictionary web services: JSON parsing and error responses, select and
 * filter parsing that fillDictionaryAttrInfo uses to turn dictionary attributes into JSON, and MQL
 * and search-index jobs. getTypesExt reports, per type or relationship extended by automatic
 * interfaces, how many instances lack them. propagateAttributes reads entries with the same keys
 * (Name, Nature, Extensions) and adds the interfaces, committing every 1000 changes. Both switch
 * the context with myWidgetAuthenticate and pop it in a finally block, so each push needs a
 * matching pop. Other helpers find the search service URL, count index hits and keep job statuses
 * as program properties.
 */
package com.lanvebex.iPLMDictionaryUnification.util;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeRangeItf;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.search.index.ConfigModeler;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.spi.JsonProvider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import jakarta.xml.ws.http.HTTPException;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IPLMDicoUtils {
	/**
	 * Line separator of the running platform; propagateAttributes ends each queued MQL command
	 * with it in mode 2.
	 */
	protected static String _newline = System.getProperty("line.separator");
	protected String _fileSeparator = System.getProperty("file.separator");
	final int _streamSize = 1000;

	/**
	 * Kinds of dictionary items; fillDictionaryAttrInfo writes Attribute.name() as the "type" of
	 * every attribute it reports.
	 */
	public static enum IPLMDicoTypes {
		Class,
		Interface,
		Extension,
		Pathtype,
		RelationClass,
		Attribute,
		Basic
	}
	
	/**
	 * Parses object as a JSON object and returns the strings of its array under tag, in array
	 * order; for example {"ids":["a","b"]} with tag "ids" gives [a, b]. The readers can be closed
	 * before the array is read because readObject has already built the whole tree.
	 */
	public static ArrayList<String> getItems(String object, String tag) {
		ArrayList<String> items = new ArrayList<String>();

		StringReader strReader = new StringReader(object);
		JsonReader jsonReader = Json.createReader(strReader);
		JsonObject json = jsonReader.readObject();
		
		jsonReader.close();
		strReader.close();
		JsonArray jsonArray = json.getJsonArray(tag);

		for(int i=0; i<jsonArray.size(); i++) {
			String item = jsonArray.getString(i);
			items.add(item);
		}
		return items;
	}

	/**
	 * Appends one JSON object per dictionary attribute to rootArray in two passes. The filter pass
	 * checks each filter key, computes only the values it needs, keeps them in the per-attribute
	 * locals, and skips an attribute that fails any filter. The select pass then adds each
	 * selected field, reusing a value already computed or fetching it. select and filter use the
	 * formats parsed by getSelectList and getFilterMap; info must be true for authorized values
	 * and sixw for the 6W property.
	 */
	public static void fillDictionaryAttrInfo(Context context,JsonBuilderFactory baseFactory,JsonArrayBuilder rootArray,List<IPLMDictionaryPublicAttributeItf> dictionaryAttList,Locale locale,String select,String filter,boolean info,boolean sixw)
			throws MatrixException {

		// Intials //
		JsonObjectBuilder rootObj;
		List<String> selectL = getSelectList(select);
		HashMap<String,List<String>> filterMap = getFilterMap(filter);
		boolean empty = true;
		String name=null,typeS=null,lang=null,nlsName=null,fullName=null,rangeAsEnumName = null;
		String range = null,sixwD=null;
		List <String> authorizedValuesName = null;
		HashMap <String,String> authorizedValuesNLS = new HashMap <String,String> ();
		IPLMDictionaryPublicAttributeRangeItf ipmDicoRange = null;
		boolean selected = true;

		// Every local is reset here so that values cached while filtering one attribute never
		// carry over to the next.
		for (IPLMDictionaryPublicAttributeItf att : dictionaryAttList) {
			empty = true;
			rootObj = baseFactory.createObjectBuilder();

			// Intials values //
			name = "";
			typeS = "";
			lang = locale.getLanguage();
			nlsName = "";
			fullName = "";
			range = "";
			sixwD = "";
			rangeAsEnumName = "";
			authorizedValuesName = null;
			authorizedValuesNLS = new HashMap <String,String> ();
			ipmDicoRange = null;

			selected=true;
			// filterMap is null when no filter was given or its parsing threw, and empty when a
			// clause lacked " eq "; in both cases every attribute passes.
			if (filterMap != null) {
				// Keys come from a HashMap, so their order is not fixed; each case therefore
				// fetches the name or full name it relies on when it is still empty.
				for (String filterName : filterMap.keySet()) {
					switch (filterName) {
					case "name":
						name = att.getName();
						if (isFiltered(filterName, name, filterMap))selected = false;
						break;
					case "type":
						typeS = IPLMDicoTypes.Attribute.name();
						if (isFiltered(filterName, typeS, filterMap))selected = false;
						break;
					case "lang":
						lang = locale.getLanguage();
						if (isFiltered(filterName, lang, filterMap))selected = false;
						break;
					case "nlsname":
						// lang here is still the locale's language, set at the top of the loop.
						nlsName = att.getNLSValue(context, null, lang, true);
						// If no nls manage :
						if(name.isEmpty()){
							name = att.getName();
						}
						// An NLS value starting with the raw name is taken as untranslated; the
						// x3DSpaceNlsResources bundle is then tried with "Attribute.<full name>"
						// and "Attribute.BusinessType.<name>", falling back to the name itself.
						if (nlsName.startsWith(name)) {
							if(fullName.isEmpty()){
								fullName = att.getFullName(context);
							}
							nlsName = IPLMDicoUtils.checkOthertranslationSources(context,
									name,
									"Attribute."+fullName,
									"Attribute.BusinessType."+name,
									locale);
						}
						if (isFiltered(filterName, nlsName, filterMap))selected = false;
						break;
					case "range":
						// The primitive is lowercased, so a range filter must list lowercase
						// values to match, since isFiltered compares exactly.
						range = att.getPrimitive(context).toLowerCase();
						if (isFiltered(filterName, range, filterMap))selected = false;
						break;
					case "sixw":
						// Filtering on 6W works only when the caller asked for 6W data; otherwise
						// the filter is ignored with a console message and the attribute stays
						// selected.
						if(sixw) {
							sixwD = att.getPropertyValue(context, "IPML.SIXW");
							if (isFiltered(filterName, sixwD, filterMap))selected = false;
						}
						else
							System.out.println("cannot filter on sixW data"
									+ " without \"sixW\" parameter at true");
						break;
					// Both authorized-value filters share one pass over the range values, and only
					// when info is true and a range is defined; an attribute without a range stays
					// selected. The attribute is rejected as soon as one value's name or
					// translation is not accepted, so every value must pass; a key absent from
					// filterMap rejects nothing.
					case "authorizedvaluename":
					case "authorizedvaluenls":
						if(info) {
							if(att.hasRangeDefined(context)) {

								// Range element is not already retrieved :
								if(ipmDicoRange == null)
									ipmDicoRange = att.getRange(context);

								// Maps each authorized value to its translation in lang.
								authorizedValuesNLS = ipmDicoRange.getAllNLSValues(context, lang, true);
								if(rangeAsEnumName.isEmpty()) {
									rangeAsEnumName = att.getPropertyValue(context,
											"IPML.RangeAsEnumName");
								}
								// i counts the keys visited, the skipped "0" key included, and
								// serves as a 1-based index into the semicolon-separated
								// IPML.RangeAsEnumAuthorizedValues list.
								int i=0;
								boolean toF = false;
								// Iterate over a copy of the keys as the "0" entry is removed from the map
								for (String value : new ArrayList<String>(authorizedValuesNLS.keySet())) {
									// The name check runs before the "0" test, so a name filter
									// must also accept the "0" value.
									if (isFiltered("authorizedvaluename", value, filterMap)) {
										toF=true;
										break;
									}
									String nlsValueAuthorized = authorizedValuesNLS.get(value);
									// When the IPML.RangeAsEnumName property returned a value, the
									// "0" entry is dropped from the map, so the select pass, which
									// reuses this map, never outputs it.
									if (value.equals("0") && rangeAsEnumName!=null) {
										i++;
										authorizedValuesNLS.remove("0");
										continue; 
									}
									// A translation equal to the value counts as missing; the
									// bundle is then tried with "Range.<full name>.<value>" and
									// with the matching entry of IPML.RangeAsEnumAuthorizedValues,
									// e.g. list "A;B;C" and i = 2 give "Range.<enum name>.B".
									if (nlsValueAuthorized.equals(value) && rangeAsEnumName!=null) {
										if(fullName.isEmpty()){
											fullName = att.getFullName(context);
										}
										String element = "Range."+fullName+"."+value;
										String alternateElement = "";
										String str = 
												att.getPropertyValue(context, "IPML.RangeAsEnumAuthorizedValues");
										if (str!=null) {
											String[] temp = str.split(";");
											alternateElement = "Range."+rangeAsEnumName+"."+temp[i-1];
										}
										nlsValueAuthorized = 
												IPLMDicoUtils.checkOthertranslationSources(context,
														value,
														element,
														alternateElement,
														locale);

										// The improved translation is written back so the select
										// pass can reuse it.
										authorizedValuesNLS.put(value, nlsValueAuthorized);
									}
									if (isFiltered("authorizedvaluenls", nlsValueAuthorized, filterMap)) {
										toF=true;
										break;
									}
									i++;
								}
								if(toF)
									selected=false;
							}
							else
								System.out.println("No authorized values to filtered");
						}
						else
							System.out.println("cannot filter on authorized values"
									+ " data without \"info\" parameter at true");
						break;
					default:
						System.out.println("Invalid filter parameter :" + filterName);
						break;
					}
				}
			}
			// not selected : do not treat element
			if (!selected) {
				continue;
			}
			// Select pass: isSelected returns true for every field when selectL is null.
			if (isSelected("name", selectL)) {
				name = att.getName();
				rootObj.add("name", name);
				empty = false;
			}
			// A value computed by the filter pass is reused; an empty string means it was not
			// computed for this attribute.
			if (isSelected("type", selectL)) {
				if (typeS.isEmpty()) typeS = IPLMDicoTypes.Attribute.name();
				rootObj.add("type", typeS);
				empty = false;
			}
			if (isSelected("lang", selectL)) {
				if (lang.isEmpty()) lang = locale.getLanguage();
				rootObj.add("lang", lang);
				empty = false;
			}
			if (isSelected("nlsname", selectL)) {
				if (nlsName.isEmpty()) {
					nlsName = att.getNLSValue(context, null, lang, true);
					// If no nls manage :
					if(name.isEmpty()){
						name = att.getName();
					}
					if (nlsName.startsWith(name)) {
						if(fullName.isEmpty()){
							fullName = att.getFullName(context);
						}
						nlsName = IPLMDicoUtils.checkOthertranslationSources(context,
								name,
								"Attribute."+fullName,
								"Attribute.BusinessType."+name,
								locale);
					}
				}
				rootObj.add("nlsName", nlsName);
				empty = false;
			}
			if (isSelected("range", selectL)) {
				if (range.isEmpty()) {
					range = att.getPrimitive(context).toLowerCase();
				}
				rootObj.add("range", range);
				empty = false;
			}
			// 6W is output only when the sixw flag is set, whatever the select list says; a
			// missing property is written as an empty string.
			if (sixw && isSelected("sixw", selectL)) {
				if (sixwD.isEmpty()) {
					sixwD = att.getPropertyValue(context, "IPML.SIXW");
				}
				if(sixwD == null) sixwD ="";
				rootObj.add("6W", sixwD);
				empty = false;
			}
			// Authorized values need the info flag and one of the two authorized-value fields
			// selected; an attribute without a range gets no AuthorizedValues key.
			if(info && (isSelected("authorizedvaluename", selectL) || isSelected("authorizedvaluenls", selectL))){
				JsonArrayBuilder authorizedValuesArray = baseFactory.createArrayBuilder();
				JsonObjectBuilder valueJSON = baseFactory.createObjectBuilder();
				if(att.hasRangeDefined(context)) {
					if (isSelected("authorizedvaluenls", selectL)) {
						// The filter pass may have translated the values already, without the "0" entry
						boolean translated = authorizedValuesNLS != null && !authorizedValuesNLS.isEmpty();
						int i=0;
						// Without the filter pass's map, the range values are fetched and
						// translated here, and the "0" key is skipped in the loop rather than
						// removed.
						if (!translated) {
							// Range element is not already retrieved :
							if(ipmDicoRange == null)
								ipmDicoRange = att.getRange(context);

							authorizedValuesNLS = ipmDicoRange.getAllNLSValues(context, lang, true);
							if(rangeAsEnumName.isEmpty()){
								rangeAsEnumName = att.getPropertyValue(context,
										"IPML.RangeAsEnumName");
							}
						}
						// Each map entry becomes an object with NLS and, when the name field is
						// also selected, Name.
						for (String value : authorizedValuesNLS.keySet()) {
							if (value.equals("0") && rangeAsEnumName!=null) {
								i++;
								continue; 
							}
							String nlsValueAuthorized = authorizedValuesNLS.get(value);
							// Same fallback as in the filter pass, skipped when that pass already
							// translated the values.
							if (!translated && nlsValueAuthorized.equals(value) && rangeAsEnumName!=null) {
								if(fullName.isEmpty()){
									fullName = att.getFullName(context);
								}
								String element = "Range."+fullName+"."+value;
								String alternateElement = "";
								String str = 
										att.getPropertyValue(context, "IPML.RangeAsEnumAuthorizedValues");
								if (str!=null) {
									String[] temp = str.split(";");
									alternateElement = "Range."+rangeAsEnumName+"."+temp[i-1];
								}
								nlsValueAuthorized = IPLMDicoUtils.checkOthertranslationSources(context,
										value,
										element,
										alternateElement,
										locale);

								authorizedValuesNLS.put(value, nlsValueAuthorized);
							}
							i++;
							// Only in case of all options selected
							if (isSelected("authorizedvaluename", selectL)) {
								valueJSON.add("Name", value);
							}
							valueJSON.add("NLS", nlsValueAuthorized);
							authorizedValuesArray.add(valueJSON);
						}
					} else if (isSelected("authorizedvaluename", selectL)) {
						// Only names are wanted: the range's equal values are listed without any
						// translation lookup.
						if (authorizedValuesName == null) {
							// Range element is not already retrieved :
							if(ipmDicoRange == null)
								ipmDicoRange = att.getRange(context);

							authorizedValuesName = ipmDicoRange.getEqualValues(context);
						}
						for (String value : authorizedValuesName) {
							valueJSON.add("Name", value);
							authorizedValuesArray.add(valueJSON);
						}
					}
					rootObj.add("AuthorizedValues", authorizedValuesArray);
					empty = false;
				}
			}
			// An attribute with no selected field adds nothing, so a select list of unknown names
			// yields an empty array.
			if (!empty) {
				rootArray.add(rootObj);
			}
		}
	}

	/**
	 * Overloads of returnError fill in the defaults: code "100" and HTTP status 500; this one
	 * keeps the given code.
	 */
	public static Response returnError(String code,String message,String messageException,String exceptionType,Exception e) {
		return returnError(code, message, messageException, exceptionType, e,500);
	}


	public static Response returnError(String message,String messageException,String exceptionType,Exception e,int status) {
		return returnError("100",message,messageException,exceptionType,e,status);
	}

	public static Response returnError(String message,String messageException,String exceptionType,Exception e) {
		return returnError("100",message,messageException,exceptionType,e,500);
	}

	/**
	 * The five fields are finalized into one JSON object placed under the "error" key, and the
	 * builder is finalized again for the response body. The stack trace of e, when given, is
	 * printed into a string; each literal backslash followed by n in it is doubled, while real
	 * line breaks are kept.
	 */
	public static Response returnError(String code,String message,String messageException,String exceptionType,Exception e,int status){
		String strStack = "";
		if(null != e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			strStack = sw.toString();
		}
		JSONBuilder jsonB = new JSONBuilder();
		jsonB.addFieldInJSONObject("code", code);
		jsonB.addFieldInJSONObject("Message", message);
		jsonB.addFieldInJSONObject("MessageException", messageException);
		jsonB.addFieldInJSONObject("ExceptionType", exceptionType);
		jsonB.addFieldInJSONObject("StackTrace", strStack.replace("\\n","\\\\n"));
		jsonB.addFieldInJSONObject("error", jsonB.finalizeJSONObject(), true);

		return Response.status(status).entity(jsonB.finalizeJSONObject()).build();
	}

	/**
	 * Message-only variants: code "100", status 500 unless given, and empty exception fields
	 * without a stack trace.
	 */
	public static Response returnError(String message) {
		return returnError(message,500);
	}

	public static Response returnError(String message,int status) {
		return returnError("100",message,status);
	}

	public static Response returnError(String code,String message,int status) {
		return returnError(code,message,"","",null,status);
	}

	/**
	 * Splits a comma-separated select list after removing all whitespace and lowercasing it; "
	 * Name, NLSName" gives [name, nlsname]. A null select yields null, which isSelected reads as
	 * every field selected.
	 */
	public static List<String> getSelectList(String select) {
		List<String> selectLists = null;
		if (null != select) {
			selectLists = Arrays.asList(select.replaceAll("\\s+","").toLowerCase().split(","));
		}
		return selectLists;
	}

	/**
	 * Parses clauses joined by " and ", each "key eq v1,v2", into a map from lowercased key to
	 * accepted values, which keep their case: "Name eq A,B and range eq string" gives {name=[A,
	 * B], range=[string]}. A clause without " eq " returns an empty map, which filters nothing; an
	 * exception, such as "name eq " with nothing after it, prints the filter and returns null.
	 */
	public static HashMap<String,List<String>> getFilterMap(String filter) {
		HashMap<String,List<String>> filterMap = null;
		try {
			if (null != filter) {
				filterMap = new HashMap<String,List<String>> ();
				List<String> value = null;

				String[] filterL = filter.split(" and ");

				for (String filterString : filterL) {
					if (!filterString.contains(" eq ")) {
						return new HashMap<String,List<String>> ();
					}
					String[] temp = filterString.split(" eq ");

					// The step of 2 reads key and value pairs from the split pieces; a normal
					// clause yields exactly one pair.
					for (int i=0;i<temp.length;i=i+2) {
						value = Arrays.asList(temp[i+1].split(","));

						filterMap.put(temp[i].toLowerCase(), value);
					}
				}
			}

		} catch (Exception e) { 
			System.out.println("Error during filter parsing : " +filter);
			e.printStackTrace();
			filterMap = null;
		}
		return filterMap;
	}

	/**
	 * @param attribute: The field name to check.
	 * @param filterList: The list of selected field names (null means every field is selected).
	 * @return Return false if "filterList" not null and don't contains "attribute" else return true 
	 * @description Verification of if Field is selected for the dictionary item.
	 * 
	 * */
	public static boolean isSelected(String attribute,List<String> filterList) {
		boolean selected = true;
		if (attribute==null) attribute = "";
		if(null != filterList && !filterList.contains(attribute)) {
			selected = false;
		}
		return selected;
	}
	/**
	 * @param attributeName: The filter name to look up in "filterMap".
	 * @param attributeValue: The value to check against the accepted values of the filter.
	 * @param filterMap: The map of filter names to their accepted values.
	 * @return Return true if "filterMap" has values for "attributeName" and none of them equals "attributeValue" else return false 
	 * @description Verification of if Field is filtered for the dictionary item.
	 * 
	 * */
	public static boolean isFiltered(String attributeName, String attributeValue, HashMap<String,List<String>> filterMap) {
		boolean filtered = false;
		// A null value is compared as the empty string, so it passes only when the filter lists an
		// empty value, as ",a" does.
		if (attributeValue == null) attributeValue = "";

		if (filterMap != null && filterMap.get(attributeName)!=null) {
			filtered = true;

			for (String filterValue : filterMap.get(attributeName)) {
				if (attributeValue.equals(filterValue)) {
					filtered = false;
					break;
				}
			}
		}
		return filtered;
	}

	/**
	 * Sets up the context's transaction by getTransactionType: 0 starts one with start(true), 1
	 * aborts the open one and starts again, 2 leaves it, and 3 or any other value throws a
	 * MatrixException with the message chosen in the switch. A MatrixException from start or abort
	 * gets a message added and is rethrown.
	 */
	public static void restartTransaction(Context context ) throws MatrixException {
		String message="";
		int transaction = context.getTransactionType();
		try {
			switch (transaction){
			case 0:
				context.start(true);
				break;
			case 1:
				context.abort();
				context.start(true);
				break;
			case 2:
				break;
			case 3:
				System.out.println("Transaction aborting : error");
				message = "Transaction must not be 'TRANSACTION_TYPE_ABORTING' at this point";
				break;
			default:
				message = "Transaction must be 'TRANSACTION_TYPE_INACTIVE' after commit";
				break;
			}
		} catch (MatrixException e) {
			e.addMessage("Error during restart transaction");
			throw e;
		}

		// Thrown after the try block so it is not annotated as a start or abort failure.
		if (!message.isEmpty())
			throw new MatrixException(message);
	 }
	
	 /**
	  * Reports, for each type or relationship extended by an interface whose IPML.Automatic
	  * property is Yes, how many instances lack at least one of those interfaces. The map holds
	  * "Result" (JSON with Name, NLS, Nature, Attributes, Extensions, Objects and Total per type),
	  * "url", "nTotal" (the sum of Objects) and "ODT" (the step log when tracing, else "false").
	  * The context is pushed first and popped in the finally block.
	  */
	 public static Map<String,String> getTypesExt(Context context,String language,boolean odt,String url,Object unused) throws MatrixException, SAXException, IOException, ParserConfigurationException, HTTPException, Exception {
		 
		 	Map<String,String> results = new HashMap<String,String>();
			boolean exec = odt;
			String filter = null;
			JSONBuilder builder = new JSONBuilder();
			JSONBuilder subBuilder = new JSONBuilder();
			Map<String,Map<String,Object>> metaTypes = new HashMap<String,Map<String,Object>>();
			MQLCommand mqlCmd = new MQLCommand();
			String result = "";
			String command;
			int nObj = 0;
			SimpleDateFormat formatter = new SimpleDateFormat("[dd-MM-yy hh:mm:ss.SSS]"); 
			long threadId = Thread.currentThread().getId();

			try {
				Date start = new Date();
				System.out.println(start.toString() + " [ThreadID=" + threadId + ",tenantID=" + context.getTenant() + " -- " + context.getTenantUid() + ",userID=" + context.getUser() + ",role=" + context.getRole() + "]:>> Pushing Context");

				// Pushes the context; the finally block below pops it.
				context =  IPLMDicoUtils.myWidgetAuthenticate(context, true);
				String tenantId = context.getTenant();
				String tenantUid = context.getTenantUid();
				String userId = context.getUser();
				String userRole = context.getRole();
				List<String> alReqi18 = new ArrayList<String>();
				String target = "";
				Date moment;
				// Without a given url, the search service URL is read from the search index
				// configuration by getFTSURL.
				if (url == null || url.isEmpty()) {
					moment = new Date();
					System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO getExalead services URL from searchIndex");
					target = getFTSURL(context,tenantId);
				} else {
					moment = new Date();
					System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO getExalead services URL from static variable");
					target = url;
				}

				moment = new Date();
				System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO Exalead URL :" + target);

				StringBuffer odtBuffer = new StringBuffer();
				// Tracing is on when odt is true or the ADL_ODT_UUID environment variable exists;
				// the log is collected either way but returned only then.
				if (System.getenv("ADL_ODT_UUID")!= null){
					exec = true;
				}
				if (exec) {
					moment = new Date();
					odtBuffer.append(formatter.format(moment)+" Begining of search code execution \n");
				}

				System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO List the automatic deployment extensions");

				// List the automatic deployment extensions
				command = "list property name '$1' value '$2';";
				odtBuffer.append("list property name IPML.Automatic value Yes\n");
				// Each result line names one matching property; its interface name is later cut
				// from between " interface " and " value ".
				if (!mqlCmd.executeCommand(context,false,false,false, command,Arrays.asList("IPML.Automatic","Yes"))) {
					throw new MatrixException("Error with the searching automatic extensions query : " + mqlCmd.getError());
				}
				
				result = mqlCmd.getResult();
					
				// An empty result means no automatic interface, so the report has no entries and
				// nTotal is 0.
				if (!result.isEmpty()) {		
					List<String> automatics = Arrays.asList(result.split("\\n"));

					System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO Retrieving metatype and attribute for each extensions");

					for (int i=0;i<automatics.size();i++) {
						String automatic = automatics.get(i);

						String extensionName = automatic.split(" interface ")[1].split(" value ")[0];				
						List<String> extensionAttributes;
						Map<String,Map<String,String>> metaNature;

						odtBuffer.append(automatic+"\n");
						// Search the customized type or relationship of the interface :
						command = "print interface $1 select type relationship attribute;";
						odtBuffer.append("print interface "+extensionName+" select type relationship attribute"+"\n");
						if (!mqlCmd.executeCommand(context, command,Arrays.asList(extensionName))) {
							throw new MatrixException("Error with the print interface "+ extensionName + " query : " + mqlCmd.getError());
						}

						result = mqlCmd.getResult();

						// An interface that prints nothing ends the whole report with an error.
						if (result.isEmpty()) {
							throw new MatrixException("Interface " + extensionName + " do not customize type or relationship");
						}
						String[] attributesTemp = result.split("\\n");	
						extensionAttributes = new ArrayList<String>();
						metaNature = new HashMap<String,Map<String,String>>();

						// j starts at 1 to skip the first print line; attVal[0] is the word with
						// spaces removed, attVal[1] the admin name.
						for (int j=1;j<attributesTemp.length;j++) {
							String temp2 = attributesTemp[j];

							odtBuffer.append(temp2+"\n");

							String[] attVal = temp2.split(" = ");
							String word = attVal[0].replaceAll("\\s+","");
							String metaName = attVal[1];
							// Attribute names are translated first by name, then as
							// "<extension>.<name>"; a result still starting with "emxFramework."
							// counts as untranslated and the raw name is kept.
							if (word.equals("attribute")) {
								String attNLS = EnoviaResourceBundle.getAttributeI18NString(context, metaName, language);
								if (attNLS.startsWith("emxFramework.")) {
									attNLS = EnoviaResourceBundle.getAttributeI18NString(context, extensionName+"."+metaName, language);
								}
								// Keep the attribute name when no translation is found
								if (!attNLS.startsWith("emxFramework.")) {
									metaName = attNLS;
								}
								extensionAttributes.add(metaName);
							} else {
								String metaNLS = "";
								String metaNature2 = "";
								
								// Type and relationship translations fall back to the key
								// "x3DSpaceNlsResources.<Type or Relation>.<name>"; if that lookup
								// returns the key itself, the raw name is used.
								if (word.equals("type")) {
									metaNLS = EnoviaResourceBundle.getTypeI18NString(context, metaName, language);
									metaNature2 = "Type";
								} else if (word.equals("relationship")) {
									metaNLS = EnoviaResourceBundle.getMXI18NString(context, metaName, "", language, "Relation");
									metaNature2 = "Relation";
								}
									
								String nlsKey = "";
								if (metaNLS.startsWith("emxFramework.")) {
									nlsKey = "x3DSpaceNlsResources."+metaNature2+"."+metaName;
									metaNLS = EnoviaResourceBundle.getProperty(
											context, "x3DSpaceNlsResources", new Locale(language),
											nlsKey);
								}
								if (metaNLS.equals(nlsKey)) {
									metaNLS = metaName;
								}									
								Map<String,String> natureMap = new HashMap<String,String>();
								natureMap.put("NLS",metaNLS);
								natureMap.put("Nature",word);
								// Keyed by the raw name, so a type listed twice for one interface
								// appears once.
								metaNature.put(metaName, natureMap);
							}	
						}	
						
						// Merges this interface into metaTypes: the first interface seen for a
						// native type creates its entry with NLS and Nature, and each interface
						// adds itself to Ext and its translated attributes to Att, so a type
						// extended by two automatic interfaces gets both in one entry.
						for (String nativeMetaType: metaNature.keySet()) {
							Map<String,Object> nativeTypeMap = metaTypes.get(nativeMetaType);

							if (null == nativeTypeMap) {
								nativeTypeMap = new HashMap<String,Object>();
								Map<String, String> temp = metaNature.get(nativeMetaType);
								nativeTypeMap.put("NLS",temp.get("NLS"));
								nativeTypeMap.put("Nature",temp.get("Nature"));
								HashSet<String> metaNatures = new HashSet<String>();
								HashSet<String> metaAttribute = new HashSet<String>();
								nativeTypeMap.put("Ext",metaNatures);
								nativeTypeMap.put("Att",metaAttribute);
								metaTypes.put(nativeMetaType, nativeTypeMap);
							}

							@SuppressWarnings("unchecked")
							HashSet<String> list_ext =  (HashSet<String>) nativeTypeMap.get("Ext");
							@SuppressWarnings("unchecked")
							HashSet<String> list_att = (HashSet<String>) nativeTypeMap.get("Att");
							list_ext.add(extensionName);
							for (String metaAtt : extensionAttributes) {
								list_att.add(metaAtt);	
							}
						}
					}							

					Date end_metaTypes_build = new Date();
					if (exec) {
						System.out.println("+ INFO Time to treat " + automatics.size() + " extensions : " + (end_metaTypes_build.getTime()-moment.getTime()) + "ms");
						odtBuffer.append("+Time to treat " + automatics.size() + " extensions : " + (end_metaTypes_build.getTime()-moment.getTime()) + "ms\n");
					}

					Set<String> set = metaTypes.keySet();
					moment = new Date();

					System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO EVAL COUNT of objects number to treat");

					for (String metaTypeName : set) {	
						Map<String,Object> metaTypes_temp = metaTypes.get(metaTypeName);

						String metaNLS = (String) metaTypes_temp.get("NLS");
						String metaNatureStr = (String) metaTypes_temp.get("Nature");

						// filter is rebuilt per type as a conjunction, e.g. Ext {A, B} gives
						// "(interface[A]==TRUE AND interface[B]==TRUE)"; only the relationship
						// branch uses it.
						filter ="";
						alReqi18 = new ArrayList<String>();

						for (String extension : (HashSet<String>)metaTypes_temp.get("Ext")) {
							if (filter.isEmpty()) {
								filter = "(interface["+extension+"]==TRUE";
							} else {
								filter += 	" AND interface["+extension+"]==TRUE";
							}
							alReqi18.add(extension);
						}
						filter+=")";
						String type = (String) metaTypes_temp.get("Nature");
						String countStr = "";
						int nObjOK = 0;
						int nObjTotal = 0;
						List<Object> argList = new ArrayList<Object>();

						// Types are counted through search index hits: all instances, then those
						// lacking at least one of the extensions, which becomes Objects.
						if (type.equals("type")) {
							Date start_time = new Date();
							/* Count all objects of the type */
							countStr = getNHits(context,target,type,metaTypeName,null,tenantId);
							nObjTotal = Integer.parseInt(countStr);
							Date timeCheck2 = new Date();
							System.out.println("+ INFO Time to treat " + metaTypeName+ " : " + (timeCheck2.getTime()-start_time.getTime()) + "ms");

							/* Count objects missing the extensions */
							countStr = getNHits(context,target,type,metaTypeName,alReqi18,tenantId);
							nObjOK = Integer.parseInt(countStr);
							Date timeCheck3 = new Date();
							System.out.println("+ INFO Time to treat " + metaTypeName + " with whereclause : " + (timeCheck3.getTime()-timeCheck2.getTime()) + "ms");
						}else{
							Date start_time = new Date();
							command = "eval expr '$1' on "+"query connection type '$2'";					
							argList.add("count TRUE");
							argList.add(metaTypeName);

							odtBuffer.append("eval expr 'count TRUE' on " + "'query connection type "+metaTypeName+"'"+"\n");

							System.out.println("eval expr 'count TRUE' on " + "'query connection type "+metaTypeName+"'");
							if (!mqlCmd.executeCommand(context,command,argList)) {
								throw new MatrixException(mqlCmd.getError());
							}
							
							result = mqlCmd.getResult();				
							result = result.replaceAll("\\n", "");
							odtBuffer.append(result+"\n");

							nObjTotal = Integer.parseInt(result);
							Date timeCheck2 = new Date();
							System.out.println("+ INFO Time to treat " + metaTypeName+ " : " + (timeCheck2.getTime()-start_time.getTime()) + "ms");
							
							System.out.println("eval expr 'count TRUE' on " + "'query connection type "+metaTypeName+"' where " + filter);
							argList.add(filter);
							// The where clause becomes a third parameter on the same argument
							// list, which already holds the count expression and the type.
							command = command+" where $3";
							if (!mqlCmd.executeCommand(context,command,argList)) {
								throw new MatrixException(mqlCmd.getError());
							}
						
							result = mqlCmd.getResult();
							
							result = result.replaceAll("\\n", "");
							odtBuffer.append(result+"\n");

							nObjOK = nObjTotal-Integer.parseInt(result);

							Date timeCheck3 = new Date();
							System.out.println("+ INFO Time to treat " + metaTypeName+ " with where clause : " + (timeCheck3.getTime()-timeCheck2.getTime()) + "ms");
						}

						// nObj sums Objects across types and is returned as nTotal.
						nObj +=nObjOK;
						builder.addFieldInJSONObject("Name", metaTypeName);
						builder.addFieldInJSONObject("NLS", metaNLS);
						builder.addFieldInJSONObject("Nature",metaNatureStr); 
						for (String att : (HashSet<String>)metaTypes_temp.get("Att")) {
							subBuilder.addFieldInArray(att);
						} 	

						builder.addFieldInJSONObject("Attributes",subBuilder.finalizeArray(),true);	
						for (String extension : (HashSet<String>)metaTypes_temp.get("Ext")) {
							subBuilder.addFieldInArray(extension);
						}
						builder.addFieldInJSONObject("Extensions",subBuilder.finalizeArray(),true);
						builder.addFieldInJSONObject("Objects",nObjOK);
						builder.addFieldInJSONObject("Total",nObjTotal);
						// Each type's object goes into the builder's array, finalized below as
						// "Result".
						builder.addFieldInArray(builder.finalizeJSONObject(),true);	
					}
					if (exec) {
						Date end_periodic2 = new Date();
						System.out.println("+ INFO Time to build the response with data : " + (end_periodic2.getTime()-end_metaTypes_build.getTime()) + "ms");
						odtBuffer.append("+Time to build the response with data : " + (end_periodic2.getTime()-end_metaTypes_build.getTime()) + "ms\n");

						String end_message = formatter.format(end_periodic2)+" Ending of search code execution\n";
						moment = new Date();
						System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO Ending of /typesExtensions");

						odtBuffer.append(end_message);
					}		
				}
				builder.addFieldInJSONObject("Result", builder.finalizeArray(),true);
				builder.addFieldInJSONObject("url", target);

				results.put("Result", builder.finalizeJSONObject());
				results.put("url", target);	

				if(exec) { 
					results.put("ODT", odtBuffer.toString());
				}
				else results.put("ODT", "false");
				results.put("nTotal", Integer.toString(nObj));	
					
			} catch (MatrixException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e; 
			} catch (SAXException e) {
				e.printStackTrace();
				throw e;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				throw e;
			} catch (HTTPException e) {
				e.printStackTrace();
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				// This pop matches the push made at the start of the try block.
				try {
					ContextUtil.popContext(context);
				} catch (MatrixException e){  
					throw e;
				}
			}
			return results;
		 
	 }

	 /**
	  * Adds missing interfaces to the instances named by info, a JSON array of entries with Name,
	  * Nature ("type" or "relationship") and Extensions, the keys getTypesExt writes per type.
	  * Mode 1 adds each interface through the API; mode 2 queues "modify bus" or "mod connection"
	  * lines and runs them from a temporary file. Changes are committed in batches of 1000 across
	  * all entries, then the remainder. The map holds "Result" (typeName, adminType and
	  * modifiedObjects per entry, plus ManagedObjects) and "ODT".
	  */
	 public static Map propagateAttributes(Context context,String info,boolean odt,int mode,boolean ctx_push)throws MatrixException, Exception{
		 	String command="";
			MQLCommand mqlCmd = new MQLCommand();
			Map results = new HashMap();

			boolean exec = odt;

			StringBuffer odtBuffer = new StringBuffer();

			Date odt_time;
			if (System.getenv("ADL_ODT_UUID")!= null){
				exec = true;
			}

			odt_time = new Date();

			Date start_time = odt_time; 

			// The frame context carries the writes and commits while context runs the queries;
			// both are authenticated below and released in the finally block.
			Context myFrameCtx = context.getFrameContext("addAtt");
			Date moment = new Date();
			long threadId = Thread.currentThread().getId(); 
			String tenantId = context.getTenant();
			String tenantUid = context.getTenantUid();
			String userId = context.getUser();
			String userRole = context.getRole();

			System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId + ",role=" + userRole + "]:>> INFO Pushing Context");

			// ctx_push decides whether context is pushed, and later popped, or only switched to
			// the admin role; the frame context is always pushed.
			context =  IPLMDicoUtils.myWidgetAuthenticate(context, ctx_push);
			String userId2 = context.getUser();
			String userRole2 = context.getRole();

			System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId2 + ",role=" + userRole2 + "]");

			moment = new Date();
			myFrameCtx =  IPLMDicoUtils.myWidgetAuthenticate(myFrameCtx, true);
			String userId3 = context.getUser();
			String userRole3 = context.getRole();

			System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId3 + ",role=" + userRole3 + "]:>>INFO Pushing myFrameContext");

			SimpleDateFormat formatter = new SimpleDateFormat("[dd-MM-yy hh:mm:ss.SSS]");

			if (exec) {
				String beginMessage = formatter.format(start_time)+" Begining of propagate code execution : mode "+mode+"\n"; 
				System.out.print(beginMessage);
				odtBuffer.append(beginMessage);

				System.out.println("+tenant : " + context.getTenant() + " -- "+ context.getTenantUid());
				System.out.println("+User : " + context.getUser());
				System.out.println("+Role : " + context.getRole());
				System.out.println("+myFrameCtx User : " + myFrameCtx.getUser());
				System.out.println("+myFrameCtx Role : " + myFrameCtx.getRole());
			}

			try {
				JSONBuilder builder = new JSONBuilder();

				JsonReader jsonReader = Json.createReader(new StringReader(info));
				JsonArray infoArray = jsonReader.readArray();
				jsonReader.close();

				int manageObjects = 0;
				int nbObj1 = 0;
				Vault vault = new Vault("");

				Date start_time_periodic = new Date();
				// Both contexts start the run with a fresh transaction.
				restartTransaction(myFrameCtx);
				restartTransaction(context);

				Date start_time3 = new Date();
				System.out.println(start_time3.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId2 + ",role=" + userRole2 + "]:>> INFO Search query for all objects that do not have the interface");

				// Search query for all objects that do not have the interface
				for (int j=0; j<infoArray.size();j++) {
					JsonObject objectAtt = infoArray.getJsonObject(j);
					String typeName = objectAtt.getString("Name");
					String adminType = objectAtt.getString("Nature");

					if (null==adminType) throw new Exception("This web service need the nature of each owners to work");

					if (odt) {
						System.out.println(">>Processing "+adminType+" "+typeName);
						odtBuffer.append(">>Processing "+adminType+" "+typeName+"\n");	
					}
					// nbObj1 counts changes for the current entry, while manageObjects counts
					// across the whole run and drives batching.
					nbObj1 = 0;	

					// get all the interfaces for the type:
					JsonArray extension = objectAtt.getJsonArray("Extensions");
					for (int i = 0 ; i < extension.size() ; ++i) {
						String extensionName = extension.getString(i);

						if (null==extensionName) throw new Exception("This web service need the name of each owners to work");

						// The name is embedded in quoted MQL commands and in "interface[...]"
						// expressions, so names holding a single quote, a line break or "]" are
						// refused.
						if (!isQuotableMqlName(extensionName) || extensionName.indexOf(']') >= 0) throw new Exception("Invalid extension name : "+extensionName);

						if (odt) {
							System.out.println(">>>Processing extension " + extensionName);
							odtBuffer.append(">>>Processing extension " + extensionName + "\n");	
						}

						BusinessInterface busInterface = new BusinessInterface(extensionName, vault);
						StringList SelectParameters = new StringList("id");

						Date start_time2 = new Date();
						System.out.println(start_time2.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId3 + ",role=" + userRole3 + "]:>> INFO Adding extension "+ extensionName + " for these attributes");

						if (adminType.equals("type")) {
							Query query = new Query();
							query.setBusinessObjectType(typeName);
							// Only objects lacking the interface and modifiable by the user are
							// returned; the name and revision wildcards cover every object of the
							// type.
							query.setWhereExpression("interface[" + extensionName + "]==FALSE AND current.access[modify]==TRUE");
							query.setBusinessObjectRevision("*");
							query.setBusinessObjectName("*");           

							short pageSize = 1000;  
							// Results are fetched 1000 at a time, selecting only the id.
							QueryIterator queryIterator = query.getIterator(context, SelectParameters, pageSize);

							try {
								while (queryIterator.hasNext()) {
									BusinessObjectWithSelect bWS = queryIterator.next();
									if (bWS.exists(context)) {
										if (mode==1) {
											bWS.addBusinessInterface(myFrameCtx,busInterface);
										} else if (mode==2) {
											// Mode 2 only queues the command; it runs when the
											// batch is flushed.
											command += "modify bus "+bWS.getObjectId()+" add interface '"+extensionName+"';"+_newline;
										}	
										manageObjects ++;
										nbObj1 ++;
									}
									// Every 1000th managed object closes a batch: mode 1 commits
									// the frame context, mode 2 writes the queued commands to a
									// file, runs it with "run", clears the queue and commits.
									if (manageObjects !=0 && (manageObjects%1000==0)) {	
										// commit, restart the transaction and clear the list
										if (mode==1) {
											myFrameCtx.commit();
										} else if (mode==2) {
											List<String> argList = new ArrayList<String>();
											String opt = writeToMqlFile("modInterface1000BO",command);
											command ="";
											argList.add(opt);
											if (!mqlCmd.executeCommand(myFrameCtx,"run $1",argList)) throw new MatrixException(mqlCmd.getError());
											myFrameCtx.commit();
										}
										// After a commit the frame context needs a new transaction
										// before the next change.
										restartTransaction(myFrameCtx);

										if (exec) {
											Date end_time = new Date();
											long time = end_time.getTime()-start_time_periodic.getTime(); 
											System.out.print(">>>1000 more objects treated : " + time + "ms\n");
											odtBuffer.append(">>>1000 more objects treated : " + time + "ms\n");

											// time/1000 is the mean per object, since a batch
											// holds 1000 changes.
											System.out.print(">>>Time per object processed : " + time/1000 + "ms\n");
											odtBuffer.append(">>>Time per object processed : " + time/1000 + "ms\n");
											start_time_periodic=end_time;
										}
									}
								}
							} finally {
								// The iterator is closed even when a batch fails.
								queryIterator.close();	
							}
						} else if (adminType.equals("relationship")) {
							start_time2 = new Date();
							System.out.println(start_time2.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId3 + ",role=" + userRole3 + "]:>> INFO adding attributes for all relation's objects that do not have the interface");

							RelationshipQuery qry = new RelationshipQuery();
							qry.setRelationshipType(typeName);
							// Connections are selected only by the missing interface, with no
							// access condition.
							qry.setWhereExpression("interface["+extensionName+"]==FALSE");
							qry.setName("*");

							short pageSize = 1000;

							RelationshipQueryIterator queryIterator = qry.getIterator(context, SelectParameters, pageSize);

							try {
								while (queryIterator.hasNext()) {
									RelationshipWithSelect rWS = queryIterator.next();				
									if (mode == 1) {
										rWS.addBusinessInterface(myFrameCtx,busInterface);
									} else if (mode ==2) {
										// The connection id comes from the selected "id" value.
										command +="mod connection "+rWS.getSelectData("id")+" add interface '"+extensionName+"';"+_newline;
									}
									manageObjects ++;
									nbObj1 ++;

									if (manageObjects!=0 && (manageObjects%1000==0)) {
										// commit, restart the transaction and clear the list
										if (mode==1) {
											myFrameCtx.commit();
										} else if (mode ==2) {
											List<String> argList = new ArrayList<String>();
											String opt = writeToMqlFile("modInterface1000Connec",command);
											command ="";
											argList.add(opt);
											if (!mqlCmd.executeCommand(myFrameCtx,"run $1",argList)) throw new MatrixException(mqlCmd.getError());
											myFrameCtx.commit();
										}
										restartTransaction(myFrameCtx);

										if (exec) {
											Date end_time = new Date();
											long time = end_time.getTime()-start_time_periodic.getTime(); 
											System.out.print(">>>1000 more objects treated : " + time + "ms\n");
											odtBuffer.append(">>>1000 more objects treated : " + time + "ms\n");

											System.out.print(">>>Time per object processed : " + time/1000 + "ms\n");
											odtBuffer.append(">>>Time per object processed : " + time/1000 + "ms\n");
											start_time_periodic=end_time;
										}
									}
								}
							} finally {
								queryIterator.close();
							}
						} else {
							// Any nature other than type or relationship aborts the run with an
							// exception.
							throw new Exception("unknown nature "+adminType+" for adminType : "+typeName);
						}
					}	
					builder.addFieldInJSONObject("typeName", typeName);
					builder.addFieldInJSONObject("adminType", adminType);
					builder.addFieldInJSONObject("modifiedObjects", nbObj1);
					builder.addFieldInArray(builder.finalizeJSONObject(),true);
				}

				// Flushes the last partial batch; e.g. 2350 managed objects leave 350 changes
				// committed here. When the count is an exact multiple of 1000, the loop already
				// committed the last batch.
				if (manageObjects !=0 && (manageObjects%1000!=0)) {
					if (mode==1) {
						myFrameCtx.commit();
					} else if (mode==2) {
						List <String>argList = new ArrayList<String>();
						argList.add(writeToMqlFile("modFinalBO",command));
						if (!mqlCmd.executeCommand(myFrameCtx,"run $1",argList)) throw new MatrixException(mqlCmd.getError());
						myFrameCtx.commit();
					}
					if (exec) {
						Date end_time = new Date();
						long time = end_time.getTime()-start_time_periodic.getTime(); 
						// nbObj1 is reused for the size of this last batch.
						nbObj1= manageObjects%1000;
						System.out.print(">"+nbObj1+" more objects treated : " + time + "ms\n");
						odtBuffer.append(">"+nbObj1+" more objects treated : " + time + "ms\n");

						System.out.print(">Time per object processed : " + time/nbObj1 + "ms\n");
						odtBuffer.append(">Time per object processed : " + time/nbObj1 + "ms\n");
					}
				}
				if (exec) {
					odt_time = new Date();

					long time = odt_time.getTime() - start_time.getTime(); 

					System.out.print(">"+manageObjects+" objects treated : " + time + "ms\n");
					odtBuffer.append(">"+manageObjects+" objects treated : " + time + "ms\n");

					// Averages are computed only when something changed, so the division by
					// manageObjects cannot hit zero.
					if (manageObjects!=0) {
						System.out.print(">Average Time per object processed : " + time/manageObjects + "ms\n");
						odtBuffer.append(">Average Time per object processed : " + time/manageObjects + "ms\n");

						// Throughput per second from milliseconds, e.g. 500 objects in 2000 ms
						// give 250.
						System.out.print((manageObjects*1000)/time + " objects/sec\n");
						odtBuffer.append((manageObjects*1000)/time + " objects/sec\n");
					}

					String end_message = formatter.format(odt_time)+" Ending of propagate code execution\n";
					System.out.print(end_message);
					odtBuffer.append(end_message);
				}
				builder.addFieldInJSONObject("Results", builder.finalizeArray(),true);
				builder.addFieldInJSONObject("ManagedObjects", manageObjects);
				results.put("Result", builder.finalizeJSONObject());
				results.put("ODT", odtBuffer.toString());
			} finally {
				// Pops match the pushes: the frame context was always pushed, context only when
				// ctx_push; the frame context is then shut down.
				if (ctx_push) {
					ContextUtil.popContext(myFrameCtx);
					ContextUtil.popContext(context);
				} else {
					ContextUtil.popContext(myFrameCtx);
				}
				if (null != myFrameCtx) {
					myFrameCtx.shutdown();
				}
			}
			moment = new Date();
			System.out.println(moment.toString() + " [ThreadID=" + threadId + ",tenantID=" + tenantId + " -- " + tenantUid + ",userID=" + userId2 + ",role=" + userRole2 + "]:>> INFO Ending propagateAttributes");

			return results;
	 }

	 /**
	  * True when name holds no single quote, carriage return or line feed, the characters that
	  * would end a quoted MQL argument or command line early.
	  */
	 private static boolean isQuotableMqlName(String name) {
		 return name.indexOf('\'') < 0 && name.indexOf('\n') < 0 && name.indexOf('\r') < 0;
	 }

	 /**
	  * Counts instances that lack an automatic interface and whose changetype access is FALSE,
	  * summed over every type and relationship each interface with IPML.Automatic set to Yes
	  * extends.
	  */
	 public static int getNoChangeTypesAccessObj(Context context) throws MatrixException, Exception {
		 
		 	MQLCommand mqlCmd = new MQLCommand();
		 	String result = "";
			int objects = 0;

			// List the automatic deployment extensions
			String command = "list property name '$1' value '$2';";
			if (!mqlCmd.executeCommand(context, false,false,false,command,Arrays.asList("IPML.Automatic","Yes"))) {
				throw new MatrixException(mqlCmd.getError());
			}
			result = mqlCmd.getResult();

			if (!result.isEmpty()) {		
				List<String> automatics = Arrays.asList(result.split("\\n"));

				for (int i=0;i<automatics.size();i++) {
					String automatic = automatics.get(i);
					// The extension name is taken as the fourth whitespace-separated token of the
					// property line.
					String extensionName = automatic.split("\\s+")[3];
					
					// Search the customized type or relationship of the interface :
					command="print interface $1 select type relationship;";
					if (!mqlCmd.executeCommand(context, command,Arrays.asList(extensionName))) {
						throw new MatrixException(mqlCmd.getError());
					}

					result = mqlCmd.getResult();

					if (result.isEmpty()) {
						// An interface that extends nothing is an error rather than a zero count.
						throw new Exception("Interface must customize type or relationship");
					}
					String[] attributesTemp = result.split("\\n");
					for (int j=1;j<attributesTemp.length;j++) {
						String temp2 = attributesTemp[j];
						String[] attVal = temp2.replaceAll("\\s+","").split("=");
						String word = attVal[0];
						String metaName = attVal[1];

						String command2 = "";
						List<String> argList = new ArrayList<String>();
						
						if (word.equals("type")) {
							int count = 0;
							// The temp query matches every name and revision of the type; the
							// where clause keeps objects without the interface whose changetype
							// access is FALSE.
							command2 = "eval expr '$1' on "+"temp query bus '$2' '$3' '$4' where '$5'";
							argList.add("count TRUE");
							argList.add(metaName);
							argList.add("*");
							argList.add("*");
							argList.add("interface["+extensionName+"]==FALSE AND current.access[changetype]==FALSE");
							if (!mqlCmd.executeCommand(context, command2,argList)) {
								throw new MatrixException(mqlCmd.getError());
							}
							String countStr = mqlCmd.getResult();
							countStr = countStr.replaceAll("\\n", "");
							count = Integer.parseInt(countStr);
							objects +=count;
						} else if (word.equals("relationship")) {
							int count = 0;
							command2 = "eval expr '$1' on "+"query connection type '$2' where '$3'";
							argList.add("count TRUE");
							argList.add(metaName);
							argList.add("interface["+extensionName+"]==FALSE AND current.access[changetype]==FALSE");
							if (!mqlCmd.executeCommand(context, command2,argList)) {
								throw new MatrixException(mqlCmd.getError());
							}
							String countStr = mqlCmd.getResult();
							countStr = countStr.replaceAll("\\n", "");
							count = Integer.parseInt(countStr);
							objects +=count;
						}
					}	
				}
			}
			return objects;
	 }

	 /**
	  * Writes content as UTF-8 to
	  * "<tmp>/AttributesPropagation/<appel>_<yyyy-MM-dd_HH-mm-ss.SSS>.mql" and returns that path,
	  * which propagateAttributes passes to "run". The millisecond stamp distinguishes batch files
	  * written at different moments.
	  */
	 public static String writeToMqlFile(String appel,String content) throws IOException {
			String optionsFile = "";
			try {
				Date data = new Date();

				DateFormat form = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss.SSS");
				optionsFile = getTmpDir()+appel+form.format(data)+".mql";

				File file = new File(optionsFile);

				Charset charset = Charset.forName("UTF-8");
				FileOutputStream fos = new FileOutputStream(file);
				// Close the writer when it exists so that its buffered content is flushed
				Closeable closeable = fos;
				OutputStreamWriter writer = null;
				try {
					writer = new OutputStreamWriter(fos, charset);
					closeable = writer;
					writer.write(content);			
				} finally {
					closeable.close();
					if (null != writer) {
						writer.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			return optionsFile;
		}
	 
	 
	 	/**
	 	 * Returns the system temp directory with a trailing separator, or its
	 	 * AttributesPropagation subdirectory when that exists or can be created.
	 	 */
	 	private static String getTmpDir() {
			String temp = System.getProperty("java.io.tmpdir");
			String fileSeparator = System.getProperty("file.separator");

			if(!temp.endsWith(fileSeparator)){
				temp = temp + fileSeparator;
			}
			String mqlPath = temp + "AttributesPropagation";
			File file = new File(mqlPath);

			if(file.exists()){
				temp = mqlPath + fileSeparator;
			}
			else if(file.mkdir()){
				temp=mqlPath + fileSeparator;
			}
			return temp;
		}

	 
	 /**
	  * Falls back to true when the platform check throws.
	  */
	 public boolean isOnPremise(Context context) {
			boolean result = true;
			try {
				result = FrameworkUtil.isOnPremise(context);
			} catch (MatrixException e) {
				e.printStackTrace();
			}
			return result;
		}

	 public Context authenticateAsDBAdminOnTheCloud(Context context) throws MatrixException {
		 	Context dbContext = new Context("");
			String user = "";
			String dbAdminPass = "";
			String role = "";
			String companyName = "";

			String crypt_user = "User Agent";
			String crypt_pass = "<DB_ADMIN_PASSWORD>";

			String enoviaCompany = "role_CompanyName";
			companyName = PropertyUtil.getSchemaProperty(context, enoviaCompany);

			role = "ctx"+"::"+"VPLMAdmin"+"."+companyName+"."+"Default";


			String tenantId = context.getTenant();
			user = crypt_user+"@@"+tenantId;
			dbAdminPass = crypt_pass;
			try{
			dbContext.setUser(user);
			dbContext.setPassword(dbAdminPass);
			dbContext.setLocale(context.getLocale());
			dbContext.setRole(role);
			dbContext.connect();
			} catch(MatrixException e){
				e.addMessage("Error during DBadmin push context on cloud");
				throw e;
			}
			return dbContext;	
		}
	 
	 /**
	  * With pushContext, ContextUtil.pushContext is called and the caller must call
	  * ContextUtil.popContext later; otherwise the same context's role is reset to
	  * "ctx::VPLMAdmin.<company>.Default" and nothing needs popping. Failures get a message added
	  * and are rethrown; the context is returned for chaining.
	  */
	 public static Context myWidgetAuthenticate(Context context, boolean pushContext) throws MatrixException {
			String role = "";
			String companyName = "";

			if (pushContext) {

				try {
					ContextUtil.pushContext(context);
				} catch (MatrixException e) {
					e.addMessage("Error during push context");
					throw e;
				}
			} else {
				String enoviaCompany = "role_CompanyName";
				companyName = PropertyUtil.getSchemaProperty(context, enoviaCompany);
				role = "ctx"+"::"+"VPLMAdmin"+"."+companyName+"."+"Default";
				try {
					context.resetRole(role);
				} catch (MatrixException e) {
					e.addMessage("Error with context role changing");
					throw e;
				}
			}
			Date start_time3 = new Date();
			long threadId1 = Thread.currentThread().getId();

			System.out.println(start_time3.toString() + " INFO [ThreadID=" + threadId1 + ",tenantID=" + context.getTenant() + " -- " + context.getTenantUid() +",userID=" + context.getUser() + ",role=" + context.getRole() + "]");

			return context;
		}
	 
	 /**
	  * Returns a copy of obj with key set to value; a null value becomes "", and an existing key
	  * is replaced since JsonObjectBuilder.add overwrites a mapping. A null or empty key returns
	  * an empty object, not obj.
	  */
	 public static JsonObject enrich(JsonBuilderFactory builderFactory, JsonObject obj, String key, String value) {
			JsonObjectBuilder factory = builderFactory.createObjectBuilder();

			if ((key == null) || key.isEmpty())
				return factory.build();

			if (value == null)
				value = "";

			obj.entrySet().forEach((entry) -> {
				factory.add(entry.getKey(), entry.getValue());

			});
			factory.add(key, value);
			return factory.build();
		}

		/**
		 * Same as above with an object value; null becomes an empty object.
		 */
		public static JsonObject enrich(JsonBuilderFactory builderFactory, JsonObject obj, String key, JsonObject value) {

			JsonObjectBuilder factory = builderFactory.createObjectBuilder();

			if ((key == null) || key.isEmpty()) {
				return factory.build();
			}
			if (value == null) {
				value = builderFactory.createObjectBuilder().build();
			}
			obj.entrySet().forEach((entry) -> {
				factory.add(entry.getKey(), entry.getValue());

			});
			factory.add(key, value);
			return factory.build();
		}

		/**
		 * Array variant built with the default Json provider instead of a given factory; null
		 * becomes an empty array.
		 */
		public static JsonObject enrich(JsonObject obj, String key, JsonArray value) {

			JsonObjectBuilder factory = Json.createObjectBuilder();

			if ((key == null) || key.isEmpty()) {
				return factory.build();
			}
			if (value == null) {
				value = Json.createArrayBuilder().build();
			}
			obj.entrySet().forEach((entry) -> {
				factory.add(entry.getKey(), entry.getValue());

			});
			factory.add(key, value);
			return factory.build();
		}

		/**
		 * Looks up "x3DSpaceNlsResources.<elementAtt>", then "x3DSpaceNlsResources.<elementAtt2>",
		 * in the x3DSpaceNlsResources bundle for locale; a result still starting with the bundle
		 * name counts as untranslated, and defaultValue is returned when both are.
		 */
		private static String checkOthertranslationSources(Context context, String defaultValue, String elementAtt,
				String elementAtt2, Locale locale) throws MatrixException {
			String finalString = EnoviaResourceBundle.getProperty(context, "x3DSpaceNlsResources", locale,
					"x3DSpaceNlsResources" + "." + elementAtt);
			if (finalString.startsWith("x3DSpaceNlsResources")) {
				finalString = EnoviaResourceBundle.getProperty(context, "x3DSpaceNlsResources", locale,
						"x3DSpaceNlsResources" + "." + elementAtt2);
				if (finalString.startsWith("x3DSpaceNlsResources")) {
					finalString = defaultValue;
				}
			}
			return finalString;
		}

		/**
		 * Return the proper ISO 639-1 alpha-2 code for HTTP requests
		 *
		 * @param context
		 *            Used to get the locale if no request &ge; context's locale
		 *            (optional)
		 * @param request
		 *            Used to get the language (when availlable)
		 * @param specificOnly
		 *            Return the specific IPML locales in place of the basic ISO
		 *            639-1
		 * @return the language code, "en" by default
		 */
		public static String getLanguage(Context context, HttpServletRequest request, boolean specificOnly) {
			String result = "";
			if (null != request) {
				// Each Accept-Language entry is tried in order with its quality suffix removed:
				// first the full tag, then its first two letters. E.g. "fr-CH, en;q=0.8" gives
				// "fr" through the two-letter retry, and "zh-CN" matches "zh-cn" directly.
				Enumeration<String> enu = request.getHeaders("Accept-Language");
				String headerLanguages = "";
				while (enu.hasMoreElements()) {
					headerLanguages = enu.nextElement();
					String languages[] = headerLanguages.split(",");
					for (int i = 0; i < languages.length; i++) {
						String languageElt = languages[i].split(";")[0].trim();
						language lang = language.fromString(languageElt);
						if (null != lang) {
							result = lang.toString();
							break;
						}
						String comparedValue = "";
						if (languageElt.length() >= 2) {
							comparedValue = languageElt.substring(0, 2);
						}
						language baseLang = language.fromString(comparedValue);
						if (null != baseLang) {
							result = baseLang.toString();
							break;
						}
					}
					// Unless specificOnly, the code is cut to two letters, so "zh-cn" becomes
					// "zh". Several headers are parsed in turn, and a later one with a match
					// overrides an earlier result.
					if (!specificOnly && result.length() >= 2) {
						result = result.substring(0, 2);
					}
				}
				// With no supported language in the headers, the context locale's language is used
				// as is.
				if ((null == result || result.isEmpty()) && null != context) {
					result = context.getLocale().getLanguage();
				}
			} else if (null != context) {
				// Without a request the context language is mapped to a supported code when
				// possible and never cut, so a "zh" locale yields "zh-cn" whatever specificOnly
				// says.
				result = context.getLocale().getLanguage();
				language lang = language.fromString(result);
				if (null != lang) {
					result = lang.toString();
				} else {
					String comparedValue = "";
					if (result.length() >= 2) {
						comparedValue = result.substring(0, 2);
					}
					language baseLang = language.fromString(comparedValue);
					if (null != baseLang) {
						result = baseLang.toString();
					}
				}
			}
			if (null == result || result.isEmpty()) {
				result = "en";
			}
			return result;
		}

		/**
		 * @param context
		 *            the connected context
		 * @return the language of the context's locale
		 */
		public static String getLanguageFromContext(Context context) {
			return context.getLocale().getLanguage();
		}

		/**
		 * Supported language codes; toString gives the code.
		 */
		public static enum language {
			EN("en"), FR("fr"), DE("de"), JA("ja"), IT("it"), ES("es"), ZH_CN("zh-cn");

			private String _value;

			language(String value) {
				_value = value;
			}

			@Override
			public String toString() {
				return this._value;
			}

			/**
			 * Matches when a code starts with the lowercased text and the text has at least two
			 * characters: "zh" and "zh-c" give ZH_CN, "DE" gives DE, while "z" and "fr-ch" give
			 * null.
			 */
			public static language fromString(String text) {
				int len = text.length();
				for (language b : language.values()) {
					boolean b1 = b._value.startsWith(text.toLowerCase());
					if (b1 && len >= 2) {
						return b;
					}
				}
				return null;
			}
		}
		
	  /**
	   * Callback for the start of an XML element, written as a lambda by getFTSURL and getNHits.
	   */
	  interface XmlStartElement { 
		  void startElement(String qName,Attributes attr) throws Exception; 
	  }
	  
	  
	  
	  /**
	   * Adapts XmlStartElement to SAX: each element start passes its qualified name and attributes
	   * to impl, and any exception it throws is wrapped in a SAXException, which stops the parse.
	   */
	  static class Handler extends DefaultHandler { 
		  Handler(XmlStartElement pImpl) { 
			  impl = pImpl; 
		  }
		  
		  @Override 
		  public void startElement(String pUri, String pLocalName, String pQName,Attributes pAttr) throws SAXException { 
			  try { 
				  impl.startElement(pQName, pAttr); 
			  } catch(Exception err) {  
				  throw new SAXException(err); 
			  } 
		  } 
		  
		  XmlStartElement impl; 
	  }
		 
	 public static String getFTSURL(Context context, String tenant) throws SAXException, IOException, ParserConfigurationException, MatrixException , Exception {
			
					File file;
					MQLCommand mqlCmd;

					// Create the file
					StringBuffer sb;
					String command = "";
					Date now = new Date();
					SimpleDateFormat formatterF = new SimpleDateFormat("[dd-MM-yy_hh-mm-ss]"); 

					String temp = System.getProperty("java.io.tmpdir");
					String fileSeparator = System.getProperty("file.separator");

					if(!temp.endsWith(fileSeparator)){
						temp = temp + fileSeparator;
					}
					String filePath = temp +
							"config" +
							formatterF.format(now) +
							((tenant.isEmpty()) ? "" : "_" + tenant) +
							"_" + Thread.currentThread().getId() +
							".xml";

					file = new File(filePath);

					try {

						// reCreate the file if not a file : 
						if (!file.exists() || file.isDirectory()) {
							// Normally reached, since the file name is new for each call.
							mqlCmd = new MQLCommand();
							command = "print system $1 file $2";

							boolean result = mqlCmd.executeCommand(context,command,Arrays.asList("searchindex",filePath));

							if (!result || mqlCmd.getResult()==null) {
								throw new MatrixException("Problem with search index mql command : " + mqlCmd.getError());
							} 
						}			

						// Create the handler for the searchIndex file : 
						sb = new StringBuffer();
						XmlStartElement obj = (pQName,pAttr) -> {
							// Only the first SERVER element is used; sb stays empty until then.
							if("SERVER".equals(pQName) && (sb.length() == 0)) {
								sb.append("http://").append(pAttr.getValue("host")).append(":").append(10L + Long.parseLong(pAttr.getValue("baseport")));
							}
						};
						Handler handler = new Handler(obj);

						parseXmlStream(file,handler); 
						
					} finally {
						file.delete();
					} 
					return sb.toString();
				}

			
		/**
		 * Parses pFile with a namespace-aware, non-validating SAX parser that loads neither
		 * external entities nor external DTDs, choosing the parse overload by the source's simple
		 * class name. Only InputStream, HttpInputStream, File and InputSource are accepted; any
		 * other class, other stream subclasses included, raises an IOException.
		 */
		private static void parseXmlStream(Object pFile, DefaultHandler pHandler) throws SAXException, IOException, ParserConfigurationException {
			SAXParserFactory factory = SAXParserFactory.newInstance(); 
			factory.setNamespaceAware(true); 
			factory.setValidating(false); 
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			
			switch (pFile.getClass().getSimpleName()) { 
				case "InputStream":
				case "HttpInputStream":
					factory.newSAXParser().parse((InputStream)pFile, pHandler);
				break;
				case "File":
					factory.newSAXParser().parse((File)pFile, pHandler);
				break;
				case "InputSource":
					factory.newSAXParser().parse((InputSource)pFile, pHandler);
				break;
				default: 
					throw new IOException("Source error for xmlParser :" + pFile.getClass().getSimpleName()); 
			} 
		}
	 
		/**
		 * Returns, as text, the search hit count for instances of a type (the "types" facet) or of
		 * any other nature ("reltypes"); with filter, only instances lacking at least one listed
		 * interface count. E.g. type "type", name "My Part", filter [A, B] and tenant T append
		 * "/search-api/search?...&q=(flattenedtaxonomies%3A(types%2FMy%20Part))+AND+NOT+(interface%3AA+AND+interface%3AB)+tenant:T"
		 * to url.
		 */
		private static String getNHits (Context context, String url, String type, String name, List<String> filter, String tenant) throws IOException, SAXException, ParserConfigurationException, HTTPException {
				
			String typeS = "";
			if (type.equals("type")) {
				typeS += "types";
			} else { //type = relationship
				typeS += "reltypes";
			}

			StringBuffer sb = new StringBuffer();
			sb.append(url);
			sb.append("/search-api/search");
			sb.append("?timeout=60000&use_logic_facets=false&s=0&hf=0");
			sb.append("&q=(flattenedtaxonomies%3A");

			// Only whitespace runs in the name are encoded, each as %20; other characters enter
			// the URL as they are.
			name = name.replaceAll("\\s+","%20");
			sb.append("("+typeS+"%2F"+name+")");
			if (filter!=null) {
				sb.append(")+AND+NOT+(");
				Iterator<String> i = filter.iterator();
				while (i.hasNext()) {
					String interType = i.next();
					sb.append("interface%3A"+interType);
					if (i.hasNext()) {
						sb.append("+AND+");
					}
				}
			}
			sb.append(")");
			if (tenant!= null && !tenant.isEmpty()) {
				sb.append("+tenant:"+tenant);			
			}

			System.out.println("NOTE >>" + sb.toString());

			URL fileUrl = new URL(sb.toString());
			// hits stays "0" unless the response holds an Answer element, whose nhits attribute
			// replaces it; the last Answer seen wins.
			final StringBuffer hits = new StringBuffer("0");

			HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();

			int responseCode = connection.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {	
				// The response stream is closed by try-with-resources; parse failures are printed
				// and rethrown.
				try (InputStream inputStream = connection.getInputStream()) {
					XmlStartElement obj = (pQName,pAttr) -> {
						if("Answer".equals(pQName)) {
							hits.setLength(0);
							hits.append(pAttr.getValue("nhits"));
						}
						};	
					Handler handler = new Handler(obj); 
					parseXmlStream(inputStream,handler); 
				} catch (IOException e1) {
					e1.printStackTrace();
					throw e1; 
				} catch (SAXException e1) {
					e1.printStackTrace();
					throw e1;
				} catch (ParserConfigurationException e1) {
					e1.printStackTrace();
					throw e1;
				} 			
			} else {
				// A non-200 status disconnects and raises an HTTPException carrying that code.
				connection.disconnect();
				throw new HTTPException(responseCode);
			}
			return hits.toString();
		}

		/** Program object whose properties keep the status of the dictionary jobs. */
		private static final String JOBS_PROGRAM = "iPLMDictionaryJobs";

		/**
		 * @param ms a duration in milliseconds
		 * @return the duration as hours:minutes:seconds.milliseconds
		 */
		public static String elapsedTime(long ms) {
			// Hours are not wrapped: 3723004 ms gives "1:02:03.004" and 90000000 ms gives
			// "25:00:00.000".
			return String.format("%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
		}

		/**
		 * Build an estimator of the database population of index keys: "Type.X" counts the objects of
		 * type X, "Relationship.X" the connections of X and "Interface.X" the objects and connections
		 * carrying X. Each count, null when it cannot be made, is handed to the recorder, whose answer is
		 * returned; a key is counted once.
		 */
		public static Function<String, Long> indexDatabasePopulationEstimator(Context context, BiFunction<String, Long, Long> recorder) {
			// The cache is held by the returned function, so each estimator keeps its own counts.
			Map<String, Long> counted = new HashMap<String, Long>();
			return key -> recorder.apply(key, counted.computeIfAbsent(key, k -> countPopulation(context, k)));
		}

		/**
		 * Splits the key at its first dot: "Type.Part.Sub" gives nature "Type" and name
		 * "Part.Sub"; a key without a dot or with another nature yields null. Interface keys sum
		 * object and connection counts, e.g. 40 and 2 give 42; when one command fails the other's
		 * count stands alone, and when none succeeds the error is logged and null returned.
		 */
		private static Long countPopulation(Context context, String key) {
			String[] keyParts = key.split("\\.", 2);
			if (keyParts.length < 2) {
				return null;
			}
			MQLCommand mqlCmd = new MQLCommand();
			String busCount = "eval expr '$1' on temp query bus '$2' '$3' '$4' where '$5'";
			String connectionCount = "eval expr '$1' on query connection type '$2' where '$3'";
			List<String> results = new ArrayList<String>();
			switch (keyParts[0]) {
			case "Type":
				if (mqlCmd.executeCommand(context, busCount, Arrays.asList("count TRUE", keyParts[1], "*", "*", "")))
					results.add(mqlCmd.getResult());
				break;
			case "Relationship":
				if (mqlCmd.executeCommand(context, connectionCount, Arrays.asList("count TRUE", keyParts[1], "")))
					results.add(mqlCmd.getResult());
				break;
			case "Interface":
				String where = "interface[" + keyParts[1] + "]==TRUE";
				if (mqlCmd.executeCommand(context, busCount, Arrays.asList("count TRUE", "*", "*", "*", where)))
					results.add(mqlCmd.getResult());
				if (mqlCmd.executeCommand(context, connectionCount, Arrays.asList("count TRUE", "*", where)))
					results.add(mqlCmd.getResult());
				break;
			default:
				return null;
			}
			if (results.isEmpty()) {
				System.out.println("Population of " + key + " unknown : " + mqlCmd.getError());
				return null;
			}
			long population = 0;
			for (String result : results) {
				population += Long.parseLong(result.trim());
			}
			return population;
		}

		/**
		 * Record the status of a job (ImportSchema, UpdateIndexModel) in the platform, as a property of the
		 * program object that keeps the dictionary jobs, so that a later request reads it back.
		 *
		 * @return the recorded job status
		 */
		public static JsonObject updateJobStatus(JsonProvider provider, Context context, String job, long objectId, String status,
				String message, long total) {
			// The status holds job, id, status, message, total, the current User and the update
			// time in milliseconds; retrieveJobStatus reads updated back to detect stale runs.
			JsonObject jobStatus = provider.createObjectBuilder().add("job", job).add("id", objectId).add("status", status)
					.add("message", message).add("total", total).add("User", context.getUser())
					.add("updated", System.currentTimeMillis()).build();
			MQLCommand mqlCmd = new MQLCommand();
			// A failed write is only logged; the built status is returned either way.
			if (!mqlCmd.executeCommand(context, "modify program $1 add property $2 value $3",
					Arrays.asList(JOBS_PROGRAM, job, jobStatus.toString()))) {
				System.out.println("Cannot record the " + job + " job status : " + mqlCmd.getError());
			}
			return jobStatus;
		}

		/**
		 * Read the last recorded status of a job; a job still OnGoing when its status is older than maxAge
		 * milliseconds is reported as failed, since nothing runs it any more.
		 *
		 * @return the job status, empty when none was recorded
		 */
		public static JsonObject retrieveJobStatus(JsonProvider provider, Context context, String job, long maxAge) throws MatrixException {
			MQLCommand mqlCmd = new MQLCommand();
			if (!mqlCmd.executeCommand(context, "print program $1 select $2 dump", Arrays.asList(JOBS_PROGRAM, "property[" + job + "].value"))) {
				throw new MatrixException(mqlCmd.getError());
			}
			// An empty value means no status was recorded for this job.
			String result = mqlCmd.getResult().trim();
			if (result.isEmpty()) {
				return provider.createObjectBuilder().build();
			}
			JsonObject jobStatus;
			try (JsonReader reader = provider.createReader(new StringReader(result))) {
				jobStatus = reader.readObject();
			}
			// Only the returned copy is marked Failed with "Timed out"; the stored status is left
			// unchanged. E.g. with maxAge 3600000, an OnGoing status updated two hours ago is
			// reported as failed.
			if ("OnGoing".equals(jobStatus.getString("status", "")) && System.currentTimeMillis() - jobStatus.getJsonNumber("updated").longValue() > maxAge) {
				return provider.createObjectBuilder(jobStatus).add("status", "Failed").add("message", "Timed out").build();
			}
			return jobStatus;
		}

		/**
		 * Commit the index model of the given collectors, recording the UpdateIndexModel job status: OnGoing,
		 * then Ended or Failed, with the origin of the update ("Import" or "Manual") as message.
		 *
		 * @param targets the estimated population of each impacted index key
		 */
		public static void updateIndexModel(Context context, ConfigModeler collectors, String origin, Map<String, Long> targets, Object unused)
				throws Exception {
			// The start time doubles as the job id in every status of this run.
			JsonProvider provider = JsonUtilities.jsonProvider();
			long start = System.currentTimeMillis();
			// total sums the target populations, leaving out Long.MAX_VALUE entries; e.g. {a=10,
			// b=Long.MAX_VALUE, c=5} gives 15.
			long total = targets.values().stream().mapToLong(Long::longValue).filter(v -> v != Long.MAX_VALUE).sum();
			updateJobStatus(provider, context, "UpdateIndexModel", start, "OnGoing", origin, total);
			try {
				collectors.commitIndexModel(context, targets);
			} catch (Exception e) {
				updateJobStatus(provider, context, "UpdateIndexModel", start, "Failed", origin + " : " + e.getMessage(), total);
				throw e;
			}
			updateJobStatus(provider, context, "UpdateIndexModel", start, "Ended", origin, total);
		}

		/**
		 * Tell whether an admin object may undergo an operation: deleting a type, relationship or interface
		 * that objects still use would strand them, so it is refused; other operations are allowed. The
		 * objects are counted through the search index.
		 */
		public static boolean canBeModified(Context context, String adminType, String adminName, String operation) throws Exception {
			// Only deletion is checked; any other operation, and any admin type other than type,
			// relationship or interface, is allowed.
			if (!"delete".equalsIgnoreCase(operation)) {
				return true;
			}
			String tenant = context.getTenant();
			String url = getFTSURL(context, tenant);
			switch (adminType.toLowerCase()) {
			case "type":
			case "relationship":
				// A type or relationship may be deleted only when the search index finds none of
				// its instances.
				return Integer.parseInt(getNHits(context, url, adminType.toLowerCase(), adminName, null, tenant)) == 0;
			case "interface":
				MQLCommand mqlCmd = new MQLCommand();
				if (!mqlCmd.executeCommand(context, "print interface $1 select type relationship;", Arrays.asList(adminName))) {
					throw new MatrixException(mqlCmd.getError());
				}
				// For an interface, each extended type or relationship, from print lines after the
				// first in the form "<nature> = <name>", is counted twice: all instances and those
				// without the interface. If all exceeds without, some instance carries it and
				// deletion is refused; e.g. 50 and 48 mean two carriers.
				String[] extended = mqlCmd.getResult().split("\\n");
				for (int j = 1; j < extended.length; j++) {
					String[] attVal = extended[j].split(" = ");
					String nature = attVal[0].trim();
					int all = Integer.parseInt(getNHits(context, url, nature, attVal[1], null, tenant));
					int without = Integer.parseInt(getNHits(context, url, nature, attVal[1], Arrays.asList(adminName), tenant));
					if (all > without) {
						return false;
					}
				}
				return true;
			default:
				return true;
			}
		}
}
