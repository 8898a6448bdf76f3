package com.lanvebex.iPLMDictionary_ws;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JSONBuilder;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.Relationship;
import matrix.util.MatrixException;

@Path("/")
public class IPLMDictionaryServices extends RestService {

	/*
	 * receive the list of physical ids and find the interfaces connected to each relationship
	 */
	
	 private JsonObject getRelationInterfaces(matrix.db.Context context,JsonBuilderFactory factory,List<String> listPhyId,String language, boolean only4CustoInterface) throws MatrixException {
	      
         // Retrieve the metamodel dictionary
	    IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();  

	    JsonObjectBuilder builder_res = factory.createObjectBuilder();
	    JsonArrayBuilder arrayBuilder_results = factory.createArrayBuilder();

	    // Each physical id gives one result entry, even when no interface is kept. In that case
	    // "interfaces" is an empty array.
	    for( String relphyid : listPhyId) {
       
	        JsonObjectBuilder relObjectBuilder = factory.createObjectBuilder();
            relObjectBuilder.add("phyIDs", relphyid);
          
            Relationship rel = new Relationship(relphyid);
            rel.open(context);
            
            
            String name = rel.getName();
            relObjectBuilder.add("name", name);
            
            BusinessInterfaceList binterfaces = rel.getBusinessInterfaces(context);
            // The relationship is closed once its name and interfaces have been read. Each
            // interface is then opened and closed on its own, just long enough to read its name.
            rel.close(context);
           
            
            Iterator it = binterfaces.getIterator().iterator();
           
            JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
         
            while (it.hasNext()) {
            	BusinessInterface binter= (BusinessInterface)it.next();                 
            	binter.open(context);
            	JsonObjectBuilder interObjectBuilder = factory.createObjectBuilder();
            	String name_inter = binter.getName();
            	binter.close(context);
            	
            	
        	   // Retrieve the interface from the dictionary
                IPLMDictionaryPublicInterfaceItf inter = dico.getInterface(context, name_inter);
                
              // Skip unknown interfaces and, when only customer interfaces are requested, non-customer ones
                if ((inter != null) && ((!only4CustoInterface) || inter.isCustomerInterface(context))) {
                	// we have an interface
                	interObjectBuilder.add("name", name_inter);
                    String interfaceNameNLS = EnoviaResourceBundle.getAdminI18NString(context,"Interface", name_inter, language);
                    // A result that starts with the framework prefix means no translation exists,
                    // so the raw interface name is shown instead.
                    if (interfaceNameNLS.startsWith("emxFramework"))
                    	interfaceNameNLS = name_inter;
                        
                    interObjectBuilder.add("nameNLS", interfaceNameNLS);
                    arrayBuilder.add(interObjectBuilder);
                }
            }
        
           
                relObjectBuilder.add("interfaces",arrayBuilder);
           
                arrayBuilder_results.add(relObjectBuilder);
	        	        
	    }
	    
	    builder_res.add("results", arrayBuilder_results);
    JsonObject json = builder_res.build();
    return json;
	    
	}


	private Response getAttributesInfo(matrix.db.Context context, HashMap<String, String[]> selAttsByTypeOrInter, String theSelect, String theFilter) {

		IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
		JSONBuilder json = new JSONBuilder();
		try {
			for (Map.Entry<String, String[]> aTypeInter : selAttsByTypeOrInter.entrySet()) {
				JSONBuilder infoBuilder = new JSONBuilder();
				String attName = null;
				String typeOrInterfName = aTypeInter.getKey();
				
				String[] theInfo = aTypeInter.getValue();
				// The key is tried first as a class, then as an interface, and last as a relation
				// class. If none of them match, the entry is still written, with an empty info
				// array.
				IPLMDictionaryPublicClassItf type = dico.getClass(context, typeOrInterfName);
				if (type != null) {
					for (String att: theInfo) {
						infoBuilder = addAttributeProperties(context ,infoBuilder,att, type.getAttribute(context, att), type , theSelect, theFilter);
					}
				} else {
					IPLMDictionaryPublicInterfaceItf inter = dico.getInterface(context, typeOrInterfName);
					if (inter!= null) {
						for (String att: theInfo) {
							infoBuilder = addAttributeProperties(context ,infoBuilder,att, inter.getAttribute(context, att), inter , theSelect, theFilter);
						}
					
					}
					else {
						IPLMDictionaryPublicRelationClassItf rel = dico.getRelationClass(context, typeOrInterfName);
						if (rel != null) {
							for (String att: theInfo) {
								infoBuilder = addAttributeProperties(context ,infoBuilder,att, rel.getAttribute(context, att), rel , theSelect, theFilter);
							}
						
						}
						
					}
				}
				json.addFieldInJSONObject("type", typeOrInterfName);
				json.addFieldInJSONObject("info", infoBuilder.finalizeArray(), true);
				json.addFieldInArray(json.finalizeJSONObject(),true);
			}
		} catch (MatrixException e) {
			e.printStackTrace();
			return IPLMDicoUtils.returnError("105","",e.getMessage(),e.toString(),e,500);
		} catch (Exception e) {
			
			return IPLMDicoUtils.returnError("106","",e.getMessage(),e.toString(),e,500);
		}
		return Response.ok(json.finalizeArray()).build();
	}

	private JSONBuilder addAttributeProperties(matrix.db.Context context, JSONBuilder jsonB, String attName, IPLMDictionaryPublicAttributeItf att,  IPLMDictionaryPublicEntityItf typeOrInterf, String theSelect, String theFilter ) throws MatrixException, Exception {
		
		// Attributes that the entity does not have are logged and left out of the output rather
		// than failing the request.
		if (att == null) {
			System.out.println("WARNING: Attribute " + attName + " is null");
			return jsonB;
		}
		JSONBuilder attProperties = getAllPropertiesOfAttributeAsJSON(context, att, typeOrInterf,theSelect, theFilter);
		// A null result means the attribute was rejected by the filter and is left out of the
		// array.
		if(null == attProperties)
			return jsonB;
		jsonB.addFieldInArray(attProperties.finalizeJSONObject(), true );
		return jsonB;
	}

	private JSONBuilder getAllPropertiesOfAttributeAsJSON(matrix.db.Context context, IPLMDictionaryPublicAttributeItf att, IPLMDictionaryPublicEntityItf typeOrInterf, String theSelect, String theFilter) 
			throws MatrixException, Exception {
		return getAllPropertiesOfAttributeAsJSON2 (context, null,  att,  typeOrInterf, theSelect,  theFilter);
	}

	private JSONBuilder getAllPropertiesOfAttributeAsJSON2(matrix.db.Context context, HttpServletRequest aRequest, IPLMDictionaryPublicAttributeItf att, IPLMDictionaryPublicEntityItf typeOrInterf, String theSelect, String theFilter) 
			throws MatrixException, Exception {
		JSONBuilder attProperties = new JSONBuilder();

		// init attributes
		List<String> selectedProperties=null;
		selectedProperties = IPLMDicoUtils.getSelectList(theSelect);
		HashMap<String,String> filterMap = IPLMDicoUtils.getFilterMap(theFilter);
		boolean notpassed = false;
		boolean hasRangeDefined = false;
		boolean isProtectionLoaded = false;
		boolean isMaxLengthLoaded = false;
		boolean isMultiLineLoaded = false;
		boolean isMultiValuated = false;
		boolean hasDefault = false;
		
		String nls = "";
		String name = "";
		String type = "";
		String defaultValue = "";
		String multiValuated = "";
		String magnitude = "";
		String hasRangeDefinedStr = "";
		String multiLineStr = "";
		String manipulationUnit = "";
		String uiAccess = "";
		String hasDefaultStr = "";
		

		int protection = 0;
		int maxLength = 0;
		List<String> authorizedValues = null;
		List<String> authorizedValueNlss = new ArrayList<String>();
		
		// The request is null when called through getAllPropertiesOfAttributeAsJSON, so the
		// language comes from getLanguage with no request.
		String language = getLanguage(context, (HttpServletRequest) aRequest,false);
		if (filterMap != null ) {
			for (String filterName : filterMap.keySet()) {
				switch (filterName) {
				case "nls":
					if (nls.isEmpty())
						nls = att.getNLSValue(context, "", language, true);
					if (IPLMDicoUtils.isFiltered("nls", nls, filterMap))
						notpassed = true;
					break;
				case "name":
					if (name.isEmpty())
						name = att.getName();
					if (IPLMDicoUtils.isFiltered("name", name, filterMap))
						notpassed = true;
					break;
				case "protection":
					if (!isProtectionLoaded) {
						protection = att.getProtection2(context, typeOrInterf);
						isProtectionLoaded = true;
					}
					if (IPLMDicoUtils.isFiltered("protection", Integer.toString(protection), filterMap))
						notpassed = true;
					break;
				case "type":
					if (type.isEmpty())
						type = att.getPrimitive(context);
					if (IPLMDicoUtils.isFiltered("type", type, filterMap))
						notpassed = true;
					break;
				case "defaultvalue":
					if (defaultValue.isEmpty()) {
						defaultValue = att.getDefaultValue(context);
						// The default value of an attribute with a range is stored as a raw range
						// value, so it is translated into the request language before being
						// filtered or returned.
						if (!hasRangeDefined) {
							hasRangeDefined = att.hasRangeDefined(context);
							hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
						}
						if (hasRangeDefined)
							defaultValue = translateRangeValue(context, att, defaultValue, new Locale(language), false);
					}

					if (IPLMDicoUtils.isFiltered("defaultvalue", defaultValue, filterMap))
						notpassed = true;
					break;
				case "multivaluated":
					if (multiValuated.isEmpty()) {
						isMultiValuated = att.isMultiValuated(context);
						multiValuated = isMultiValuated ? "Yes" : "No";
					}
					if (IPLMDicoUtils.isFiltered("multivaluated", multiValuated, filterMap))
						notpassed = true;
					break;
				case "maxlength":
					if (!isMaxLengthLoaded) {
						maxLength = att.getMaxLength(context);
						isMaxLengthLoaded = true;
					}
					if (IPLMDicoUtils.isFiltered("maxlength", Integer.toString(maxLength), filterMap))
						notpassed = true;
					break;
				case "magnitude":
					if (magnitude.isEmpty())
						magnitude = att.getDimension(context);
					if (IPLMDicoUtils.isFiltered("magnitude", magnitude, filterMap))
						notpassed = true;
					break;
				case "manipulationunit":
					if (manipulationUnit.isEmpty())
						manipulationUnit = att.getPreferredUnit(context);
					if (IPLMDicoUtils.isFiltered("manipulationunit", manipulationUnit, filterMap))
						notpassed = true;
					break;
				case "hasrangedefined":
					if (!hasRangeDefined) {
						hasRangeDefined = att.hasRangeDefined(context);
						hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
					}
					if (IPLMDicoUtils.isFiltered("hasrangedefined", hasRangeDefinedStr, filterMap))
						notpassed = true;
					break;
				case "authorizedvaluename":
					// The attribute passes this filter only if at least one authorized value
					// survives it. An attribute with no range defined, or with a null or empty
					// list of authorized values, is always rejected.
					boolean allexcluded = true;
					if (!hasRangeDefined) {
						hasRangeDefined = att.hasRangeDefined(context);
						hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
					}
					if (hasRangeDefinedStr.equals("Yes")) {
						if (authorizedValues == null)
							authorizedValues = att.getAuthorizedValues(context);

						if (authorizedValues !=null) {
							for (String authValue : authorizedValues) {
								if (IPLMDicoUtils.isFiltered("authorizedvaluename", authValue, filterMap))
									continue;
								else
									allexcluded = false;
							}
						}
					}
					if (allexcluded)
						notpassed = true;
					break;
				case "authorizedvaluenls":
					allexcluded = true;
					if (!hasRangeDefined) {
						hasRangeDefined = att.hasRangeDefined(context);
						hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
					}
					if (hasRangeDefinedStr.equals("Yes")) {
						if (authorizedValues == null)
							authorizedValues = att.getAuthorizedValues(context);

						if (authorizedValues !=null) {
							for (String authValue : authorizedValues) {
									// The translated values are cached here in list order, so the
									// select pass can pick them by the same index instead of
									// translating again.
									authorizedValueNlss.add(translateRangeValue(context,att,authValue,new Locale(language), false));
								if (IPLMDicoUtils.isFiltered("authorizedvaluenls", authValue, filterMap))
									continue;
								else
									allexcluded = false;
							}
						}
					}
					if (allexcluded)
						notpassed = true;
					break;
				// Multi-line is only computed here for reuse later; it never sets notpassed.
				case "multiline":
					if (multiLineStr.isEmpty()) {
						if (!isMaxLengthLoaded) {
							maxLength = att.getMaxLength(context);
							isMaxLengthLoaded = true;
						}
						// A non-zero maximum length that is an exact multiple of 256 counts as
						// multi-line without asking the attribute. For example, 256 or 512 gives
						// "Yes", while 0 or 300 falls through to isMultiline.
						if (maxLength != 0 && maxLength % 256 == 0)
							multiLineStr = "Yes";
						else {
							multiLineStr = att.isMultiline(context) ? "Yes" : "No";
						}
					}
					break;
					
				case "uiaccess":
					if (uiAccess.isEmpty()) {
						uiAccess = att.getUIAccess(context);
						if (uiAccess == null) {
							uiAccess = "";
						}
					}
					if (IPLMDicoUtils.isFiltered("uiaccess", uiAccess, filterMap))
						notpassed = true;
					break;
					
				case "hasdefault":
					if (hasDefaultStr.isEmpty()) {
							hasDefault = att.hasDefault(context);
							hasDefaultStr = hasDefault ? "Yes" : "No";

					}
					if (IPLMDicoUtils.isFiltered("hasdefault", hasDefaultStr, filterMap))
						notpassed = true;
					break;
			
				default:
					break;
				}
			}	
			// One failing filter is enough to drop the attribute, even if other filters matched.
			if (notpassed == true)
				return null;
		}
		
		if (IPLMDicoUtils.isSelected("name", selectedProperties)) {
			if (name.isEmpty())
				name = att.getName();
			attProperties.addFieldInJSONObject("Name", name);
		}
		
		if (IPLMDicoUtils.isSelected("nls", selectedProperties)) {
			if (nls.isEmpty())
				nls = att.getNLSValue(context, "", language, true);
			attProperties.addFieldInJSONObject ("NLS", nls);
		}
		
		if (IPLMDicoUtils.isSelected("type", selectedProperties)) {
			if (type.isEmpty())
				type = att.getPrimitive(context);
			attProperties.addFieldInJSONObject ("Type", type);
		}

		if (IPLMDicoUtils.isSelected("protection", selectedProperties)) {
			if (!isProtectionLoaded)
				protection = att.getProtection2(context, typeOrInterf);
			attProperties.addFieldInJSONObject ("Protection", protection);
		}
		if (IPLMDicoUtils.isSelected("multivaluated", selectedProperties)) {
			if (!isMultiValuated)
				multiValuated = att.isMultiValuated(context) ? "Yes" : "No";
			attProperties.addFieldInJSONObject("MultiValuated", multiValuated);
		}
		if (IPLMDicoUtils.isSelected("hasrangedefined", selectedProperties)) {
			if (!hasRangeDefined) {
				hasRangeDefined = att.hasRangeDefined(context);
				hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
			}
			attProperties.addFieldInJSONObject("HasRangeDefined", hasRangeDefinedStr );
		}
		
		// The AuthorizedValues array is added only when a range is defined. Each entry holds the
		// Name, the NLS, or both, depending on which of the two properties were selected.
		if (IPLMDicoUtils.isSelected("authorizedvaluename", selectedProperties) || IPLMDicoUtils.isSelected("authorizedvaluenls", selectedProperties)) {
			if (!hasRangeDefined) {
				hasRangeDefined = att.hasRangeDefined(context);
				hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
			}
			if (hasRangeDefinedStr.equals("Yes")) {
				JSONBuilder rangesJsonArray = new JSONBuilder();
				if (authorizedValues == null)
					authorizedValues = att.getAuthorizedValues(context);
				for (int i=0; i < authorizedValues.size(); i++)  { 
				    String authValue=authorizedValues.get(i);
				    if (IPLMDicoUtils.isSelected("authorizedvaluename", selectedProperties)) {
						rangesJsonArray.addFieldInJSONObject("Name", authValue );
				    }
				    if (IPLMDicoUtils.isSelected("authorizedvaluenls", selectedProperties)) {
						// If the filter pass did not fill the cache, each value is translated now.
						// Otherwise the cached translation at the same index is used.
						if (authorizedValueNlss.isEmpty()) {
							authValue = translateRangeValue(context,att,authValue,new Locale(language), false);
						} else {
							authValue = authorizedValueNlss.get(i);
						}
						rangesJsonArray.addFieldInJSONObject("NLS", authValue);
				    }
					rangesJsonArray.addFieldInArray(rangesJsonArray.finalizeJSONObject(),true);
				}
				attProperties.addFieldInJSONObject("AuthorizedValues", rangesJsonArray.finalizeArray(), true );
			} 
		}
			
		if (IPLMDicoUtils.isSelected("defaultvalue", selectedProperties)) {
			if (defaultValue.isEmpty()) {
				defaultValue = att.getDefaultValue(context);
				if (!hasRangeDefined) {
					hasRangeDefined = att.hasRangeDefined(context);
					hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
				}
				if (hasRangeDefined)
					defaultValue = translateRangeValue(context,att,defaultValue, new Locale(language), false);
			}
			attProperties.addFieldInJSONObject("DefaultValue", defaultValue);

		}
		if (IPLMDicoUtils.isSelected("maxlength", selectedProperties)) {
			if (!isMaxLengthLoaded) {
				maxLength = att.getMaxLength(context);
				isMaxLengthLoaded = true;
			}
			attProperties.addFieldInJSONObject ("MaxLength", maxLength);
		}

		if (IPLMDicoUtils.isSelected("magnitude", selectedProperties)) {
			if (magnitude.isEmpty())
				magnitude = att.getDimension(context);
			attProperties.addFieldInJSONObject ("Magnitude", magnitude);
		}
		
		if (IPLMDicoUtils.isSelected("manipulationunit", selectedProperties)) {
			if (manipulationUnit.isEmpty())
				manipulationUnit = att.getPreferredUnit(context);
			attProperties.addFieldInJSONObject ("ManipulationUnit", manipulationUnit);
		}
		
		if (IPLMDicoUtils.isSelected("multiline", selectedProperties)) {
			if (multiLineStr.isEmpty()) {
				if (!isMaxLengthLoaded) {
					maxLength = att.getMaxLength(context);
					isMaxLengthLoaded = true;
				}
				// This uses the same multi-line rule as the filter pass: a non-zero multiple of
				// 256 means "Yes", otherwise the attribute's isMultiline flag decides. A value
				// already computed while filtering is reused.
				if (maxLength != 0 && maxLength % 256 == 0)
					multiLineStr = "Yes";
				else {
					multiLineStr = att.isMultiline(context) ? "Yes" : "No";
				}
			}
			attProperties.addFieldInJSONObject ("MultiLine", multiLineStr);
		}
		
		if (IPLMDicoUtils.isSelected("uiaccess", selectedProperties)) {
			if (uiAccess.isEmpty())
				uiAccess = att.getUIAccess(context);
			if (uiAccess == null) {
				uiAccess = "";
			}
			attProperties.addFieldInJSONObject ("UIAccess", uiAccess);
		}
		
		if (IPLMDicoUtils.isSelected("hasdefault", selectedProperties)) {
			if (!hasDefault)
				hasDefault = att.hasDefault(context);
			hasDefaultStr = hasDefault ? "Yes" : "No";
			attProperties.addFieldInJSONObject ("HasDefault", hasDefaultStr);
		}

		return attProperties;
	}

	/**
	 * @param context ENOVIA context
	 */
	private String translateRangeValue(matrix.db.Context context, IPLMDictionaryPublicAttributeItf aAttribute, String aRangeValue, Locale aLocale, boolean isEnum) throws Exception {
		// A null range value is passed straight through as null, so callers may get null back.
		if (aRangeValue == null) {
			return null;
		}
		String dictionaryRangeValue = aRangeValue.toString();
	
		// When a RangeAsEnumName property is set, it names the range. Otherwise the attribute's
		// full name is used, without a leading dot. Only in the RangeAsEnumName case can isEnum
		// turn a numeric position into the matching authorized value.
		String metamodelName = aAttribute.getPropertyValue(context,"RangeAsEnumName");
		if (metamodelName == null || metamodelName.isEmpty() ) {
			metamodelName = aAttribute.getFullName(context);
			if (metamodelName.startsWith(".")){
				metamodelName = metamodelName.substring(1, metamodelName.length());
			}
		} else 
		if (isEnum)
			dictionaryRangeValue = getEnum(context, aAttribute, aRangeValue.toString());
		else
			dictionaryRangeValue = aRangeValue.toString();

		// rangeKey is also the sentinel for an untranslated value. If the final lookup hands back
		// this exact key, the raw dictionary value is returned instead.
		String rangeKey = "emxFramework.Range." + metamodelName + "." + dictionaryRangeValue;
		String result = null;
		result = EnoviaResourceBundle.getRangeI18NString(context,metamodelName, dictionaryRangeValue, aLocale.getLanguage());
		// A result that still starts with the framework prefix means no framework translation was
		// found, so the lookup is repeated in the x3DSpaceNlsResources bundle under its own key.
		if (result.startsWith("emxFramework.")) {
			rangeKey = "x3DSpaceNlsResources.Range." + metamodelName + "." + dictionaryRangeValue;
			result = EnoviaResourceBundle.getProperty(context, "x3DSpaceNlsResources", aLocale, rangeKey);
		}
		
		result =  result.equals(rangeKey) ? dictionaryRangeValue:result;
		return result;
	}
 
	private String getEnum(matrix.db.Context context, IPLMDictionaryPublicAttributeItf aAttribute, String aRangeValue) throws Exception {
		String untranslatedRangeValue;
		untranslatedRangeValue = aRangeValue;
		int rangeIndex = Integer.parseInt(untranslatedRangeValue);
		List<String> rangeValues = aAttribute.getAuthorizedValues(context);
		// The range value is read as a one-based position in the authorized values list, so "1"
		// returns the first entry (index 0) and "3" returns the third. A non-numeric value makes
		// Integer.parseInt throw, and a position of 0 or one past the list size makes get throw.
		aRangeValue = rangeValues.get(rangeIndex - 1);
		return aRangeValue;
	}

	private Response getTypeInfo(matrix.db.Context context, JsonBuilderFactory factory, List<String> types_list, String theSelect, String theFilter, boolean onlyCustom, boolean getLeafType) {

		IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
		List<String> selectedProperties=null;
		selectedProperties = IPLMDicoUtils.getSelectList(theSelect);
		HashMap<String,String> filterMap = IPLMDicoUtils.getFilterMap(theFilter);
		JsonObject json = factory.createObjectBuilder().build();

		try {
			// Each requested type is written first with no parent, then each of its derived types
			// with that type as parent, all accumulated into the same JSON object.
			HashMap<String, HashSet<String>> allSubs = getDerivedTypesInternal2(context, types_list, onlyCustom);
			for (String type_str : allSubs.keySet()) {
				json= getJsonProperties(context, factory, json, dico, null, type_str, selectedProperties, filterMap, getLeafType);

				for (String sub_type_str : allSubs.get(type_str)) {
					json = getJsonProperties(context, factory, json, dico, type_str, sub_type_str, selectedProperties, filterMap, getLeafType);
				}
			}

		}
		catch (MatrixException e) {
			e.printStackTrace();
			// A dictionary error returns the exception text as a raw 500 body, while other
			// exceptions go through the common error format.
			return Response.status(500).entity(e.toString()).type(MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			e.printStackTrace();
			return IPLMDicoUtils.returnError("Error during response construction", e.getMessage(), "Exception", e,500);
		}     
		return Response.ok(json.toString()).build();
	}

}
