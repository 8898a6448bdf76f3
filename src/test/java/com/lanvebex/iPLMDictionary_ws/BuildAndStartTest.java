package com.lanvebex.iPLMDictionary_ws;

import static com.lanvebex.iPLMDictionary_ws.WebApp.ADMIN;
import static com.lanvebex.iPLMDictionary_ws.WebApp.READER;
import static com.lanvebex.iPLMDictionary_ws.WebApp.get;
import static com.lanvebex.iPLMDictionary_ws.WebApp.json;
import static com.lanvebex.iPLMDictionary_ws.WebApp.post;
import static com.lanvebex.iPLMDictionary_ws.WebApp.request;
import static com.lanvebex.iPLMDictionary_ws.WebApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The jobs of "Build, merge and start": class properties, dimensions and unit conversion. */
class BuildAndStartTest {

	@Test
	void classPropertiesInTheAcceptedLanguage() throws Exception {
		HttpResponse<String> response = send(request("/dictionary/class/properties?info=true&$select=name,nlsname,authorizedvaluename,authorizedvaluenls", READER)
				.header("Content-Type", "application/json").header("Accept-Language", "en-US,fr;q=0.5")
				.POST(HttpRequest.BodyPublishers.ofString("{\"classes\":[\"Document\",\"ACMEColorExt\",\"PartAssembly\",\"Unknown\"]}")));
		assertEquals(200, response.statusCode());
		assertEquals("en", response.headers().firstValue("Content-Language").orElse(null));
		JsonArray results = json(response).asJsonObject().getJsonArray("results");
		assertEquals(List.of("Class", "Interface", "RelationClass"), results.stream().map(r -> r.asJsonObject().getString("type")).toList());
		JsonObject color = results.getJsonObject(1).getJsonArray("properties").getJsonObject(0);
		assertEquals("Color", color.getString("name"));
		assertEquals("{\"Name\":\"Blue\",\"NLS\":\"Blue\"}", color.getJsonArray("AuthorizedValues").stream()
				.filter(v -> v.asJsonObject().getString("Name").equals("Blue")).findFirst().get().toString());

		response = get("/dictionary/class/Document/properties?$select=name,nlsname&$filter=name%20eq%20V_DocumentType,V_Name", READER);
		assertEquals("fr", response.headers().firstValue("Content-Language").orElse(null));
		assertEquals("[{\"name\":\"V_DocumentType\",\"nlsName\":\"Type de document\"},{\"name\":\"V_Name\",\"nlsName\":\"Nom\"}]",
				json(response).asJsonObject().getJsonArray("results").getJsonObject(0).getJsonArray("properties").toString());

		assertEquals(501, post("/dictionary/class/properties", ADMIN, "{\"classes\":[\"Unknown\"]}").statusCode());
		assertEquals(204, post("/dictionary/class/properties", ADMIN, "").statusCode());
		response = post("/dictionary/class/properties", null, "{\"classes\":[\"Part\"]}");
		assertEquals(401, response.statusCode());
		assertTrue(json(response).asJsonObject().containsKey("error"));
	}

	@Test
	void dimensionsWithTheirUnits() throws Exception {
		JsonArray results = json(get("/dictionary/dimensions?$select=dimensionname,mksunit,unitname,unitlabel&$filter=dimensionname%20eq%20Mass", ADMIN))
				.asJsonObject().getJsonArray("results");
		assertEquals(1, results.size());
		assertEquals("kilogram", results.getJsonObject(0).getString("MKSUnit"));
		assertEquals("{\"Name\":\"gram\",\"label\":\"g\"}", results.getJsonObject(0).getJsonArray("Units").get(1).toString());
		assertFalse(results.getJsonObject(0).containsKey("NLS"));
	}

	@Test
	void unitConversion() throws Exception {
		assertEquals(204, post("/dictionary/dimensions/convertValues", ADMIN, "").statusCode());
		HttpResponse<String> response = post("/dictionary/dimensions/convertValues", ADMIN, "{\"Data\":[{\"UnitFrom\":\"inch\",\"UnitTo\":\"mm\",\"Dimension\":\"Length\",\"Values\":\"1;2\"},"
				+ "{\"UnitFrom\":\"g\",\"UnitTo\":\"kilogram\",\"Dimension\":\"Mass\",\"Value\":\"1500,5\"},"
				+ "{\"UnitFrom\":\"inch\",\"UnitTo\":\"mm\",\"Dimension\":\"Length\",\"Values\":\"1,5;2.5\"}]}");
		assertEquals(206, response.statusCode());
		JsonArray items = json(response).asJsonObject().getJsonArray("Response");
		assertEquals("25.400000;50.800000", items.getJsonObject(0).getString("ConvertedValues"));
		assertEquals("1,500500", items.getJsonObject(1).getString("ConvertedValues"));
		assertTrue(items.getJsonObject(2).containsKey("ERROR"));
		response = post("/dictionary/dimensions/convertValues", ADMIN, "{\"Data\":[{\"UnitFrom\":\"mm\",\"UnitTo\":\"millimeter\",\"Dimension\":\"Length\",\"Values\":\"2\"}]}");
		assertEquals(200, response.statusCode(), response.body());
		assertEquals("2.000000", json(response).asJsonObject().getJsonArray("Response").getJsonObject(0).getString("ConvertedValues"));
		assertEquals("3.000000", json(post("/dictionary/dimensions/convertValue", ADMIN, "{\"UnitFrom\":\"mm\",\"UnitTo\":\"mm\",\"Dimension\":\"Length\",\"Value\":\"3\"}"))
				.asJsonObject().getString("ConvertValue"));

		response = post("/dictionary/dimensions/convertDim", ADMIN, "{\"UnitFrom\":\"A\",\"UnitTo\":\"mA\",\"Dimension\":\"ElectricCurrent\",\"Values\":\"2\"}");
		assertEquals(200, response.statusCode());
		assertEquals("2000.000000", json(response).asJsonObject().getJsonArray("Response").getJsonObject(0).getString("ConvertedValues"));

		response = post("/dictionary/dimensions/convertValue?debugMode=2", ADMIN, "{\"UnitFrom\":\"m\",\"UnitTo\":\"cm\",\"Dimension\":\"Length\",\"Value\":\"0.5\"}");
		JsonObject answer = json(response).asJsonObject();
		assertEquals("50.000000", answer.getString("ConvertValue"));
		assertEquals("2", answer.getJsonObject("Performances").getString("occurence"));
		assertEquals(500, post("/dictionary/dimensions/convertValue", ADMIN, "{\"UnitFrom\":\"m\",\"UnitTo\":\"cm\",\"Dimension\":\"Nope\",\"Value\":\"1\"}").statusCode());
	}

	@Test
	void selectAndFilterParsing() {
		assertNull(IPLMDicoUtils.getSelectList(null));
		assertEquals(List.of("name", "nlsname"), IPLMDicoUtils.getSelectList(" Name, NLSName"));
		assertTrue(IPLMDicoUtils.isSelected("name", null));
		assertFalse(IPLMDicoUtils.isSelected("lang", List.of("name")));

		Map<String, List<String>> filters = IPLMDicoUtils.getFilterMap("Name eq A,B and type eq Attribute");
		assertEquals(Map.of("name", Arrays.asList("A", "B"), "type", List.of("Attribute")), filters);
		assertFalse(IPLMDicoUtils.isFiltered("name", "B", IPLMDicoUtils.getFilterMap("Name eq A,B")));
		assertTrue(IPLMDicoUtils.isFiltered("name", "C", IPLMDicoUtils.getFilterMap("Name eq A,B")));
		assertFalse(IPLMDicoUtils.isFiltered("other", "C", IPLMDicoUtils.getFilterMap("Name eq A,B")));
		assertTrue(IPLMDicoUtils.getFilterMap("name A").isEmpty());
	}

	@Test
	void acceptLanguageResolution() throws Exception {
		String path = "/dictionary/class/Part/properties?$select=name";
		assertEquals("fr", send(request(path, ADMIN).header("Accept-Language", "fr-CA;q=0.9,en;q=0.5")).headers().firstValue("Content-Language").get());
		assertEquals("zh", send(request(path, ADMIN).header("Accept-Language", "xx, zh-CN")).headers().firstValue("Content-Language").get());
		assertEquals("fr", get(path, READER).headers().firstValue("Content-Language").get());
		assertEquals("en", send(request(path, ADMIN).header("Accept-Language", "x")).headers().firstValue("Content-Language").get());
	}
}
