/*
 * Serves the tenant's customization resource zip over GET /CustoResources. Each request is
 * authenticated, then let through on cloud or when batch is given. The zip path is resolved and
 * built on demand for batch "true" or "force". The request is then answered by ETag preconditions,
 * by a name match against the client's currentCusto, or with the file itself.
 */
package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateTaskResources;
import com.matrixone.jsystem.util.Sys;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.Files;

import matrix.util.MatrixException;

/**
 * The REST services for IPLMDictionary
 *
 */

@Path("/")
public class IPLMDictionaryResourceServices extends RestService{

	private static boolean _onCloud;
	static {
		// Read once at class load; any value other than "true", ignoring case, gives false.
		_onCloud = Boolean.parseBoolean(Sys.getEnvEx("MX_IS_MULTI_TENANT_SYSTEM"));
	}

	public IPLMDictionaryResourceServices() {
		super();
	}

	@GET
	@Path("/CustoResources")
	@Produces({ "application/octet-stream", "application/zip" })
	public Response getCustoResources(	@Context HttpServletRequest servletRequest,
										@Context Request request,
										@QueryParam("currentCusto") String currentCusto,
										@QueryParam("batch") @DefaultValue("none") String batch) {
		try (matrix.db.Context ctx = getAuthenticatedContext(servletRequest, false))
		{
			if(ctx == null)	{
				return Response.status(401).build();
			}
			// Off cloud, only an explicit batch value gets through: batch "none" returns 401
			// there, while batch "true" proceeds.
			if(! (_onCloud || !batch.equalsIgnoreCase("none"))) {
				return Response.status(401).build();
			}

			// The flag is true only for batch "false" or "none"; "true" and "force" pass false.
			final java.nio.file.Path path = PLMDictionaryTenantUpdateTaskResources.getResourceFileZip(ctx, batch.equalsIgnoreCase("false") || batch.equalsIgnoreCase("none"));
			if(path == null) {
				return Response.status(204).build();
			}

			java.nio.file.Path p = path;
			// Build the zip when it is missing and batch is "true", or always when batch is "force"
			if( (!Files.exists(p) && Boolean.parseBoolean(batch)) || batch.equalsIgnoreCase("force")) {
				p = PLMDictionaryTenantUpdateTaskResources.zipDMSResources(ctx, p);
			}
			if(!Files.exists(p)) {
				return Response.status(404).build();
			}

			String currentVersion = p.getFileName().toString();
			String[] splitCurrentVersion = currentVersion.replaceAll(".zip$", "").split("_");
			// String.valueOf turns a missing currentCusto into "null", which splits into one part
			// and so never matches the three-part check below.
			String[] splitCustoVersion = String.valueOf(currentCusto).replaceAll(".zip$", "").split("_");
			// file name parts separated by '_' (without the extension .zip); the third part is used as tag
			EntityTag tag = new EntityTag(splitCurrentVersion[2]);

			// A matching If-None-Match header yields a builder, typically for 304, which is
			// returned before the name comparison runs.
			Response.ResponseBuilder conditional = request == null ? null :  request.evaluatePreconditions(tag);	// compare tags
			if (conditional != null) {
				return conditional.build();
			}
			// Example: current "A_x_7.zip" and currentCusto "A_y_7.zip" agree on parts one and
			// three, so 304 is returned even though the middle parts differ.
			if(splitCustoVersion.length == 3 && splitCurrentVersion.length == 3
				   	&& splitCurrentVersion[0].equals(splitCustoVersion[0])
				   	&& splitCurrentVersion[2].equals(splitCustoVersion[2]) ) {
				// Same first and third parts: the client already has this version
				return Response.status(304).header("Content-Disposition", "attachment;filename=" + currentCusto).build();
			}
			// The ETag set here lets later requests take the precondition path above.
			return Response.ok(p.toFile())
					.header("Content-Disposition", "attachment;filename=" + currentVersion)
					.header("Cache-Control", "max-age=" + 300) // 5 minutes
					.tag(tag)
					.build();
		}

		catch (JsonWebApplicationException e) {
			return e.getResponse();
		}
		catch (IOException | MatrixException e ) {
			return Response.status(500).build();
		}
	}
}
