package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.AttributeTypeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.ErrorObject;
import matrix.db.Relationship;
import matrix.db.Unit;
import matrix.db.UnitList;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class IPLMDictionaryServices extends RestService {

	private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryServices.class);

	/**
	 * Removes every named interface from every id in one transaction, committed once after the
	 * loop, then a new transaction is started. type must be the literal "bus" or "connection",
	 * since it is compared by reference; any other value only opens interfaces and removes
	 * nothing. The returned object is always empty.
	 */
	private JsonObject removeInterfaces(matrix.db.Context _ctx, JsonBuilderFactory jsonFactory, List<String> phyIDs,
			List<String> interfaceNames, String type) throws MatrixException {
		Vault vault = new Vault("");

		JsonObjectBuilder jsonB = jsonFactory.createObjectBuilder();

		IPLMDicoUtils.restartTransaction(_ctx);

		BusinessObject oBus = null;

		Relationship oCon = null;

		for (String _itemPhysicalId : phyIDs) {
			try {

				if (type == "bus") {
					oBus = new BusinessObject(_itemPhysicalId);
					oBus.open(_ctx);
				} else if (type == "connection") {
					oCon = new Relationship(_itemPhysicalId);
					oCon.open(_ctx);
				}

				for (String _interfaceName : interfaceNames) {
					BusinessInterface oItf = new BusinessInterface(_interfaceName, vault);

					oItf.open(_ctx);

					if (type == "bus") {
						oBus.removeBusinessInterface(_ctx, oItf);
					} else if (type == "connection") {
						oCon.removeBusinessInterface(_ctx, oItf);
					}

					oItf.close(_ctx);
				}

			} finally {

				// Handles are closed and cleared per id so that a failure on one id does not leave
				// a handle open, and the next id starts from null.
				if (oBus != null) {
					oBus.close(_ctx);
					oBus = null;
				}
				if (oCon != null) {
					oCon.close(_ctx);
					oCon = null;
				}

			}
		}

		_ctx.commit();

		IPLMDicoUtils.restartTransaction(_ctx);

		return jsonB.build();
	}

	/**
	 * Adds each interface key of the given object to every id and sets its attributes; each id
	 * gets its own transaction, committed per id, so earlier ids stay changed when a later one
	 * fails.
	 */
	private JsonObject addInterfaces(matrix.db.Context _ctx, JsonBuilderFactory jsonFactory, List<String> phyIDs,
			JsonObject interfaces, String type) throws MatrixException, Exception {
		Vault vault = new Vault("");

		JsonObjectBuilder jsonB = jsonFactory.createObjectBuilder();

		BusinessObject oBus = null;

		Relationship oCon = null;

		for (String _itemPhysicalId : phyIDs) {
			try {
				IPLMDicoUtils.restartTransaction(_ctx);

				if (type == "bus") {
					oBus = new BusinessObject(_itemPhysicalId);
					oBus.open(_ctx);
				} else if (type == "connection") {
					oCon = new Relationship(_itemPhysicalId);
					oCon.open(_ctx);
				}

				Set<String> interfaceKeys = interfaces.keySet();

				for (String interfaceName : interfaceKeys) {
					BusinessInterface oItf = null;

					try {

						oItf = new BusinessInterface(interfaceName, vault);
						oItf.open(_ctx);

						if (type == "bus") {
							oBus.addBusinessInterface(_ctx, oItf);
						} else if (type == "connection") {
							oCon.addBusinessInterface(_ctx, oItf);
						}

						JsonObject keyInterfaceObj = interfaces.getJsonObject(interfaceName);

						AttributeTypeList atl = oItf.getAttributeTypes(_ctx);

						Iterator itr = atl.iterator();

						AttributeList al = new AttributeList(atl.size());

						AttributeType oAtt = null;

						while (itr.hasNext()) {

							try {

								oAtt = (AttributeType) itr.next();

								String attName = oAtt.getName();

								String val = null;
								String dimension = null;
								JsonArray array = null;

								try {

									// Per-attribute units come from a "__dimensions" object inside
									// the interface entry; when it or the key is absent, no
									// conversion happens.
									dimension = keyInterfaceObj.getJsonObject("__dimensions").getString(attName);

								} catch (Exception e) {
									System.out.println("no dimension computed for " + attName);
								}

								// Value lookup order is the string under the plain name, then
								// under the dotted name, then an array under either name; when
								// none is found the attribute is skipped.
								try {
									val = keyInterfaceObj.getString(attName);

								} catch (Exception e) {
									try {
										val = keyInterfaceObj.getString("." + attName);
									} catch (Exception e2) {
										try {
											array = keyInterfaceObj.getJsonArray(attName);

											if (null == array) {
												array = keyInterfaceObj.getJsonArray("." + attName);
											}

											if (null == array) {
												throw new Exception();
											}

										} catch (Exception e3) {

											System.out.println(attName + " not computed");
											continue;
										}

									}
								}

								String dval = oAtt.getDefaultValue(_ctx);

								if (array != null) {

									List<String> lin = new ArrayList<String>();

									for (int i = 0; i < array.size(); i++) {
										String ou;
										try {
											ou = array.getString(i);
										} catch (Exception e) {
											try {
												// Array elements that are not strings are read as
												// int; any other element type makes the whole id
												// fail and roll back.
												ou = Integer.toString(array.getInt(i));
											} catch (Exception e2) {
												throw e2;
											}
										}

										if (ou != null) {
											lin.add(ou);
										}

									}

									if (dimension != null && !dimension.equals("")) {
										UnitList unitList = oAtt.getDimension(_ctx).getUnits(_ctx);
										Unit _unit = null;

										List<String> lout = new ArrayList<String>();

										for (Iterator unitItr = unitList.iterator(); unitItr.hasNext();) {
											Unit u = (Unit) unitItr.next();

											if (u.getLabel().equals(dimension)) {
												_unit = u;
											}
										}

										for (int i = 0; i < lin.size(); i++) {
											// A unit label that matches no unit of the dimension
											// leaves _unit null and fails here.
											lout.add(_unit.normalize(lin.get(i)));
										}

										al.add(new Attribute(new AttributeType(attName), new StringList(lout)));

									} else {
										al.add(new Attribute(new AttributeType(attName), new StringList(lin)));
									}

								} else if (null != val && !dval.equals(val)) {

									if (dimension != null && !dimension.equals("")) {
										UnitList unitList = oAtt.getDimension(_ctx).getUnits(_ctx);
										Unit _unit = null;

										for (Iterator unitItr = unitList.iterator(); unitItr.hasNext();) {
											Unit u = (Unit) unitItr.next();

											if (u.getLabel().equals(dimension)) {
												_unit = u;
											}
										}

										val = _unit.normalize(val);
									}

									al.add(new Attribute(oAtt, val));

								}

							} finally {

								if (oAtt != null) {

									oAtt.close(_ctx);
									oAtt = null;
								}

							}
						}

						if (type == "bus") {
							oBus.setAttributeValues(_ctx, al);
						} else if (type == "connection") {
							oCon.setAttributeValues(_ctx, al);
						}
					} finally {
						if (oItf != null) {
							oItf.close(_ctx);
							oItf = null;
						}
					}
				}

				_ctx.commit();

			} catch (MatrixException | RuntimeException mx) {
				
				// Only the current id's transaction is undone; the exception still ends the loop
				// for the remaining ids.
				_ctx.abort();
				throw mx;
			}

			finally {

				if (oBus != null) {
					oBus.close(_ctx);
					oBus = null;
				}
				
				if (oCon != null) {
					oCon.close(_ctx);
					oCon = null;
				}

			}
		}

		return jsonB.build();
	}

	@Path("/connection/propagateInterfaces")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response addInterfaces_con_new(@Context final HttpServletRequest request, String strInputObj) {

		matrix.db.Context context = null;
		JsonObject jsonInput = myJsonPayload(request, strInputObj);

		JsonArray jsonConnections = jsonInput.getJsonArray("Connections");

		// Requests over 1000 connections are refused before authentication, so no transaction is
		// opened for them.
		if (jsonConnections.size() > 1000) {
			return IPLMDicoUtils.returnError("102", "An error is returned from web service",
					"Unaccpectable amount of objects (over 1000)", "Exception", null, HttpURLConnection.HTTP_BAD_REQUEST);

		}

		try {

			context = myNewAuthenticate(request);
			// One transaction covers all connections; any MatrixException or RuntimeException
			// below aborts every change made so far, including interfaces already reported as
			// applied.
			context.start(true);

			JsonBuilderFactory jsonFactory = myJsonObjectFactory(request);
			JsonArrayBuilder outerListB = jsonFactory.createArrayBuilder();

			for (JsonValue _connection : jsonConnections) {
				JsonObject descriptor = _connection.asJsonObject();
				String connection_id = descriptor.getString("PhysicalId");

				JsonObjectBuilder connB = jsonFactory.createObjectBuilder().add("PhysicalId", connection_id);

				final Relationship oCon = new Relationship(connection_id);

				try {
					oCon.open(context);
				} catch (MatrixException e) {
					logger.trace("addInterfaces_con_new>> object {} does not exist", connection_id, e);
					outerListB.add(connB.add("Status", "Not found"));
					continue;
				}

				try {

					// permission checking
					boolean accessHostImpact = Boolean
							.parseBoolean(oCon.select(context, "from.current.access[changetype]"));

					if (!accessHostImpact) {
						outerListB.add(connB.add("Status", "Not accessible"));
						continue;
					}

					BusinessInterfaceList stBusItfs = oCon.getBusinessInterfaces(context);

					JsonArray itefaces = descriptor.getJsonArray("Interfaces");

					for (JsonValue interfaceJson : itefaces) {
						JsonObject interfaceObj = interfaceJson.asJsonObject();

						String strItfName = interfaceObj.getString("Name");

						// Names are compared case-insensitively, so an interface already present
						// under another case is reported as applied and not added again.
						if (Boolean.TRUE.equals(stBusItfs.stream().map(BusinessInterface::getName)
								.anyMatch(strItfName::equalsIgnoreCase))) {
							logger.trace("addInterfaces_con_new>> interface {} applied on {}", strItfName,
									connection_id);
							connB.add(strItfName, "Already Applied");
							continue;
						}

						BusinessInterface oItf = new BusinessInterface(strItfName, new Vault(""));
						try {
							oItf.open(context);
						} catch (MatrixException e) {
							logger.trace("addInterfaces_con_new>> interface {} does not exist", strItfName, e);
							connB.add(strItfName, "Not an existing interface");
							continue;
						}

						try {

							try {
								oCon.addBusinessInterface(context, oItf);
								connB.add(strItfName, "Applied");
							} catch (MatrixException e) {
								logger.trace("addInterfaces_con_new>> interface {} can't be applied to {}", strItfName,
										connection_id, e);
								connB.add(strItfName, "Not a valid interface");
								// A failed add skips the attributes for that interface; the
								// connection is still reported as "Processed" at the end.
								continue;
							}

							AttributeList al = addAttributesOnObject(context, oCon, oItf,
									interfaceJson.asJsonObject().getJsonArray("Attributes"));

							if (al != null)
								oCon.setAttributes(context, al);
						} finally {
							oItf.close(context);
						}

					}

					// "Processed" means every listed interface got a per-interface status, not
					// that all were applied.
					outerListB.add(connB.add("Status", "Processed"));
				} finally {
					oCon.close(context);
				}

			}
			context.commit();

			// Return the result
			return Response.ok(outerListB.build()).build();
		} catch (MatrixException | RuntimeException mx) {
			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}
			// Errors here return HTTP 500; any other checked exception, such as an authentication
			// failure, falls to the next branch and is reported as 401.
			return IPLMDicoUtils.returnError("102", "An error is returned from web service", mx.getMessage(),
					"MatrixException", null, HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (Exception ex) {
			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}
			return IPLMDicoUtils.returnError("101",
					"You are unauthorized to access the resource, please refresh the webpage to login and try again",
					ex.getMessage(), "Exception", ex, HttpURLConnection.HTTP_UNAUTHORIZED);
		}

	}

	@Path("/businessobject/propagateInterfaces")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response addInterfaces_bus_new(@Context final HttpServletRequest request, String jsonText) {

		JsonObject jsonInput = myJsonPayload(request, jsonText);

		JsonArray jsonObjects = jsonInput.getJsonArray("BusinessObjects");

		// Same 1000-item limit as the connection service, checked before authentication.
		if (jsonObjects.size() > 1000) {
			return IPLMDicoUtils.returnError("102", "An error is returned from web service",
					"Unaccpectable amount of objects (over 1000)", "Exception", null, HttpURLConnection.HTTP_BAD_REQUEST);

		}

		matrix.db.Context context = null;

		try {

			context = myNewAuthenticate(request);
			// One transaction covers all objects; a failure on a later object undoes the work done
			// on earlier ones.
			context.start(true);

			JsonBuilderFactory jsonFactory = myJsonObjectFactory(request);
			JsonArrayBuilder outerListB = jsonFactory.createArrayBuilder();

			for (JsonValue _object : jsonObjects) {
				JsonObject descriptor = _object.asJsonObject();
				String object_id = descriptor.getString("PhysicalId");

				JsonObjectBuilder objB = jsonFactory.createObjectBuilder().add("PhysicalId", object_id);

				final BusinessObject oBus = new BusinessObject(object_id);

				try {
					oBus.open(context);
				} catch (MatrixException e) {
					logger.trace("addInterfaces_bus_new>> onject {} does not exist", object_id, e);
					outerListB.add(objB.add("Status", "Not found"));
					continue;
				}

				try {

					// permission checking: when the split setting is on, the addinterface access
					// decides, otherwise the changetype access
					StringList accessesHostImpact = oBus.select(context, new String[] {
							"current.requirements.splitchangetypeinterfaceaccess", "current.access[addinterface]",
							"current.access[changetype]" });

					// The first selected value says whether the split setting is on; when it reads
					// "true" the addinterface access (index 1) decides, otherwise the changetype
					// access (index 2). Any text other than "true" counts as off and as no access.
					boolean isImplictHostT = Boolean.parseBoolean(
							accessesHostImpact.get(Boolean.parseBoolean(accessesHostImpact.get(0)) ? 1 : 2));

					if (!isImplictHostT) {
						outerListB.add(objB.add("Status", "Not accessible"));
						continue;
					}

					BusinessInterfaceList stBusItfs = oBus.getBusinessInterfaces(context);

					JsonArray itefaces = descriptor.getJsonArray("Interfaces");

					for (JsonValue interfaceJson : itefaces) {
						JsonObject interfaceObj = interfaceJson.asJsonObject();

						String strItfName = interfaceObj.getString("Name");

						// Case-insensitive check against the interfaces held when the object was
						// opened; a name repeated in one request is not caught by it.
						if (Boolean.TRUE.equals(stBusItfs.stream().map(BusinessInterface::getName)
								.anyMatch(strItfName::equalsIgnoreCase))) {
							logger.trace("addInterfaces_bus_new>> interface {} applied on {}", strItfName, object_id);
							objB.add(strItfName, "Already Applied");
							continue;
						}

						BusinessInterface oItf = new BusinessInterface(strItfName, new Vault(""));
						try {
							oItf.open(context);
						} catch (MatrixException e) {
							logger.trace("addInterfaces_bus_new>> interface {} does not exist", strItfName, e);
							objB.add(strItfName, "Not an existing interface");
							continue;
						}

						try {

							try {
								oBus.addBusinessInterface(context, oItf);
								objB.add(strItfName, "Applied");
							} catch (MatrixException e) {
								logger.trace("addInterfaces_bus_new>> interface {} can't be applied to {}", strItfName,
										object_id, e);
								objB.add(strItfName, "Not a valid interface");
								continue;
							}

							AttributeList al = addAttributesOnObject(context, oBus, oItf,
									interfaceJson.asJsonObject().getJsonArray("Attributes"));

							if (al != null)
								oBus.setAttributes(context, al);
						} finally {
							oItf.close(context);
						}

					}

					outerListB.add(objB.add("Status", "Processed"));
				} finally {
					oBus.close(context);
				}

			}
			context.commit();

			// Return the result
			return Response.ok(outerListB.build()).build();
		} catch (MatrixException | RuntimeException mx) {

			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}

			return IPLMDicoUtils.returnError("102", "An error is returned from web service", mx.getMessage(),
					"MatrixException", null, HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (Exception ex) {
			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}

			return IPLMDicoUtils.returnError("101",
					"You are unauthorized to access the resource, please refresh the webpage to login and try again",
					ex.getMessage(), "Exception", ex, HttpURLConnection.HTTP_UNAUTHORIZED);
		}

	}

	/**
	 * Builds the attribute values for one interface from the request's "Attributes" array, keyed
	 * by "Name". Returns null when the request gives no attributes or none of them matches an
	 * attribute of the interface, so callers skip setAttributes entirely.
	 */
	private <T extends ErrorObject<T>> AttributeList addAttributesOnObject(matrix.db.Context context, T obj,
			BusinessInterface oItf, JsonArray jsonArray) throws MatrixException, Exception {
		Map<String, JsonObject> attributesValue = new HashMap<>();
		if (jsonArray != null)
			for (final JsonValue attribute : jsonArray) {
				JsonObject jsonObj = attribute.asJsonObject();
				// A repeated "Name" keeps only the last entry, since later puts replace earlier
				// ones.
				attributesValue.put(jsonObj.getString("Name"), jsonObj);
			}
		if (attributesValue.isEmpty()) {
			return null;
		}
		AttributeTypeList atl = oItf.getAttributeTypes(context);
		AttributeList al = new AttributeList(atl.size());
		for (Iterator attItr = atl.iterator(); attItr.hasNext();) {
			AttributeType oAtt = (AttributeType) attItr.next();

			try {
				String attName = oAtt.getName();

				// Request entries may name an attribute with or without a leading dot; the plain
				// name is tried first, so it wins when both are present.
				JsonObject currentAttributeValue = attributesValue.get(attName);
				if (currentAttributeValue == null)
					currentAttributeValue = attributesValue.get("." + attName);
				if (currentAttributeValue == null) {
					logger.trace("addInterfacesOnObject>> no attribute {} defined for {}", attName, obj.getName());
					continue;
				}

				String dval = oAtt.getDefaultValue(context);

				String dimension = currentAttributeValue.getString("Unit", null);

				Function<String, String> factorConverter = Function.identity();

				// Values are converted from the unit whose label equals "Unit"; when no label
				// matches, the identity converter stays and the value is stored as given.
				if (dimension != null && !dimension.equals("")) {
					UnitList unitList = oAtt.getDimension(context).getUnits(context);
					Unit _unit = null;

					for (Iterator unitItr = unitList.iterator(); unitItr.hasNext();) {
						Unit u = (Unit) unitItr.next();

						if (u.getLabel().equals(dimension)) {
							logger.trace("addInterfacesOnObject>> dimension {} found for for {}", dimension, attName);
							_unit = u;
							factorConverter = _unit::normalize;
							break;
						}

					}
				}

				JsonValue mxvalue = currentAttributeValue.get("Value");

				// value is provided as an array
				if (mxvalue.getValueType() == JsonValue.ValueType.ARRAY) {
					JsonArray jsonArrayValues = (JsonArray) mxvalue;

					final List<String> lout = new ArrayList<>();
					for (int i = 0; i < jsonArrayValues.size(); i++) {
						JsonValue jval = jsonArrayValues.get(i);
						switch (jval.getValueType()) {
						case NUMBER:
							// Numbers are cut to int before conversion, so 2.7 becomes "2" and a
							// value beyond the int range does not keep its number.
							lout.add(factorConverter.apply(Integer.toString(jsonArrayValues.getInt(i))));
							break;
						case STRING:
							lout.add(factorConverter.apply(jsonArrayValues.getString(i)));
							break;

						default:
							// Any element that is neither a number nor a string fails the whole
							// request through the RuntimeException branch of the caller, which
							// aborts the transaction.
							throw new IllegalArgumentException();
						}

					}
					al.add(new Attribute(new AttributeType(attName), new StringList(lout)));
				}
				
				if (mxvalue.getValueType() == JsonValue.ValueType.STRING) {
					final String val = ((JsonString) mxvalue).getString();
					// A single value equal to the attribute default is compared before unit
					// conversion and is then left out, so an explicit default is never written.
					if (!Objects.equals(val, dval))
						al.add(new Attribute(oAtt, factorConverter.apply(val)));
				}
				if (mxvalue.getValueType() == JsonValue.ValueType.NUMBER) {
					final String val = Integer.toString(((JsonNumber) mxvalue).intValue());
					if (!Objects.equals(val, dval))
						al.add(new Attribute(oAtt, factorConverter.apply(val)));
				}

			} finally {

				if (oAtt != null) {
					oAtt.close(context);
					oAtt = null;
				}

			}
		}

		// An empty list maps to null to match the no-attributes case above.
		return al.isEmpty() ? null : al;
	}

	/**
	 * Lists the interfaces on each business object with a translated label. Interfaces the
	 * dictionary does not know are left out, and with allowedOnly only customer interfaces are
	 * kept. A missing id throws and ends the whole call.
	 */
	private JsonObject getObjectInterfaces(matrix.db.Context _ctx, JsonBuilderFactory jsonFactory, List<String> phyIDs,
			String _strLanguage, boolean allowedOnly) throws MatrixException {
		final IPLMDictionaryPublicItf dicoSvc = new IPLMDictionaryPublicFactory().getDictionary();

		JsonObjectBuilder jsonB = jsonFactory.createObjectBuilder();

		JsonArrayBuilder results = jsonFactory.createArrayBuilder();

		for (String _phyID : phyIDs) {

			JsonObjectBuilder jobResult = jsonFactory.createObjectBuilder();

			jobResult.add("phyIDs", _phyID);

			BusinessObject obj = new BusinessObject(_phyID);

			obj.open(_ctx);

			jobResult.add("name", obj.getName());

			BusinessInterfaceList itfList = obj.getBusinessInterfaces(_ctx);

			obj.close(_ctx);

			Iterator itr = itfList.getIterator().iterator();

			JsonArrayBuilder jArray = jsonFactory.createArrayBuilder();

			while (itr.hasNext()) {
				BusinessInterface itf = (BusinessInterface) itr.next();

				itf.open(_ctx);

				JsonObjectBuilder jsonItfB = jsonFactory.createObjectBuilder();

				String itfName = itf.getName();

				itf.close(_ctx);

				IPLMDictionaryPublicInterfaceItf dictItf = dicoSvc.getInterface(_ctx, itfName);
				
				if (dictItf == null)
					continue;
				
				if (allowedOnly && !dictItf.isCustomerInterface(_ctx))
					continue;
					
				jsonItfB.add("name", itfName);

				String attributeRawI18N = "Interface";

				String _nameNLS = EnoviaResourceBundle.getAdminI18NString(_ctx, attributeRawI18N, itfName, _strLanguage);

				// no translation found: keep the raw interface name
				if (_nameNLS.startsWith("emxFramework"))
					_nameNLS = itfName;

				jsonItfB.add("nameNLS", _nameNLS);

				jArray.add(jsonItfB);
			}

			jobResult.add("interfaces", jArray);

			results.add(jobResult);

		}

		jsonB.add("results", results);

		return jsonB.build();
	}

}
