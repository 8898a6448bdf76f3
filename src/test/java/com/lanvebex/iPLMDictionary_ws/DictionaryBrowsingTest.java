package com.lanvebex.iPLMDictionary_ws;

import static com.lanvebex.iPLMDictionary_ws.WebApp.ADMIN;
import static com.lanvebex.iPLMDictionary_ws.WebApp.READER;
import static com.lanvebex.iPLMDictionary_ws.WebApp.get;
import static com.lanvebex.iPLMDictionary_ws.WebApp.json;
import static com.lanvebex.iPLMDictionary_ws.WebApp.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The jobs of "Dictionary browsing services". */
class DictionaryBrowsingTest {

	private static List<String> names(JsonArray array, String key) {
		return array.stream().map(v -> v.asJsonObject().getString(key)).collect(Collectors.toList());
	}

	private static Map<String, JsonArray> interfacesByName(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		return json(response).asJsonObject().getJsonArray("results").stream().map(JsonValue::asJsonObject)
				.collect(Collectors.toMap(r -> r.getString("type") + ":" + r.getString("name"), r -> r.getJsonArray("interfaces")));
	}

	@Test
	void interfacesOfClassesInterfacesAndRelationClasses() throws Exception {
		Map<String, JsonArray> results = interfacesByName(post("/dictionary/interfaces?$select=name,automatic", ADMIN,
				"{\"classes\":[\"Part\"],\"interfaces\":[\"ACMEColorExt\"],\"relationclass\":[\"PartAssembly\"]}"));
		assertEquals(List.of("PLMMaturityExt", "ACMEPartExt", "ACMEColorExt", "ACMEObsoleteExt"), names(results.get("Class:Part"), "name"));
		assertEquals("Yes", results.get("Class:Part").getJsonObject(1).getString("automatic"));
		assertEquals(List.of("ACMEShadeExt"), names(results.get("Interface:ACMEColorExt"), "name"));
		assertEquals(List.of("ACMELinkExt"), names(results.get("relationClass:PartAssembly"), "name"));

		assertEquals(List.of("ACMEShadeExt"), names(interfacesByName(get("/dictionary/interface/ACMEColorExt/interfaces", ADMIN))
				.get("Interface:ACMEColorExt"), "name"));
		JsonObject deprecatedRoute = json(get("/dictionary/Part/interfaces?$filter=name%20eq%20ACMEColorExt", READER)).asJsonObject();
		assertEquals("[{\"name\":\"ACMEColorExt\",\"nlsName\":\"Couleur\",\"lang\":\"fr\"}]", deprecatedRoute.getJsonArray("interfaces").toString());
		assertEquals(500, post("/dictionary/class/interfaces", ADMIN, "{\"classes\":[\"Unknown\"]}").statusCode());
		assertEquals(204, post("/dictionary/interfaces", ADMIN, "").statusCode());
		assertTrue(json(post("/dictionary/interfaces?debugMode=2", ADMIN, "{\"class\":[\"Part\"]}")).asJsonObject().containsKey("Performances"));
	}

	@Test
	void customerDeprecatedAndAbstractInterfacesAreFiltered() throws Exception {
		String path = "/dictionary/class/ElectricalPart/interfaces?$select=name";
		assertEquals(List.of("PLMMaturityExt", "ACMEPartExt", "ACMEColorExt", "ACMEObsoleteExt", "ACMEBaseExt", "ACMEElectricalExt"),
				names(interfacesByName(get(path, ADMIN)).get("Class:ElectricalPart"), "name"));
		assertEquals(List.of("ACMEPartExt", "ACMEColorExt", "ACMEElectricalExt"),
				names(interfacesByName(get(path + "&customerOnly=true&noDeprecated=true&noAbstract=true", ADMIN)).get("Class:ElectricalPart"), "name"));
		assertEquals(List.of("ACMEPartExt"), names(interfacesByName(get(path + "&$filter=automatic%20eq%20Yes", ADMIN)).get("Class:ElectricalPart"), "name"));
	}

	@Test
	void interfaceAttributesWithUnitsAndRanges() throws Exception {
		JsonArray itfs = interfacesByName(get("/dictionary/class/Part/interfaces?displayAttributes=true&$filter=name%20eq%20ACMEPartExt,ACMEColorExt", READER))
				.get("Class:Part");
		JsonArray partAttributes = itfs.getJsonObject(0).getJsonArray("attributes");
		JsonObject mass = partAttributes.getJsonObject(1);
		assertEquals("ACMEPartExt.Mass", mass.getString("path"));
		assertEquals("kilogram", mass.getString("UnitName"));
		assertEquals("kg", mass.getString("Dimension"));
		assertEquals(JsonValue.TRUE, partAttributes.getJsonObject(2).get("multiValue"));
		assertEquals("[\"1.0\",\"2.0\",\"5.0\"]", partAttributes.getJsonObject(3).getJsonArray("ranges").toString());
		assertEquals("[\"Rouge\",\"Vert\",\"Bleu\"]", itfs.getJsonObject(1).getJsonArray("attributes").getJsonObject(0).getJsonArray("rangesNls").toString());
	}

	@Test
	void attributesOfAClassInterfaceOrRelationClass() throws Exception {
		JsonObject inherited = json(get("/dictionary/interface/ACMEElectricalExt/attributes?inherited=true", READER)).asJsonObject();
		assertEquals("Données électriques", inherited.getString("NLSName"));
		assertEquals(List.of("RatedCurrent", "BaseCode"), names(inherited.getJsonArray("Attributes"), "Name"));
		assertEquals("[\"RatedCurrent\"]", json(get("/dictionary/interface/ACMEElectricalExt/attributes?noFormat=true", ADMIN))
				.asJsonObject().getJsonArray("Attributes").toString());
		assertEquals(List.of("V_Weight", "V_IsStandard", "V_Finish", "V_Name", "V_description", "V_CreationDate"),
				names(json(get("/dictionary/class/Part/getAttributes?inherited=true", ADMIN)).asJsonObject().getJsonArray("Attributes"), "Name"));
		JsonObject info = json(get("/dictionary/relationclass/PartAssembly/attributes?info=true&$select=name,type,defaultvalue", ADMIN)).asJsonObject();
		assertEquals("[{\"Name\":\"V_Position\",\"Type\":\"Integer\",\"DefaultValue\":\"0\"}]", info.getJsonArray("Attributes").toString());
		assertEquals(List.of("Supplier"), names(json(get("/dictionary/interface/ACMEPartExt/attributes?$filter=name%20eq%20Supplier&$select=name", ADMIN))
				.asJsonObject().getJsonArray("Attributes"), "Name"));

		HttpResponse<String> unknown = get("/dictionary/class/Unknown/attributes", ADMIN);
		assertEquals(501, unknown.statusCode());
		assertEquals("101", json(unknown).asJsonObject().getJsonObject("error").getString("code"));
		assertEquals(501, get("/dictionary/entity/Part/attributes", ADMIN).statusCode());
	}

	@Test
	void attributeInformation() throws Exception {
		HttpResponse<String> response = post("/dictionary/properties", READER, "[{\"type\":\"Document\",\"attributes\":[\"V_DocumentType\",\"V_description\",\"Unknown\",\"V_CreationDate\"]},"
				+ "{\"type\":\"ACMEPartExt\",\"attributes\":[\"Mass\"]}]");
		JsonArray types = json(response).asJsonArray();
		JsonArray document = types.stream().map(JsonValue::asJsonObject).filter(t -> t.getString("type").equals("Document")).findFirst().get().getJsonArray("info");
		assertEquals(List.of("V_DocumentType", "V_description", "V_CreationDate"), names(document, "Name"));
		JsonObject type = document.getJsonObject(0);
		assertEquals("Type de document", type.getString("NLS"));
		assertEquals("Spécification", type.getString("DefaultValue"));
		assertEquals("{\"Name\":\"Drawing\",\"NLS\":\"Plan\"}", type.getJsonArray("AuthorizedValues").get(1).toString());
		JsonObject description = document.getJsonObject(1);
		assertEquals("Yes", description.getString("MultiLine"));
		assertEquals(512, description.getInt("MaxLength"));
		assertEquals(2, document.getJsonObject(2).getInt("Protection"));
		assertEquals("ReadOnly", document.getJsonObject(2).getString("UIAccess"));

		JsonArray filtered = json(post("/dictionary/getAttributesInfo?$select=name&$filter=authorizedvaluenls%20eq%20Plan", READER,
				"[{\"type\":\"Document\",\"attributes\":[\"V_DocumentType\",\"V_Pages\"]}]")).asJsonArray();
		assertEquals("[{\"Name\":\"V_DocumentType\"}]", filtered.getJsonObject(0).getJsonArray("info").toString());
		assertEquals(204, post("/dictionary/properties", ADMIN, "").statusCode());
	}

	@Test
	void rangeTranslationFallsBackFromFrameworkToSpaceBundleToValue() throws Exception {
		JsonArray info = json(post("/dictionary/properties?$select=name,authorizedvaluenls,defaultvalue", READER,
				"[{\"type\":\"Part\",\"attributes\":[\"V_Finish\",\"PLM\"]},{\"type\":\"PLMMaturityExt\",\"attributes\":[\"V_Maturity\"]}]")).asJsonArray();
		Map<String, JsonObject> byType = info.stream().map(JsonValue::asJsonObject).collect(Collectors.toMap(t -> t.getString("type"), t -> t));
		JsonObject finish = byType.get("Part").getJsonArray("info").getJsonObject(0);
		assertEquals("Mat", finish.getString("DefaultValue"));
		JsonObject maturity = byType.get("PLMMaturityExt").getJsonArray("info").getJsonObject(0);
		assertEquals("[{\"NLS\":\"En cours\"},{\"NLS\":\"FROZEN\"},{\"NLS\":\"Validé\"}]", maturity.getJsonArray("AuthorizedValues").toString());

		JsonObject enumValues = json(post("/dictionary/class/properties?info=true&$select=name,authorizedvaluenls&$filter=name%20eq%20V_Finish", READER,
				"{\"classes\":[\"Part\"]}")).asJsonObject().getJsonArray("results").getJsonObject(0).getJsonArray("properties").getJsonObject(0);
		assertEquals(List.of("Mat", "Brillant", "Satiné"), names(enumValues.getJsonArray("AuthorizedValues"), "NLS"));
		enumValues = json(post("/dictionary/class/properties?info=true&$select=name,authorizedvaluenls&$filter=name%20eq%20V_Finish%20and%20authorizedvaluenls%20eq%20Mat,Brillant,Satin%C3%A9",
				READER, "{\"classes\":[\"Part\"]}")).asJsonObject().getJsonArray("results").getJsonObject(0).getJsonArray("properties").getJsonObject(0);
		assertEquals(List.of("Mat", "Brillant", "Satiné"), names(enumValues.getJsonArray("AuthorizedValues"), "NLS"));
	}

	@Test
	void typeInformation() throws Exception {
		JsonObject types = json(post("/dictionary/getTypeInfo?parentInfo=true", ADMIN, "[\"Part\"]")).asJsonObject();
		assertEquals(List.of("ElectricalPart", "Part"), types.keySet().stream().sorted().toList());
		assertEquals("{\"Newable\":\"Yes\",\"parent\":\"Part\",\"isOOTB\":\"false\",\"IconName\":\"I_ElectricalPart\"}",
				types.getJsonObject("ElectricalPart").toString());
		types = json(post("/dictionary/getTypeInfo?includeDeprecated=true&$select=isootb,newable&$filter=newable%20eq%20No", ADMIN, "[\"Part\"]")).asJsonObject();
		assertEquals("{\"LegacyPart\":{\"Newable\":\"No\",\"isOOTB\":\"true\"}}", types.toString());
		assertEquals(204, post("/dictionary/getTypeInfo", ADMIN, "").statusCode());
	}
}
