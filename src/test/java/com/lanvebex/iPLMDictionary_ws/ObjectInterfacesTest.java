/*
 * These tests drive the interface endpoints of the dictionary web service over HTTP through
 * WebApp. After each call they check the results against the in-memory sample database that
 * PlatformData holds. Each test snapshots that database before it runs and restores it afterwards.
 * Because of this, a test may change objects directly or through the service without affecting the
 * next test. The interfaces() helper is the usual read-back: after a write, it asks the service
 * which interfaces an object or connection now carries.
 */
package com.lanvebex.iPLMDictionary_ws;

import static com.lanvebex.iPLMDictionary_ws.WebApp.ADMIN;
import static com.lanvebex.iPLMDictionary_ws.WebApp.READER;
import static com.lanvebex.iPLMDictionary_ws.WebApp.get;
import static com.lanvebex.iPLMDictionary_ws.WebApp.json;
import static com.lanvebex.iPLMDictionary_ws.WebApp.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.platform.standin.DbObject;
import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of "Interfaces on objects and connections"; each test starts from the sample database. */
class ObjectInterfacesTest {
	/**
	 * Set by save() before each test and handed back to restore() after it.
	 */
	private Map<String, DbObject> _saved;

	@BeforeEach
	void save() {
		// Taken before every test, so both direct edits through object() and writes made by the
		// service can be undone.
		_saved = PlatformData.get().snapshot();
	}

	@AfterEach
	void restore() {
		// JUnit runs this even when an assertion in the test failed, so a failing test still
		// leaves the sample data as it found it.
		PlatformData.get().restore(_saved);
	}

	/**
	 * Returns the live DbObject from the platform data. Tests change its interfaces and attributes
	 * directly to set up a case, as on the lines that add PLMMaturityExt or ACMEPartExt.
	 */
	private static DbObject object(String id) {
		return PlatformData.get().object(id);
	}

	/**
	 * Posts {"<key>":["<id>"]} as ADMIN, keeps only the first entry of "results", and maps each
	 * interface to its "name". For example, ("relation", "connections", "R0002") posts
	 * {"connections":["R0002"]} to /dictionary/relation/interfaces and gives ["ACMELinkExt"].
	 */
	private static List<String> interfaces(String service, String key, String id) throws Exception {
		JsonObject result = json(post("/dictionary/" + service + "/interfaces", ADMIN, "{\"" + key + "\":[\"" + id + "\"]}"))
				.asJsonObject().getJsonArray("results").getJsonObject(0);
		return result.getJsonArray("interfaces").stream().map(i -> i.asJsonObject().getString("name")).collect(Collectors.toList());
	}

	@Test
	void interfacesOfObjectsAndConnections() throws Exception {
		// READER may read interfaces when isRoleChecked is not set.
		JsonObject nut = json(post("/dictionary/object/interfaces", READER, "{\"objects\":[\"B0002\"]}")).asJsonObject().getJsonArray("results").getJsonObject(0);
		// The whole object is compared as a string, so the key order phyIDs, name, interfaces and
		// the French nameNLS text are both part of the expected answer.
		assertEquals("{\"phyIDs\":\"B0002\",\"name\":\"Nut\",\"interfaces\":[{\"name\":\"ACMEPartExt\",\"nameNLS\":\"Données pièce ACME\"}]}", nut.toString());
		assertEquals(List.of("ACMELinkExt"), interfaces("relation", "connections", "R0002"));
		// B0001 starts with no interface, so after this edit PLMMaturityExt is its only one, and
		// customerOnly=true must filter it out to give an empty list.
		object("B0001").interfaces.add("PLMMaturityExt");
		assertEquals(List.of(), json(post("/dictionary/object/interfaces?customerOnly=true", ADMIN, "{\"objects\":[\"B0001\"]}")).asJsonObject()
				.getJsonArray("results").getJsonObject(0).getJsonArray("interfaces"));

		// With isRoleChecked=true the same READER request is refused with 401, and the body
		// carries the code inside an "error" object.
		HttpResponse<String> refused = post("/dictionary/relation/interfaces?isRoleChecked=true", READER, "{\"connections\":[\"R0002\"]}");
		assertEquals(401, refused.statusCode());
		assertEquals("1002", json(refused).asJsonObject().getJsonObject("error").getString("code"));
		assertEquals(200, post("/dictionary/object/interfaces?isRoleChecked=true", ADMIN, "{\"objects\":[\"B0001\"]}").statusCode());
		// An id that is not in the database fails the whole request with 500 rather than giving an
		// empty result.
		assertEquals(500, post("/dictionary/object/interfaces", ADMIN, "{\"objects\":[\"Unknown\"]}").statusCode());
	}

	@Test
	void addInterfacesWithValues() throws Exception {
		// Keys that start with a dot are stored without the dot, and "__dimensions" gives their
		// units. So ".Mass" 500 in g is stored as 0.5 and ".Thickness" 2 in mm as 0.002, as
		// asserted below. The JSON number 8.8 inside Tags is stored as the text "8.8".
		HttpResponse<String> response = post("/dictionary/object/addInterfaces", ADMIN, "{\"interfaces\":{"
				+ "\"ACMEPartExt\":{\"Supplier\":\"Bolts Inc\",\".Mass\":\"500\",\"Tags\":[\"m6\",\"zinc\",8.8],\".Thickness\":[\"2\"],\"__dimensions\":{\"Mass\":\"g\",\"Thickness\":\"mm\"}},"
				+ "\"ACMEColorExt\":{\"Color\":\"Red\"}},\"phyIDS\":[\"B0001\"]}");
		// The response body is the failure message, so a failing run shows the server's error.
		assertEquals(200, response.statusCode(), response.body());
		// The interfaces come back in the order they were posted.
		assertEquals(List.of("ACMEPartExt", "ACMEColorExt"), interfaces("object", "objects", "B0001"));
		Map<String, List<String>> values = object("B0001").attributes;
		assertEquals(List.of("Bolts Inc"), values.get("Supplier"));
		assertEquals(List.of("0.5"), values.get("Mass"));
		assertEquals(List.of("m6", "zinc", "8.8"), values.get("Tags"));
		assertEquals(List.of("0.002"), values.get("Thickness"));
		assertFalse(values.containsKey("Color"), "a value equal to the default is not written");

		// The relation endpoint writes to the connection R0001, which the tests reach through the
		// same object() lookup as business objects.
		assertEquals(200, post("/dictionary/relation/addInterfaces", ADMIN, "{\"interfaces\":{\"ACMELinkExt\":{\"Quantity\":\"4\"}},\"phyIDS\":[\"R0001\"]}").statusCode());
		assertEquals(List.of("4"), object("R0001").attributes.get("Quantity"));

		// each id has its own transaction: the first id keeps its change when the second fails
		assertEquals(500, post("/dictionary/object/addInterfaces", ADMIN, "{\"interfaces\":{\"ACMEDocExt\":{}},\"phyIDS\":[\"B0004\",\"B0001\"]}").statusCode());
		// B0004 is listed first in phyIDS, so its change was committed before the call for B0001
		// failed.
		assertEquals(List.of("ACMEDocExt"), interfaces("object", "objects", "B0004"));
	}

	@Test
	void removeInterfaces() throws Exception {
		assertEquals(200, post("/dictionary/object/removeInterfaces", ADMIN, "{\"interfaces\":[\"ACMEPartExt\"],\"phyIDS\":[\"B0002\"]}").statusCode());
		assertEquals(List.of(), interfaces("object", "objects", "B0002"));
		assertFalse(object("B0002").attributes.containsKey("Supplier"));
		assertEquals(200, post("/dictionary/relation/removeInterfaces", ADMIN, "{\"interfaces\":[\"ACMELinkExt\"],\"phyIDS\":[\"R0002\"]}").statusCode());
		assertEquals(List.of(), interfaces("relation", "connections", "R0002"));
		assertEquals(500, post("/dictionary/object/removeInterfaces", ADMIN, "{\"interfaces\":[\"Unknown\"],\"phyIDS\":[\"B0001\"]}").statusCode());
	}

	@Test
	void propagateInterfacesWithAStatusPerItem() throws Exception {
		// The answer is an array with one status object per posted item, in posted order. Each
		// object has PhysicalId, one key per requested interface holding that interface's outcome,
		// and an overall "Status".
		JsonArray statuses = json(post("/dictionary/businessobject/propagateInterfaces", ADMIN, "{\"BusinessObjects\":["
				+ "{\"PhysicalId\":\"B0004\",\"Interfaces\":[{\"Name\":\"ACMEDocExt\",\"Attributes\":[{\"Name\":\"Reviewer\",\"Value\":\"Ann\"}]},{\"Name\":\"Unknown\"},{\"Name\":\"ACMEPartExt\"}]},"
				+ "{\"PhysicalId\":\"B0002\",\"Interfaces\":[{\"Name\":\"acmepartext\"}]},"
				+ "{\"PhysicalId\":\"B0005\",\"Interfaces\":[{\"Name\":\"ACMEDocExt\"}]},"
				+ "{\"PhysicalId\":\"B0003\",\"Interfaces\":[{\"Name\":\"ACMEColorExt\",\"Attributes\":[{\"Name\":\"Color\",\"Value\":\"Blue\"}]}]},"
				+ "{\"PhysicalId\":\"Unknown\",\"Interfaces\":[]},"
				+ "{\"PhysicalId\":\"B0001\",\"Interfaces\":[{\"Name\":\"ACMEPartExt\",\"Attributes\":[{\"Name\":\"Mass\",\"Value\":2.5}]}]}]}")).asJsonArray();
		// Status stays "Processed" even though two of the three interfaces were not applied, so
		// item-level failures do not fail the item.
		assertEquals("{\"PhysicalId\":\"B0004\",\"ACMEDocExt\":\"Applied\",\"Unknown\":\"Not an existing interface\",\"ACMEPartExt\":\"Not a valid interface\",\"Status\":\"Processed\"}",
				statuses.get(0).toString());
		// The lower-case name matches ACMEPartExt, which B0002 already carries, and the status key
		// keeps the caller's spelling.
		assertEquals("Already Applied", statuses.getJsonObject(1).getString("acmepartext"));
		assertEquals("Not accessible", statuses.getJsonObject(2).getString("Status"));
		// B0003 refuses changetype, but its split setting lets the addinterface access decide
		assertEquals("Applied", statuses.getJsonObject(3).getString("ACMEColorExt"));
		// An unknown id gives a "Not found" status for that item instead of failing the whole
		// request.
		assertEquals("Not found", statuses.getJsonObject(4).getString("Status"));
		assertEquals(List.of("Ann"), object("B0004").attributes.get("Reviewer"));
		assertEquals(List.of("Blue"), object("B0003").attributes.get("Color"));
		// No unit is given here, so the number 2.5 is stored as "2.5", unlike the converted
		// ".Mass" in addInterfacesWithValues.
		assertEquals(List.of("2.5"), object("B0001").attributes.get("Mass"));

		// Connections use the "Connections" key and get the same per-item statuses.
		JsonArray connections = json(post("/dictionary/connection/propagateInterfaces", ADMIN, "{\"Connections\":["
				+ "{\"PhysicalId\":\"R0001\",\"Interfaces\":[{\"Name\":\"ACMELinkExt\",\"Attributes\":[{\"Name\":\"Quantity\",\"Value\":5}]}]},"
				+ "{\"PhysicalId\":\"R0002\",\"Interfaces\":[{\"Name\":\"ACMELinkExt\"}]}]}")).asJsonArray();
		assertEquals("Applied", connections.getJsonObject(0).getString("ACMELinkExt"));
		assertEquals("Not accessible", connections.getJsonObject(1).getString("Status"));
		assertEquals(List.of("5"), object("R0001").attributes.get("Quantity"));

		// 1001 items are rejected as a whole with 400 instead of getting per-item statuses.
		String many = "{\"BusinessObjects\":[" + String.join(",", Collections.nCopies(1001, "{\"PhysicalId\":\"B0001\",\"Interfaces\":[]}")) + "]}";
		assertEquals(400, post("/dictionary/businessobject/propagateInterfaces", ADMIN, many).statusCode());
	}

	@Test
	void aFailedPropagationChangesNothing() throws Exception {
		// The boolean in Tags makes the second item fail. The 500 and the untouched B0001 below
		// show that this call rolls back every item, unlike addInterfaces, where each id commits
		// on its own.
		HttpResponse<String> response = post("/dictionary/businessobject/propagateInterfaces", ADMIN, "{\"BusinessObjects\":["
				+ "{\"PhysicalId\":\"B0001\",\"Interfaces\":[{\"Name\":\"ACMEColorExt\"}]},"
				+ "{\"PhysicalId\":\"B0006\",\"Interfaces\":[{\"Name\":\"ACMEPartExt\",\"Attributes\":[{\"Name\":\"Tags\",\"Value\":[true]}]}]}]}");
		assertEquals(500, response.statusCode());
		assertTrue(object("B0001").interfaces.isEmpty());
		assertTrue(object("B0006").interfaces.isEmpty());
	}

	@Test
	void propagatePropertiesInBothModes() throws Exception {
		// Each entry names a type or relationship, its Nature and the extensions to apply.
		// "modifiedObjects" counts the objects changed for that entry, and ManagedObjects is their
		// sum, here 3 + 1 = 4.
		JsonObject counts = json(post("/dictionary/propagateProperties?admin=true", ADMIN,
				"[{\"Name\":\"Part\",\"Nature\":\"type\",\"Extensions\":[\"ACMEPartExt\"]},{\"Name\":\"PartAssembly\",\"Nature\":\"relationship\",\"Extensions\":[\"ACMELinkExt\"]}]"))
				.asJsonObject();
		assertEquals("[{\"typeName\":\"Part\",\"adminType\":\"type\",\"modifiedObjects\":3},{\"typeName\":\"PartAssembly\",\"adminType\":\"relationship\",\"modifiedObjects\":1}]",
				counts.getJsonArray("Results").toString());
		assertEquals(4, counts.getInt("ManagedObjects"));
		// The relationship entry gave the connection R0001 its extension.
		assertEquals(List.of("ACMELinkExt"), interfaces("relation", "connections", "R0001"));

		// mode 2 writes the commands into a file that MQL runs; B0005 may not be modified
		counts = json(post("/dictionary/propagateProperties?mode=2", ADMIN, "[{\"Name\":\"Document\",\"Nature\":\"type\",\"Extensions\":[\"ACMEDocExt\"]}]")).asJsonObject();
		// Only B0004 counts, because B0005 is skipped.
		assertEquals(1, counts.getInt("ManagedObjects"));
		assertEquals(List.of("ACMEDocExt"), interfaces("object", "objects", "B0004"));
		assertEquals(List.of(), interfaces("object", "objects", "B0005"));
		assertTrue(json(post("/dictionary/propagateProperties?mode=2", ADMIN, "[{\"Name\":\"Part\",\"Nature\":\"type\",\"Extensions\":[\"ACMEDocExt\"]}]"))
				.asJsonObject().containsKey("error"), "a script that fails is not reported as done");
		// A Nature of "policy" is answered with an "error" key and no counts.
		assertTrue(json(post("/dictionary/propagateProperties", ADMIN, "[{\"Name\":\"Part\",\"Nature\":\"policy\",\"Extensions\":[\"ACMEPartExt\"]}]"))
				.asJsonObject().containsKey("error"));
	}

	@Test
	void objectsThatCannotChangeType() throws Exception {
		// B0003 (Part, no changetype, lacks ACMEPartExt) and B0005 (Document, lacks ACMEDocExt)
		assertEquals("2", get("/dictionary/getNoChangeType", ADMIN).body());
		object("B0003").interfaces.add("ACMEPartExt");
		// Once B0003 carries ACMEPartExt it no longer counts, which leaves only B0005. The body is
		// the bare count as text.
		assertEquals("1", get("/dictionary/getNoChangeType", ADMIN).body());
	}

	@Test
	void extensionsReport() throws Exception {
		// READER may read this report.
		JsonObject report = json(get("/dictionary/typesExtensions", READER)).asJsonObject();
		// Collectors.toMap throws on a repeated key, so two report rows with the same Name would
		// fail the test here.
		Map<String, JsonObject> byName = report.getJsonArray("Result").stream().map(JsonValue::asJsonObject)
				.collect(Collectors.toMap(r -> r.getString("Name"), r -> r));
		JsonObject part = byName.get("Part");
		assertEquals("Pièce", part.getString("NLS"));
		assertEquals("[\"ACMEPartExt\"]", part.getJsonArray("Extensions").toString());
		assertTrue(part.getJsonArray("Attributes").contains(Json.createValue("Fournisseur")));
		assertEquals(3, part.getInt("Objects"));
		assertEquals(4, part.getInt("Total"));
		JsonObject assembly = byName.get("PartAssembly");
		assertEquals("Assemblage de pièces", assembly.getString("NLS"));
		assertEquals(1, assembly.getInt("Objects"));
		assertEquals(2, assembly.getInt("Total"));
		// The url points at the loopback server that WebApp started.
		assertTrue(report.getString("url").startsWith("http://127.0.0.1:"));
	}
}
