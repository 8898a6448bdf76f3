package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JSONBuilder;
import com.lanvebex.iPLMDictionaryUnification.util.JsonUtilities;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonWriterFactory;
import jakarta.json.spi.JsonProvider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import matrix.util.MatrixException;

@Path("/")
public class IPLMDictionaryServices extends RestService {

	/**
	 * Adds one entry to jsonRes, keyed by name, holding the selected properties of the class,
	 * interface or relation class with that name. The entity is looked up in that order, so a
	 * class wins over an interface of the same name. jsonRes is returned unchanged when any filter
	 * rejects the entity.
	 */
	private JsonObject getJsonProperties(matrix.db.Context ctx, JsonBuilderFactory factory, JsonObject jsonRes, IPLMDictionaryPublicItf itf, String parent, String name,
			List<String> selectList, HashMap<String, List<String>> fitersMap, boolean includeParent) throws MatrixException, Exception {
		IPLMDictionaryPublicPropertyItf propItf = null;
		String value = null;
		String propertyName = null;
		HashMap<String, String> propertiesMap = new HashMap<>();
		boolean filtered = false;
		IPLMDictionaryPublicEntityItf custoEntityItf = itf.getClass(ctx, name);
		if (custoEntityItf == null) {
			custoEntityItf = itf.getInterface(ctx, name);
			if (custoEntityItf == null)
				custoEntityItf = itf.getRelationClass(ctx, name);
		}
		List<IPLMDictionaryPublicPropertyItf> propitf = custoEntityItf.getProperties(ctx);
		Iterator<IPLMDictionaryPublicPropertyItf> iterProp = propitf.iterator();
		while (iterProp.hasNext()) {
			propItf = iterProp.next();

			propertyName = propItf.getPropertyName();
			// Drops the four-letter prefix and the separator after it, so "IPML.IconName" becomes
			// "IconName" and matches the cases below.
			if (propertyName.startsWith("IPML"))
				propertyName = propertyName.substring(5);
			value = propItf.getPropertyValue();
			// Only these properties are reported
			switch (propertyName) {
				case "IconName":
				case "3DIconName":
				case "Newable":
				case "isOOTB":
					if (IPLMDicoUtils.isFiltered(propertyName.toLowerCase(), value, fitersMap)) {
						filtered = true;
						// This break leaves only the switch, so later properties are still read.
						// filtered stays true, however, so the entity is dropped in the end.
						break;
					}
					if (IPLMDicoUtils.isSelected(propertyName.toLowerCase(), selectList))
						propertiesMap.put(propertyName, value);
			}
		}
		// The parent is reported whenever includeParent is set, without checking selectList.
		if (includeParent && parent != null && !parent.isEmpty()) {
			propertiesMap.put("parent", parent);
		}
		// add isOOTB
		boolean isOOTB = custoEntityItf.isOOTB(ctx);
		if (IPLMDicoUtils.isFiltered("isootb", String.valueOf(isOOTB), fitersMap)) {
			filtered = true;
		}
		if (!filtered) {
			if (IPLMDicoUtils.isSelected("isootb", selectList)) {
				propertiesMap.put("isOOTB", String.valueOf(isOOTB));
			}
			// JsonObject is immutable, so each enrich call returns a new object that must be
			// reassigned.
			JsonObject subJsonObject = factory.createObjectBuilder().build();
			Iterator<String> iter = propertiesMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				subJsonObject = IPLMDicoUtils.enrich(factory, subJsonObject, key, propertiesMap.get(key));
			}
			jsonRes = IPLMDicoUtils.enrich(factory, jsonRes, name, subJsonObject);
		}
		return jsonRes;
	}

	/**
	 * Maps each requested type to the set of its non-abstract derived types. A null list gives an
	 * empty map. Duplicate names in types keep only the last entry, and an unknown type maps to an
	 * empty set.
	 */
	private HashMap<String, HashSet<String>> getDerivedTypesInternal2(matrix.db.Context ctx, List<String> types, boolean includeDeprecated) throws MatrixException {
		List<String> derivedTypes = null;
		HashMap<String, HashSet<String>> subRes = new HashMap<>();
		if (types == null) {
			return subRes;
		}
		Iterator<String> iterType = types.iterator();
		String cleType = null;
		while (iterType.hasNext()) {
			cleType = iterType.next();
			derivedTypes = getDerivedTypesInternal(ctx, cleType, includeDeprecated);
			HashSet<String> set = null;
			set = new HashSet<>();
			set.addAll(derivedTypes);
			subRes.put(cleType, set);
		}
		return subRes;
	}

	/**
	 * Return the names of the non-abstract derived types (subtypes) of the class or
	 * interface passed in argument
	 * 
	 * @param ctx
	 *            the matrix context
	 * @param object
	 *            name of the class or interface
	 * @param includeDeprecated
	 *            when false, deprecated subtypes are left out
	 * @return the names of the derived types, empty if the type is unknown
	 * @throws MatrixException
	 */
	private List<String> getDerivedTypesInternal(matrix.db.Context ctx, String object, boolean includeDeprecated) throws MatrixException {
		IPLMDictionaryPublicEntityItf entity = null;
		IPLMDictionaryPublicClassItf cle = null;
		IPLMDictionaryPublicInterfaceItf intf = null;
		ArrayList<String> x = new ArrayList<>();
		List<IPLMDictionaryPublicEntityItf> subTypes = null;
		IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dicoFacto = factory.getDictionary();
		cle = dicoFacto.getClass(ctx, object);
		if (cle != null)
			subTypes = cle.getChildren(ctx);
		else {
			intf = dicoFacto.getInterface(ctx, object);
			if (intf != null)
				subTypes = intf.getChildren(ctx);
			else {
				System.out.println("+++++++++++++ Unknown class or interface: " + object);
				return x;
			}
		}
		Iterator<IPLMDictionaryPublicEntityItf> it = subTypes.iterator();
		String name = null;
		String deprecated = null;
		while (it.hasNext()) {
			entity = it.next();
			name = entity.getName();
			// Abstract subtypes are always skipped, whatever includeDeprecated says.
			if (!entity.isAbstract(ctx)) {
				deprecated = null;
				if (!includeDeprecated) {
					// The "IPML.Deprecated" value takes precedence. "Deprecated" is read only when
					// that value is null or empty.
					deprecated = entity.getPropertyValue(ctx, "IPML.Deprecated");
					if (deprecated == null || deprecated.isEmpty())
						deprecated = entity.getPropertyValue(ctx, "Deprecated");
				}
				// A subtype is kept when no deprecation value is found or the value is exactly
				// "No". Any other value, "no" included, counts as deprecated. When
				// includeDeprecated is true the value is never read, so every non-abstract subtype
				// is kept.
				if (deprecated == null || deprecated.isEmpty() || "No".equals(deprecated))
					x.add(name);
			}
		}

		return x;
	}

	/**
	 * Returns a JSON array with one object per magnitude, holding the selected fields and
	 * optionally a "Units" array. A magnitude is left out if any filter rejects it.
	 */
	private String getDimensions(matrix.db.Context ctx, String locale, String selects, String filters) throws MatrixException {
		/* Get the list of selects and convert to Array */
		List<String> selectsList = IPLMDicoUtils.getSelectList(selects);
		/* Parse filters and create map */
		HashMap<String, List<String>> filtersMap = IPLMDicoUtils.getFilterMap(filters);

		IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
		IKweMagnitude magnitude = null;
		IKweUnit[] unitsArray = null;
		String dimensionName = "";
		String dimensionNLS = "";
		String mksUnitName = "";

		Map<String, IKweMagnitude> magnitudesMap = kweDico.getMagnitudes(ctx);
		JSONBuilder jsonMainBuilder = new JSONBuilder();
		JSONBuilder jsonSubBuilder = new JSONBuilder();
		for (Map.Entry<String, IKweMagnitude> magnitudeObj : magnitudesMap.entrySet()) {
			dimensionName = "";
			mksUnitName = "";
			dimensionNLS = "";
			magnitude = null;
			unitsArray = null;
			boolean filtered = false;

			if (filtersMap != null) {
				for (String filter : filtersMap.keySet()) {

					switch (filter) {

						// Filter on the dimension name
						case "dimensionname":
							// The magnitude, its name, the NLS name and the units are fetched
							// lazily and reused across filters and selects. This way each is
							// computed at most once per magnitude.
							if (magnitude == null)
								magnitude = magnitudeObj.getValue();
							dimensionName = magnitude.getName();
							if (IPLMDicoUtils.isFiltered("dimensionname", dimensionName, filtersMap))
								filtered = true;

							break;

						// Filter on the dimension NLS name
						case "dimnlsname":
							if (dimensionName.isEmpty()) {
								if (magnitude == null)
									magnitude = magnitudeObj.getValue();
								dimensionName = magnitude.getName();
							}
							dimensionNLS = EnoviaResourceBundle.getMXI18NString(ctx, "DSDim_" + dimensionName, "", locale, "Dimension");
							// A translation that still contains "Dimension." is treated as
							// missing, and the plain dimension name is used instead.
							if (dimensionNLS.contains("Dimension."))
								dimensionNLS = dimensionName;
							if (IPLMDicoUtils.isFiltered("dimnlsname", dimensionNLS, filtersMap))
								filtered = true;

							break;

						// Filter on the MKS unit name
						case "mksunit":
							if (magnitude == null)
								magnitude = magnitudeObj.getValue();
							mksUnitName = magnitude.getMKSUnit().getName();
							if (IPLMDicoUtils.isFiltered("mksunit", mksUnitName, filtersMap))
								filtered = true;
							break;

						// Filter on the name, symbol or NLS name of the units
						case "unitname":
						case "label":
						case "unitnlsname":
							if (magnitude == null)
								magnitude = magnitudeObj.getValue();
							if (unitsArray == null)
								unitsArray = magnitude.getUnits();

							boolean unitFilter1 = false;
							for (IKweUnit unitObj : unitsArray) {
								if (IPLMDicoUtils.isFiltered("unitname", unitObj.getName(), filtersMap)) {
									unitFilter1 = true;
									break;
								}

								if (IPLMDicoUtils.isFiltered("label", unitObj.getSymbol(), filtersMap)) {
									unitFilter1 = true;
									break;
								}

								String unitNLS = unitObj.getNLSName(ctx);
								// An NLS name starting with "emxFramework" is treated as
								// untranslated, and the unit symbol is used instead.
								if (unitNLS.startsWith("emxFramework"))
									unitNLS = unitObj.getSymbol();
								if (IPLMDicoUtils.isFiltered("unitnlsname", unitNLS, filtersMap)) {
									unitFilter1 = true;
									break;
								}
							}
							// When no unit was rejected, this break leaves filtered as it was, so
							// an earlier filter's rejection still stands.
							if (!unitFilter1)
								break;
							filtered = true;
							break;

						default:
							System.out.println("Invalid filter parameter :" + filter);
							break;
					}
				}
			}

			if (filtered)
				continue;

			// The select key for the unit symbol is "unitlabel", while the filter key is "label".
			// The output field is also "label".
			if (IPLMDicoUtils.isSelected("dimensionname", selectsList)) {
				if (dimensionName.isEmpty()) {
					if (magnitude == null)
						magnitude = magnitudeObj.getValue();
					dimensionName = magnitude.getName();
				}
				jsonMainBuilder.addFieldInJSONObject("Name", dimensionName);
			}

			if (IPLMDicoUtils.isSelected("dimnlsname", selectsList)) {
				if (dimensionNLS.isEmpty()) {
					if (dimensionName.isEmpty()) {
						if (magnitude == null)
							magnitude = magnitudeObj.getValue();
						dimensionName = magnitude.getName();
					}
					dimensionNLS = EnoviaResourceBundle.getMXI18NString(ctx, "DSDim_" + dimensionName, "", locale, "Dimension");
					if (dimensionNLS.contains("Dimension."))
						dimensionNLS = dimensionName;
				}
				jsonMainBuilder.addFieldInJSONObject("NLS", dimensionNLS);
			}

			if (IPLMDicoUtils.isSelected("mksunit", selectsList)) {
				if (mksUnitName.isEmpty()) {
					if (magnitude == null)
						magnitude = magnitudeObj.getValue();
					mksUnitName = magnitude.getMKSUnit().getName();
				}
				jsonMainBuilder.addFieldInJSONObject("MKSUnit", mksUnitName);
			}

			if (IPLMDicoUtils.isSelected("unitname", selectsList) || IPLMDicoUtils.isSelected("unitlabel", selectsList)
					|| IPLMDicoUtils.isSelected("unitnlsname", selectsList)) {
				if (magnitude == null)
					magnitude = magnitudeObj.getValue();
				if (unitsArray == null)
					unitsArray = magnitude.getUnits();
				for (IKweUnit unitObj : unitsArray) {
					if (IPLMDicoUtils.isSelected("unitname", selectsList))
						jsonSubBuilder.addFieldInJSONObject("Name", unitObj.getName());

					if (IPLMDicoUtils.isSelected("unitlabel", selectsList))
						jsonSubBuilder.addFieldInJSONObject("label", unitObj.getSymbol());

					if (IPLMDicoUtils.isSelected("unitnlsname", selectsList)) {
						String unitNLS = unitObj.getNLSName(ctx);
						if (unitNLS.startsWith("emxFramework"))
							unitNLS = unitObj.getSymbol();
						jsonSubBuilder.addFieldInJSONObject("NLSName", unitNLS);
					}
					// Add unit object in the array
					jsonSubBuilder.addFieldInArray(jsonSubBuilder.finalizeJSONObject(), true);
				}
				// finalizeArray resets the unit array, so each magnitude gets only its own units.
				jsonMainBuilder.addFieldInJSONObject("Units", jsonSubBuilder.finalizeArray(), true);
			}

			// Add dimension object in the array
			jsonMainBuilder.addFieldInArray(jsonMainBuilder.finalizeJSONObject(), true);
		} // for

		return jsonMainBuilder.finalizeArray();
	}

	/**
	 * Builds the JSON result listing each class with its interfaces.
	 *
	 * @param ctx
	 *            the matrix context
	 * @param interfaceListMap
	 *            the interfaces of each class, keyed by class name
	 * @param locale
	 *            the language of the NLS names
	 * @param request
	 *            the HTTP request
	 * @param selects
	 *            the fields to report
	 * @param filters
	 *            the filters to apply on the interfaces
	 * @return the JSON result as a string
	 * @throws MatrixException
	 */
	private String getClassesInterfaces(matrix.db.Context ctx, Map<String, List<IPLMDictionaryPublicInterfaceItf>> interfaceListMap, String locale,
			HttpServletRequest request, String selects, String filters) throws MatrixException {
		String interfaceElement = "";
		String className = "";

		JSONBuilder jsonBuilder = new JSONBuilder();
		JSONBuilder interfacesJsonBuilder = new JSONBuilder();

		/* Get all classes with their relative interface map */
		for (Map.Entry<String, List<IPLMDictionaryPublicInterfaceItf>> interfaceClassEntry : interfaceListMap.entrySet()) {
			className = interfaceClassEntry.getKey();
			List<IPLMDictionaryPublicInterfaceItf> interfaceList = interfaceClassEntry.getValue();
			/* Get the list of selects and convert to Array */
			List<String> selectsList = IPLMDicoUtils.getSelectList(selects);
			/* Parse filters and create map */
			HashMap<String, List<String>> filtersMap = IPLMDicoUtils.getFilterMap(filters);

			/* Get all the interfaces of a class */
			for (IPLMDictionaryPublicInterfaceItf iplmInterfaceObj : interfaceList) {
				String interfaceName = "";
				String interfaceNLSName = "";
				String automaticDeploymentInterface = "";
				boolean filtered = false;

				if (filtersMap != null) {
					for (String filter : filtersMap.keySet()) {

						switch (filter) {

							// Filter on the interface name
							case "name":
								if (interfaceName.isEmpty())
									interfaceName = iplmInterfaceObj.getName();
								if (IPLMDicoUtils.isFiltered("name", interfaceName, filtersMap))
									filtered = true;

								break;

							// Filter on the interface NLS name
							case "nlsname":
								if (interfaceNLSName.isEmpty())
									interfaceNLSName = iplmInterfaceObj.getNLSValue(ctx, locale, true);
								if (IPLMDicoUtils.isFiltered("nlsname", interfaceNLSName, filtersMap))
									filtered = true;

								break;

							// Filter on the language
							case "lang":
								// The "lang" filter tests the request locale, so it keeps or drops
								// every interface at once.
								if (IPLMDicoUtils.isFiltered("lang", locale, filtersMap))
									filtered = true;
								break;

							// Filter on the automatic deployment flag
							case "automatic":
								if (automaticDeploymentInterface.isEmpty())
									automaticDeploymentInterface = iplmInterfaceObj.isAutomaticDeploymentInterface(ctx) ? "Yes" : "No";
								if (IPLMDicoUtils.isFiltered("automatic", automaticDeploymentInterface, filtersMap))
									filtered = true;
								break;

							default:
								System.out.println("Invalid filter parameter :" + filter);
								break;
						}
					}
				}

				if (filtered)
					continue;

				// The flag is true while nothing has been written. An interface with no selected
				// field is not added to the array.
				boolean interfaceAdded = true;

				if (IPLMDicoUtils.isSelected("name", selectsList)) {
					if (interfaceName.isEmpty())
						interfaceName = iplmInterfaceObj.getName();
					interfacesJsonBuilder.addFieldInJSONObject("name", interfaceName);
					interfaceAdded = false;
				}

				if (IPLMDicoUtils.isSelected("nlsname", selectsList)) {
					if (interfaceNLSName.isEmpty())
						interfaceNLSName = iplmInterfaceObj.getNLSValue(ctx);
					interfacesJsonBuilder.addFieldInJSONObject("nlsname", interfaceNLSName);
					interfaceAdded = false;
				}

				if (IPLMDicoUtils.isSelected("lang", selectsList)) {
					// An empty locale is reported as "en", and the substitution persists for the
					// following interfaces.
					if (locale.isEmpty())
						locale = "en";
					interfacesJsonBuilder.addFieldInJSONObject("lang", locale);
					interfaceAdded = false;
				}

				if (IPLMDicoUtils.isSelected("automatic", selectsList)) {
					if (automaticDeploymentInterface.isEmpty())
						automaticDeploymentInterface = iplmInterfaceObj.isAutomaticDeploymentInterface(ctx) ? "Yes" : "No";
					interfacesJsonBuilder.addFieldInJSONObject("automatic", automaticDeploymentInterface);
					interfaceAdded = false;
				}

				if (!interfaceAdded)
					interfacesJsonBuilder.addFieldInArray(interfacesJsonBuilder.finalizeJSONObject(), true);
			}
			interfaceElement = interfacesJsonBuilder.finalizeArray();

			// Add class object in the main array.
			jsonBuilder.addFieldInJSONObject("name", className);
			jsonBuilder.addFieldInJSONObject("type", "Class");
			jsonBuilder.addFieldInJSONObject("interfaces", interfaceElement, true);

			// Add class object in the array
			jsonBuilder.addFieldInArray(jsonBuilder.finalizeJSONObject(), true);
		}
		// The interfaces builder has finalized its array by now, so it is reused to wrap the class
		// array under "Result".
		interfacesJsonBuilder.addFieldInJSONObject("Result", jsonBuilder.finalizeArray());

		return interfacesJsonBuilder.finalizeJSONObject();
	}

	protected JsonObject myJsonPayload(HttpServletRequest request, String payload) {
		// A null or blank payload gives an empty object rather than a parse error.
		if (payload == null || payload.isBlank())
			return myJsonObjectFactory(request).createObjectBuilder().build();

		try (JsonReader jsonReader = myJsonReaderFactory(request).createReader(new StringReader(payload))) {
			return jsonReader.readObject();
		}
	}

	/**
	 * Unlike myJsonPayload, a null payload here is passed straight to StringReader.
	 */
	protected JsonArray myJsonPayloads(HttpServletRequest request, String payloads) {
		try (JsonReader jsonReader = myJsonReaderFactory(request).createReader(new StringReader(payloads))) {
			return jsonReader.readArray();
		}
	}

	protected JsonReaderFactory myJsonReaderFactory(HttpServletRequest request) {
		return myJsonProvider(request).createReaderFactory(Collections.emptyMap());
	}

	protected JsonWriterFactory myJsonWriterFactory(HttpServletRequest request) {
		return myJsonProvider(request).createWriterFactory(Collections.emptyMap());
	}

	protected JsonBuilderFactory myJsonObjectFactory(HttpServletRequest request) {
		return myJsonProvider(request).createBuilderFactory(Collections.emptyMap());
	}

	/**
	 * Without a request a fresh provider is used. Otherwise the first provider created is stored
	 * as a request attribute under the JsonProvider class name, so all factories for one request
	 * share it.
	 */
	protected JsonProvider myJsonProvider(HttpServletRequest request) {
		if (request == null)
			return JsonUtilities.jsonProvider();

		// The provider is cached on the request
		String key = JsonProvider.class.getCanonicalName();
		JsonProvider cachedProvider = (JsonProvider) request.getAttribute(key);
		if (cachedProvider == null)
			request.setAttribute(key, cachedProvider = JsonUtilities.jsonProvider());
		return cachedProvider;
	}

	protected IPLMDictionaryJson myNewIPLMDictionaryJson(HttpServletRequest request) throws MatrixException {
		return new IPLMDictionaryJson(myNewAuthenticate(request), myJsonProvider(request));
	}

	protected matrix.db.Context myNewAuthenticate(HttpServletRequest request) throws MatrixException {

		if (request != null) {
			Calendar myCal = Calendar.getInstance();
			// Setting IPLMDictionaryWsFullLog to "true" logs every request header. Otherwise only
			// a hex hash of JSESSION_ID is logged, and a missing header hashes the text "null".
			if (Boolean.parseBoolean(System.getenv("IPLMDictionaryWsFullLog"))) {
				Map<String, List<String>> headers = Collections.list(request.getHeaderNames()).stream()
						.collect(Collectors.toMap(Function.identity(), name -> Collections.list(request.getHeaders(name))));
				System.out.format("<<IPLMDictionaryServices>> [%tD-%tl:%tM%tp][%d] %s calls %s?%s with Headers = %s%n", myCal, myCal, myCal, myCal,
						Thread.currentThread().getId(), request.getRemoteUser(), request.getRequestURI(), request.getQueryString(), headers.toString());
			} else
				System.out.format("<<IPLMDictionaryServices>> [%tD-%tl:%tM%tp][%d] %s calls %s?%s with JSessionHash = %s%n", myCal, myCal, myCal,
						myCal, Thread.currentThread().getId(), request.getRemoteUser(), request.getRequestURI(), request.getQueryString(),
						Integer.toHexString(String.valueOf(request.getHeader("JSESSION_ID")).hashCode()));
		}

		matrix.db.Context ctx = null;
		String ODTEnoviaServer = null, ODTEnoviaContext = null, ODTEnoviaRootURI = null, ODTEnoviaUser = null, ODTEnoviaPasswd = null;
		String ODTEnoviaModelerURl = null;

		// Outside of an ODT run, the context comes from the request
		if (System.getenv("ADL_ODT_UUID") == null)
			ctx = getAuthenticatedContext(request, false);
		else {
			ODTEnoviaServer = System.getenv("ODTEnoviaServer");
			ODTEnoviaRootURI = System.getenv("ODTEnoviaRootURI");
			ODTEnoviaUser = System.getenv("ODTEnoviaUser");
			ODTEnoviaPasswd = System.getenv("ODTEnoviaPasswd");
			ODTEnoviaContext = System.getenv("ODTEnoviaContext");
			ODTEnoviaModelerURl = "http://" + ODTEnoviaServer + "/" + ODTEnoviaRootURI;
			ctx = new matrix.db.Context(ODTEnoviaModelerURl);
			ctx.setUser(ODTEnoviaUser);
			// The role is the ODTEnoviaContext value prefixed with "ctx::".
			ctx.setRole("ctx::" + ODTEnoviaContext);
			ctx.setPassword(ODTEnoviaPasswd);
			ctx.setLocale(new Locale("en-US"));
			ctx.connect();
		}
		return ctx;
	}

	/**
	 * Resolves the language from Accept-Language, then from the context, and falls back to "en".
	 * When full is false, a language found in the header is cut to its first two characters.
	 */
	private static String getLanguage(matrix.db.Context ctx, HttpServletRequest request, boolean full) {
		String language = "";
		if (request != null) {
			Enumeration<String> enuHeader = request.getHeaders("Accept-Language");
			while (enuHeader.hasMoreElements()) {
				String strLang = enuHeader.nextElement();
				// Each comma-separated entry is tried in order, ignoring any ";q=" weight. The
				// first entry accepted by language.fromString, either as given or by its first two
				// letters, wins within that header value. A later header value that matches
				// replaces it.
				String strLangs[] = strLang.split(",");
				for (int i = 0; i < strLangs.length; i++) {
					String strLangs2[] = strLangs[i].split(";");
					String langTag = strLangs2[0].trim();

					IPLMDicoUtils.language ipmlLangValue = IPLMDicoUtils.language.fromString(langTag);
					if (ipmlLangValue != null) {
						language = ipmlLangValue.toString();
						break;
					} else { // We try with iso code only
						String isoCode = "";
						// A tag shorter than two characters is tested as the empty string.
						if (langTag.length() >= 2)
							isoCode = langTag.substring(0, 2);
						ipmlLangValue = IPLMDicoUtils.language.fromString(isoCode);
						if (ipmlLangValue != null) {
							language = ipmlLangValue.toString();
							break;
						}
					}
				}
				if (!full && language.length() >= 2)
					language = language.substring(0, 2);
			}
			// The context language is used only when no header entry matched, and it is not
			// normalized on this path.
			if ((language == null || language.isEmpty()) && ctx != null) {
				language = IPLMDicoUtils.getLanguageFromContext(ctx);
			}
		} else if (ctx != null) {
			language = IPLMDicoUtils.getLanguageFromContext(ctx);

			// We check if we can extract a valid language from Context
			// language (sort of normalization)
			IPLMDicoUtils.language ipmlLangValue = IPLMDicoUtils.language.fromString(language);
			if (ipmlLangValue != null) {
				language = ipmlLangValue.toString();
			} else { // We try with iso code only
				String isoCode = "";
				if (language.length() >= 2)
					isoCode = language.substring(0, 2);
				ipmlLangValue = IPLMDicoUtils.language.fromString(isoCode);
				if (ipmlLangValue != null)
					language = ipmlLangValue.toString();
			}
		}
		if ((language == null || language.isEmpty()))
			language = "en";

		return language;
	}

}
