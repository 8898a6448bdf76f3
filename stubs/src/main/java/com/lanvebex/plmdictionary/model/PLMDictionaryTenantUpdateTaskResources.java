// Stand-in for the platform: the customization resources of a tenant, zipped in the dictionary folder.
package com.lanvebex.plmdictionary.model;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.lanvebex.platform.standin.PlatformData;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The customer dictionary files of a tenant, zipped as &lt;prefix&gt;_&lt;tenant&gt;_&lt;version&gt;.zip in the
 * dictionary folder's CustoResources, where the version is the dictionary's timestamp.
 */
public class PLMDictionaryTenantUpdateTaskResources {

	/** The zip of the current version, which may not exist yet; null when there is no customer package. */
	public static Path getResourceFileZip(Context context, boolean lookupOnly) throws MatrixException, IOException {
		PlatformData data = PlatformData.get();
		if (data.section("Packages").keySet().stream().allMatch(data::isOOTBPackage))
			return null;
		Path folder = data.dictionaryFolder().resolve("CustoResources");
		if (!lookupOnly)
			Files.createDirectories(folder);
		return folder.resolve(data.settings().getString("custoResourcesPrefix") + "_" + context.getTenant() + "_" + data.dictionaryStamp() + ".zip");
	}

	/** Writes the customer dictionary files into the zip. */
	public static Path zipDMSResources(Context context, Path path) throws MatrixException, IOException {
		Map<String, JsonObject> files = new LinkedHashMap<>();
		new IPLMDictionaryJson(context).exportData(null, Json.createObjectBuilder().build(), files, true);
		Files.createDirectories(path.getParent());
		try (OutputStream out = Files.newOutputStream(path); ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, JsonObject> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey() + ".json"));
				zip.write(file.getValue().toString().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return path;
	}
}
