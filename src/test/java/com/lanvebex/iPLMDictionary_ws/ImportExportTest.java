package com.lanvebex.iPLMDictionary_ws;

import static com.lanvebex.iPLMDictionary_ws.WebApp.ADMIN;
import static com.lanvebex.iPLMDictionary_ws.WebApp.get;
import static com.lanvebex.iPLMDictionary_ws.WebApp.json;
import static com.lanvebex.iPLMDictionary_ws.WebApp.post;
import static com.lanvebex.iPLMDictionary_ws.WebApp.request;
import static com.lanvebex.iPLMDictionary_ws.WebApp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.platform.standin.DbObject;
import com.lanvebex.platform.standin.PlatformData;
import com.matrixone.search.index.ConfigModeler;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of "Import, export, index and DMS status"; each test starts from the sample data, no job status and an idle index. */
class ImportExportTest {
	/**
	 * Cleared before each test, so a test sees "{}" and 204 for jobs that have not run in it, and
	 * the class comment holds.
	 */
	private static final String[] STORED = { "iPLMDictionaryJobs|ImportSchema", "iPLMDictionaryJobs|UpdateIndexModel", "index.status",
			"dictionary.REFERENCE" };
	private JsonObject _dictionary;
	private Map<String, DbObject> _objects;

	/**
	 * Snapshots the dictionary and the objects, so restore can undo imports and propagations.
	 */
	@BeforeEach
	void save() {
		_dictionary = PlatformData.get().dictionary();
		_objects = PlatformData.get().snapshot();
		for (String key : STORED)
			PlatformData.get().store(key, null);
	}

	@AfterEach
	void restore() throws Exception {
		// An index update started by a test can still be "OnGoing"; waiting up to 50 × 100 ms = 5
		// s lets the next test start with an idle index.
		for (int i = 0; i < 50 && "OnGoing".equals(ConfigModeler.getIndexModelStatus(null).getString("status")); i++)
			Thread.sleep(100);
		PlatformData.get().setDictionary(_dictionary);
		PlatformData.get().restore(_objects);
	}

	/**
	 * Entries are returned by name in zip order; LinkedHashMap keeps that order, which
	 * exportDictionaryFiles compares.
	 */
	private static Map<String, String> export(String query) throws Exception {
		HttpResponse<byte[]> response = WebApp.sendForBytes(request("/dictionary/ExportData" + query, ADMIN));
		assertEquals(200, response.statusCode());
		Map<String, String> files = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(response.body()))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return files;
	}

	private static byte[] zip(Map<String, String> files) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream must be closed before toByteArray, because closing writes the zip's central
		// directory; without it the bytes are not a readable zip.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				out.putNextEntry(new ZipEntry(file.getKey()));
				out.write(file.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	private static HttpResponse<String> importZip(String query, byte[] zip) throws Exception {
		// The nanoTime suffix makes each boundary differ and makes it unlikely to occur inside the
		// zip bytes.
		String boundary = "----dictionary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\exports\\dictionary.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip);
		// Per multipart rules, the CRLF before the closing delimiter belongs to the delimiter, not
		// to the zip data.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(request("/dictionary/ImportData" + query, ADMIN).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** The export with ACMEPartExt given a new attribute. */
	private static Map<String, String> changedExport() throws Exception {
		Map<String, String> files = export("");
		JsonObject interfaces = Json.createReader(new StringReader(files.get("Interfaces.json"))).readObject();
		JsonObject part = interfaces.getJsonObject("ACMEPartExt");
		// The builders copy the parsed objects, which stay immutable; only Interfaces.json
		// changes, and the other entries keep their place.
		files.put("Interfaces.json", Json.createObjectBuilder(interfaces).add("ACMEPartExt", Json.createObjectBuilder(part)
				.add("Attributes", Json.createObjectBuilder(part.getJsonObject("Attributes")).add("Grade", Json.createObjectBuilder().add("Type", "String")))).build().toString());
		return files;
	}

	private static JsonObject dmsStatus() throws Exception {
		return json(get("/dictionary/isDMSAccessible", ADMIN)).asJsonObject();
	}

	@Test
	void exportDictionaryFiles() throws Exception {
		Map<String, String> files = export("?package=ACMECusto");
		// The export of a package always holds these five files in this order.
		assertEquals(List.of("Packages.json", "Types.json", "Interfaces.json", "Relationships.json", "UniqueKeys.json"), List.copyOf(files.keySet()));
		assertEquals(List.of("ElectricalPart"), List.copyOf(Json.createReader(new StringReader(files.get("Types.json"))).readObject().keySet()));
		assertEquals(Json.createReader(new StringReader(files.get("Types.json"))).readObject(),
				json(get("/dictionary/DictionaryREFERENCE?keyToRead=Types", ADMIN)).asJsonObject());

		// With a body and a filename, the export returns that one file's JSON, limited to the
		// listed interfaces, instead of a zip.
		JsonObject single = json(post("/dictionary/ExportData?filename=Interfaces", ADMIN, "{\"Dictionary\":{\"Interfaces\":[\"ACMEColorExt\"]}}")).asJsonObject();
		assertEquals(List.of("ACMEColorExt"), List.copyOf(single.keySet()));
		assertEquals(404, get("/dictionary/ExportData?package=Unknown", ADMIN).statusCode());
	}

	@Test
	void importWithinTheLimitAppliesPropagatesAndIndexes() throws Exception {
		// Importing the unchanged export is a no-op: zero operations and empty maps.
		assertEquals("{\"upgradeOpCount\":0,\"upgradeMaxCount\":0,\"impacts\":{},\"targets\":{},\"estimation\":{}}", importZip("", zip(export(""))).body());

		// The changed import must add exactly one file to DMSExports.
		long kept = Files.list(PlatformData.get().dictionaryFolder().resolve("DMSExports")).count();
		JsonObject report = json(importZip("?maxUpgradeCount=10", zip(changedExport()))).asJsonObject();
		// 5 operations = 1 on Interface.ACMEPartExt + 4 on Type.Part, as the targets show; the
		// estimation counts only Type.Part.
		assertEquals(5, report.getInt("upgradeOpCount"));
		assertEquals(Json.createObjectBuilder().add("Interface.ACMEPartExt", 1).add("Type.Part", 4).build(), report.getJsonObject("targets"));
		assertEquals("{\"Type.Part\":4}", report.getJsonObject("estimation").toString());
		assertTrue(report.getJsonObject("impacts").getJsonObject("Attribute").getJsonObject("Part").containsKey("ACMEPartExt"));
		assertEquals(kept + 1, Files.list(PlatformData.get().dictionaryFolder().resolve("DMSExports")).count());

		assertTrue(json(get("/dictionary/Dictionary?keyToRead=Interfaces", ADMIN)).asJsonObject().getJsonObject("ACMEPartExt")
				.getJsonObject("Attributes").containsKey("Grade"));
		// These objects get the interface by propagation, not by the import itself.
		for (String id : new String[] { "B0001", "B0003", "B0006" })
			assertTrue(PlatformData.get().object(id).interfaces.contains("ACMEPartExt"), id);
		JsonObject status = dmsStatus();
		assertEquals("Ended", status.getJsonObject("ImportSchema").getString("status"));
		assertEquals("Import", status.getJsonObject("UpdateIndexModel").getString("message"));
		// The index update is still running when the import returns; restore waits for it.
		assertEquals("OnGoing", status.getJsonObject("CloudviewStatus").getString("status"));
	}

	@Test
	void importOverTheLimitChangesNothing() throws Exception {
		// Without maxUpgradeCount the 5 operations are refused, even though the environment
		// reports a maxUpgradeOpCount of 100. The report still counts them.
		JsonObject report = json(importZip("", zip(changedExport()))).asJsonObject();
		assertEquals(5, report.getInt("upgradeOpCount"));
		assertFalse(json(get("/dictionary/Dictionary?keyToRead=Interfaces", ADMIN)).asJsonObject().getJsonObject("ACMEPartExt")
				.getJsonObject("Attributes").containsKey("Grade"));
		assertFalse(PlatformData.get().object("B0001").interfaces.contains("ACMEPartExt"));
		JsonObject status = dmsStatus();
		assertEquals("Failed", status.getJsonObject("ImportSchema").getString("status"));
		assertEquals("{}", status.getJsonObject("UpdateIndexModel").toString());
	}

	@Test
	void importOptionsSkipTheirStep() throws Exception {
		// Each option skips one step. noPropagation leaves B0001 unchanged, and noIndexUpdate
		// leaves no UpdateIndexModel job. The dictionary change and the ImportSchema job still
		// complete.
		importZip("?maxUpgradeCount=10&importOption=noPropagation&importOption=noIndexUpdate&importOption=noCacheReload", zip(changedExport()));
		assertTrue(json(get("/dictionary/Dictionary?keyToRead=Interfaces", ADMIN)).asJsonObject().getJsonObject("ACMEPartExt")
				.getJsonObject("Attributes").containsKey("Grade"));
		assertFalse(PlatformData.get().object("B0001").interfaces.contains("ACMEPartExt"));
		assertEquals("{}", dmsStatus().getJsonObject("UpdateIndexModel").toString());
		assertEquals("Ended", dmsStatus().getJsonObject("ImportSchema").getString("status"));
	}

	@Test
	void importRefusesWhatIsNotAZipOfJsonFiles() throws Exception {
		// A zip whose entries are not .json files, or an empty zip, gives 400. A raw zip body that
		// is not multipart gives 406.
		assertEquals(400, importZip("", zip(Map.of("readme.txt", "not json"))).statusCode());
		assertEquals(400, importZip("", zip(Map.of())).statusCode());
		assertEquals(406, send(request("/dictionary/ImportData", ADMIN).header("Content-Type", "application/zip")
				.POST(HttpRequest.BodyPublishers.ofByteArray(zip(export(""))))).statusCode());
		// A Types.json that puts Part into PLMCore is refused with 403.
		assertEquals(403, importZip("", zip(Map.of("Types.json", "{\"Part\":{\"Package\":\"PLMCore\"}}"))).statusCode());
	}

	@Test
	void updateIndexAndItsStatus() throws Exception {
		// No index job has run yet, because save cleared index.status.
		assertEquals(204, get("/dictionary/GetUpdateIndexModelStatusForDMS", ADMIN).statusCode());
		JsonObject streamed = json(post("/dictionary/UpdateIndex?package=ACMECusto", ADMIN, "")).asJsonObject();
		// The response says "none" while the job record below says "OnGoing".
		assertEquals("none", streamed.getString("status"));
		JsonObject locked = json(get("/dictionary/GetUpdateIndexModelStatusForDMS", ADMIN)).asJsonObject();
		assertEquals("OnGoing", locked.getString("status"));
		assertEquals("unknown", locked.getString("User"));
		assertEquals(List.of("ACMECusto"), PlatformData.strings(locked.getJsonArray("packages")));
		for (int i = 0; i < 50 && "OnGoing".equals(ConfigModeler.getIndexModelStatus(null).getString("status")); i++)
			Thread.sleep(100);
		JsonObject job = json(get("/dictionary/GetUpdateIndexModelStatusForDMS", ADMIN)).asJsonObject();
		assertEquals("Ended", job.getString("status"));
		// "Manual" tells this job apart from the "Import" job that an import starts.
		assertEquals("Manual", job.getString("message"));
		assertEquals(404, post("/dictionary/UpdateIndex?package=Unknown", ADMIN, "").statusCode());
	}

	@Test
	void dmsEnvironment() throws Exception {
		// Boolean switches come back as "Yes"/"No", and the operation limit as a number.
		assertEquals("{\"AOLI\":\"No\",\"authoring\":\"Yes\",\"hasDefault\":\"Yes\",\"staging\":\"No\",\"enableAddAttrOnOrangeLocker\":\"No\",\"maxUpgradeOpCount\":100}",
				dmsStatus().getJsonObject("result").toString());
		assertEquals("none", dmsStatus().getJsonObject("CloudviewStatus").getString("status"));
	}

	@Test
	void canAnAdminObjectBeModified() throws Exception {
		String path = "/dictionary/canBeModified";
		// Part may be modified but not deleted. ACMEColorExt may be deleted, while ACMEPartExt and
		// PartAssembly may not.
		assertEquals("{\"result\":{\"canBeModified\":\"false\"}}", post(path, ADMIN, "{\"adminType\":\"Type\",\"adminName\":\"Part\",\"operation\":\"delete\"}").body());
		assertEquals("{\"result\":{\"canBeModified\":\"true\"}}", post(path, ADMIN, "{\"adminType\":\"Type\",\"adminName\":\"Part\",\"operation\":\"modify\"}").body());
		assertEquals("{\"result\":{\"canBeModified\":\"false\"}}", post(path, ADMIN, "{\"adminType\":\"Interface\",\"adminName\":\"ACMEPartExt\",\"operation\":\"delete\"}").body());
		assertEquals("{\"result\":{\"canBeModified\":\"true\"}}", post(path, ADMIN, "{\"adminType\":\"Interface\",\"adminName\":\"ACMEColorExt\",\"operation\":\"delete\"}").body());
		assertEquals("{\"result\":{\"canBeModified\":\"false\"}}", post(path, ADMIN, "{\"adminType\":\"Relationship\",\"adminName\":\"PartAssembly\",\"operation\":\"delete\"}").body());
		HttpResponse<String> unknown = post(path, ADMIN, "{\"adminType\":\"Interface\",\"adminName\":\"Unknown\",\"operation\":\"delete\"}");
		// An unknown admin name gives 500 with an error object, not "false".
		assertEquals(500, unknown.statusCode());
		assertTrue(json(unknown).asJsonObject().containsKey("error"));
	}
}
