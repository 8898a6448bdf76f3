// Stand-in for the platform: the customization resources of a tenant, zipped in the dictionary folder.
package com.lanvebex.plmdictionary.model;

import java.io.IOException;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMDictionaryTenantUpdateTaskResources {

	public static Path getResourceFileZip(Context context, boolean existing) throws MatrixException, IOException {
		throw new UnsupportedOperationException("customization resources");
	}

	public static Path zipDMSResources(Context context, Path path) throws MatrixException, IOException {
		throw new UnsupportedOperationException("customization resources");
	}
}
