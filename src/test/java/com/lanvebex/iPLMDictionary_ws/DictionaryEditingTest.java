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
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of "Dictionary download and editing, customization resources, start-up warm-up". */
class DictionaryEditingTest {
	private JsonObject _saved;

	@BeforeEach
	void save() {
		_saved = PlatformData.get().dictionary();
	}

	@AfterEach
	void restore() {
		PlatformData.get().setDictionary(_saved);
	}

	private static JsonObject dictionary(String path, String user) throws Exception {
		HttpResponse<String> response = get("/dictionary/" + path, user);
		assertEquals(200, response.statusCode(), response.body());
		return json(response).asJsonObject();
	}

	@Test
	void dictionaryDownloadVariants() throws Exception {
		JsonObject merge = dictionary("Dictionary", READER);
		assertEquals(List.of("Packages", "Types", "Interfaces", "Relationships", "UniqueKeys"), new ArrayList<>(merge.getJsonObject("Dictionary").keySet()));
		assertEquals("Pièce", merge.getJsonObject("DictionaryNLS").getJsonObject("Types").getString("Part"));
		assertEquals(List.of("PLMCore"), new ArrayList<>(dictionary("DictionaryOOTB", ADMIN).getJsonObject("Dictionary").getJsonObject("Packages").keySet()));
		assertFalse(dictionary("DictionaryCUSTO", ADMIN).getJsonObject("Dictionary").getJsonObject("Types").containsKey("Part"));

		JsonObject nls = dictionary("DictionaryCUSTONLS?lang=en;fr&package=ACMECusto", ADMIN);
		assertEquals(List.of("DictionaryNLS_en", "DictionaryNLS_fr"), new ArrayList<>(nls.keySet()));
		assertEquals("Couleur", nls.getJsonObject("DictionaryNLS_fr").getJsonObject("Interfaces").getString("ACMEColorExt"));
		assertEquals("Rouge", nls.getJsonObject("DictionaryNLS_fr").getJsonObject("Ranges").getString("ACMEColorExt.Color.Red"));
		JsonObject fromDictionary = dictionary("DictionaryMERGENLS?nlsResolution=false&lang=fr", ADMIN).getJsonObject("DictionaryNLS");
		assertEquals("Données de pièce", fromDictionary.getJsonObject("Interfaces").getString("ACMEPartExt"));
		assertEquals("Vendeur", fromDictionary.getJsonObject("Attributes").getString("ACMEPartExt.Supplier"));

		assertEquals(List.of("ACMECusto"), new ArrayList<>(dictionary("Dictionary?package=ACMECusto", ADMIN).getJsonObject("Dictionary")
				.getJsonObject("Packages").keySet()));
		assertTrue(dictionary("Dictionary?keyToRead=Relationships", ADMIN).containsKey("PartAssembly"));
		assertTrue(dictionary("Dictionary?keyToRead=Unknown", ADMIN).containsKey("Dictionary"));
		assertEquals(401, get("/dictionary/Dictionary", null).statusCode());
	}

	@Test
	void dictionaryETagAndNotModified() throws Exception {
		HttpResponse<String> first = get("/dictionary/Dictionary?maxAge=60", ADMIN);
		String tag = first.headers().firstValue("ETag").get();
		assertTrue(first.headers().firstValue("Cache-Control").get().contains("max-age=60"));
		HttpResponse<String> again = send(request("/dictionary/DictionaryNLS", ADMIN).header("If-None-Match", tag));
		assertEquals(304, again.statusCode());
		post("/dictionary/AttributeCreate", ADMIN, "{\"Owner\":\"ACMEColorExt\",\"Name\":\"Gloss\",\"Type\":\"Integer\"}");
		HttpResponse<String> changed = send(request("/dictionary/Dictionary", ADMIN).header("If-None-Match", tag));
		assertEquals(200, changed.statusCode());
		assertNotEquals(tag, changed.headers().firstValue("ETag").get());
	}

	@Test
	void attributeCreateModifyDelete() throws Exception {
		JsonObject created = json(post("/dictionary/AttributeCreate?package=ACMECusto", ADMIN,
				"{\"Owner\":\"ACMEColorExt\",\"Name\":\"Gloss\",\"Type\":\"Integer\",\"Default\":\"0\"}")).asJsonObject();
		assertEquals("{\"Type\":\"Integer\",\"Default\":\"0\"}",
				created.getJsonObject("Dictionary").getJsonObject("Interfaces").getJsonObject("ACMEColorExt").getJsonObject("Attributes").get("Gloss").toString());
		post("/dictionary/AttributeModify", ADMIN, "{\"Owner\":\"ACMEColorExt\",\"Name\":\"Gloss\",\"MaxLength\":3}");
		assertEquals(3, dictionary("Dictionary?keyToRead=Interfaces", ADMIN).getJsonObject("ACMEColorExt").getJsonObject("Attributes")
				.getJsonObject("Gloss").getInt("MaxLength"));
		post("/dictionary/AttributeDelete", ADMIN, "{\"Owner\":\"ACMEColorExt\",\"Name\":\"Gloss\"}");
		assertFalse(dictionary("Dictionary?keyToRead=Interfaces", ADMIN).getJsonObject("ACMEColorExt").getJsonObject("Attributes").containsKey("Gloss"));

		assertEquals(404, post("/dictionary/AttributeModify", ADMIN, "{\"Owner\":\"Unknown\",\"Name\":\"Gloss\"}").statusCode());
		assertEquals(404, post("/dictionary/AttributeDelete", ADMIN, "{\"Owner\":\"ACMEColorExt\",\"Name\":\"Unknown\"}").statusCode());
		HttpResponse<String> ootb = post("/dictionary/AttributeCreate", ADMIN, "{\"Owner\":\"Part\",\"Name\":\"Gloss\",\"Type\":\"Integer\"}");
		assertEquals(403, ootb.statusCode());
		assertEquals(403, json(ootb).asJsonObject().getJsonObject("error").getInt("status"));
	}

	@Test
	void aggregatorCreateModifyDelete() throws Exception {
		assertEquals(200, post("/dictionary/AggregatorCreate?nature=Type", ADMIN, "{\"Name\":\"ACMEGear\",\"Package\":\"ACMECusto\",\"Parent\":\"Part\"}").statusCode());
		assertEquals(200, post("/dictionary/AggregatorModify?nature=Type", ADMIN, "{\"Name\":\"ACMEGear\",\"Abstract\":true}").statusCode());
		assertTrue(dictionary("Dictionary?keyToRead=Types", ADMIN).getJsonObject("ACMEGear").getBoolean("Abstract"));
		assertEquals("{\"Dictionary\":{\"Types\":{\"ACMEGear\":null}}}", post("/dictionary/AggregatorDelete?nature=Type", ADMIN, "{\"Name\":\"ACMEGear\"}").body());
		assertFalse(dictionary("Dictionary?keyToRead=Types", ADMIN).containsKey("ACMEGear"));
		assertEquals(404, post("/dictionary/AggregatorDelete?nature=Interface", ADMIN, "{\"Name\":\"Unknown\"}").statusCode());
		assertEquals(403, post("/dictionary/AggregatorModify?nature=Type", ADMIN, "{\"Name\":\"Part\",\"Abstract\":true}").statusCode());
	}

	@Test
	void aUniqueKeyIsActivatedOnlyWhenObjectsDoNotShareItsValues() throws Exception {
		HttpResponse<String> shared = post("/dictionary/AggregatorCreate?nature=UniqueKey", ADMIN,
				"{\"Name\":\"PartStandardKey\",\"Package\":\"ACMECusto\",\"Type\":\"Part\",\"Attributes\":[\"V_IsStandard\"]}");
		assertEquals(403, shared.statusCode());
		assertFalse(dictionary("Dictionary?keyToRead=UniqueKeys", ADMIN).containsKey("PartStandardKey"));
		assertEquals(200, post("/dictionary/AggregatorCreate?nature=UniqueKey", ADMIN,
				"{\"Name\":\"DocumentNameKey\",\"Package\":\"ACMECusto\",\"Type\":\"Document\",\"Attributes\":[\"V_Name\"]}").statusCode());
		assertTrue(dictionary("Dictionary?keyToRead=UniqueKeys", ADMIN).containsKey("DocumentNameKey"));
	}

	@Test
	void customizationResources() throws Exception {
		assertEquals(401, get("/custoResources/CustoResources?batch=true", null).statusCode());
		assertEquals(401, get("/custoResources/CustoResources", ADMIN).statusCode());
		post("/dictionary/AttributeCreate", ADMIN, "{\"Owner\":\"ACMEColorExt\",\"Name\":\"Gloss\",\"Type\":\"Integer\"}");
		assertEquals(404, get("/custoResources/CustoResources?batch=false", ADMIN).statusCode());

		HttpResponse<byte[]> zip = WebApp.sendForBytes(request("/custoResources/CustoResources?batch=true", ADMIN));
		assertEquals(200, zip.statusCode());
		String file = zip.headers().firstValue("Content-Disposition").get().replaceFirst(".*filename=", "");
		String version = file.replaceAll("^CustoResources_ACME_|\\.zip$", "");
		assertEquals("\"" + version + "\"", zip.headers().firstValue("ETag").get());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.add(e.getName());
		}
		assertEquals(List.of("Packages.json", "Types.json", "Interfaces.json", "Relationships.json", "UniqueKeys.json"), entries);

		assertEquals(304, get("/custoResources/CustoResources?batch=false&currentCusto=" + file, ADMIN).statusCode());
		assertEquals(304, get("/custoResources/CustoResources?batch=false&currentCusto=CustoResources_OTHER_" + version + ".zip", ADMIN).statusCode());
		assertEquals(200, get("/custoResources/CustoResources?batch=false&currentCusto=CustoResources_ACME_1.zip", ADMIN).statusCode());
		assertEquals(304, send(request("/custoResources/CustoResources?batch=force", ADMIN).header("If-None-Match", "\"" + version + "\"")).statusCode());
	}

	@Test
	void startUpWarmUpCompilesTheOOTBDictionary() throws Exception {
		WebApp.base();
		Path compiled = PlatformData.get().dictionaryFolder().resolve("OOTB.json");
		for (int i = 0; i < 100 && !Files.exists(compiled); i++)
			Thread.sleep(100);
		JsonObject ootb = Json.createReader(Files.newBufferedReader(compiled)).readObject();
		assertEquals(_saved.getJsonObject("Types").getJsonObject("Part"), ootb.getJsonObject("Types").getJsonObject("Part"));
		assertFalse(ootb.getJsonObject("Packages").containsKey("ACMECusto"));
	}
}
