package com.lanvebex.iPLMDictionary_ws;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonBPSNlsifier;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonException;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonVisitor;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.servlet.Framework;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload2.core.MultipartInput;
import org.apache.commons.fileupload2.core.ParameterParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path( "/" )
public class IPLMDictionaryServices extends RestService {
	private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryServices.class);
	
	@GET
	@Path("/Dictionary{dicToRead:|NLS|OOTB|OOTBNLS|CUSTO|CUSTONLS|MERGE|MERGENLS|REFERENCE}")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getDictionary(
			@Context HttpServletRequest iHttpServiceRequest,
			@Context Request request,
			@PathParam( "dicToRead" ) @DefaultValue( "MERGE" ) String iDicRequested,
			@QueryParam( "keyToRead" ) @DefaultValue( "" ) String iJsonKeyToRead,
			@QueryParam( "maxAge" ) @DefaultValue( "300" ) int maxAge,
			@QueryParam( "lang" ) List<String> langs,
			@QueryParam( "package" ) List<String> packages,
			@QueryParam( "nlsResolution" ) @DefaultValue( "true" ) boolean nlsResolution
		) {
		try {
			// Each lang value may carry several ';'-separated languages, e.g. lang=en;fr&lang=de
			// gives the set {en, fr, de}; no lang parameter gives an empty set.
			Collection<String> filtering = langs.stream().flatMap(s -> Arrays.stream(s.split(";"))).collect(Collectors.toSet());
			
			// Strips a trailing NLS and maps the empty suffix to MERGE, e.g. OOTBNLS becomes OOTB
			// and /Dictionary becomes MERGE; the original suffix is still checked later to choose
			// between full and NLS-only output.
			final String dicToRead = iDicRequested.replaceFirst("NLS$", "").replaceFirst("^$", "MERGE");
			IPLMDictionaryJson iplmDicoJson = myNewIPLMDictionaryJson(iHttpServiceRequest);

			CacheControl cacheControlHeaderForDicoResponses = new CacheControl();
			// A negative maxAge falls back to the 300 second default; no-cache still forces
			// clients to revalidate through the ETag on every use.
			cacheControlHeaderForDicoResponses.setMaxAge(maxAge < 0 ? 300 : maxAge);
			cacheControlHeaderForDicoResponses.setNoCache(true);
			cacheControlHeaderForDicoResponses.setPrivate(false);
			
			String inm = iHttpServiceRequest == null ? null : iHttpServiceRequest.getHeader(HttpHeaders.IF_NONE_MATCH);

			// Load dynamic dico only if needed...
			String currentTimeStamp = iplmDicoJson.getDynamicDictionaryTimeStamp();
			EntityTag currentETag = new EntityTag(currentTimeStamp);
			
			// A client ETag carrying -gzip is compared against the gzip variant of the current
			// tag, so a compressed copy the client holds still matches the same timestamp.
			EntityTag inmet = inm!=null && inm.contains("-gzip") ? new EntityTag(currentTimeStamp + "-gzip") : currentETag;

			// Returns early with 304 or 412 when the client's copy matches the dynamic dictionary
			// timestamp, before any dictionary is built.
			Response.ResponseBuilder rsb = request == null ? null : request.evaluatePreconditions(inmet);
			if (rsb != null)
				return rsb
						.cacheControl(cacheControlHeaderForDicoResponses)
						.tag(currentETag)
						.build();

			final IPLMDictionaryJsonVisitor<? extends Map<String, ? extends JsonValue>> dicoExtractor = nlsResolution
					? IPLMDictionaryJsonBPSNlsifier.build(iplmDicoJson.context(), myJsonObjectFactory(iHttpServiceRequest), filtering)
					: iplmDicoJson.dictionaryNlsExtractor(true, dicToRead, currentTimeStamp, filtering);

			// Each package, type, interface, relationship and unique key is fed first to the NLS
			// extractor and then to the dictionary generator, so one pass over the dictionary
			// fills both.
			return Response.ok(iplmDicoJson.dispatchDictionary(true, dicToRead, currentTimeStamp, IPLMDictionaryJsonVisitor.filterPackages(packages, new IPLMDictionaryJsonVisitor<JsonObject>() {
					final IPLMDictionaryJsonVisitor<JsonObjectBuilder> dicoGenerator = IPLMDictionaryJsonVisitor.dictionaryGenerator(myJsonObjectFactory(iHttpServiceRequest), false);

					@Override
					public void visitPackage(String package_name, JsonObject oDico) {
						dicoExtractor.visitPackage(package_name, oDico);
						dicoGenerator.visitPackage(package_name, oDico);
					}

					@Override
					public void visitType(String type_name, JsonObject oDico) {
						dicoExtractor.visitType(type_name, oDico);
						dicoGenerator.visitType(type_name, oDico);
					}

					@Override
					public void visitInterface(String interface_name, JsonObject oDico) {
						dicoExtractor.visitInterface(interface_name, oDico);
						dicoGenerator.visitInterface(interface_name, oDico);
					}

					@Override
					public void visitRelationship(String relationship_name, JsonObject oDico) {
						dicoExtractor.visitRelationship(relationship_name, oDico);
						dicoGenerator.visitRelationship(relationship_name, oDico);
					}

					@Override
					public void visitUniqueKey(String uniquekey_name, JsonObject oDico) {
						dicoExtractor.visitUniqueKey(uniquekey_name, oDico);
						dicoGenerator.visitUniqueKey(uniquekey_name, oDico);
					}

					@Override
					public JsonObject done(String schema) {
						final JsonObject jDico = dicoGenerator.done(schema).build();
						
						// With keyToRead naming a top-level key of the generated dictionary, only
						// that sub-object is returned and no NLS data is included; an unknown key
						// falls through to the full answer.
						if (!iDicRequested.endsWith("NLS") && iJsonKeyToRead != null && jDico.containsKey(iJsonKeyToRead)) {
							// return the specified sub-json object of the requested dictionary
							return jDico.getJsonObject(iJsonKeyToRead);
						}
						
						final JsonObjectBuilder jSchemaDico = myJsonObjectFactory(iHttpServiceRequest).createObjectBuilder();

						if (!iDicRequested.endsWith("NLS"))
							jSchemaDico.add("Dictionary", dicoGenerator.done(schema));
						
						final Map<String, ? extends JsonValue> nlsDico = dicoExtractor.done(schema);
						// A single NLS result is returned under DictionaryNLS; several, one per
						// language, become DictionaryNLS_ followed by the key.
						if (nlsDico.size() == 1)
							jSchemaDico.add("DictionaryNLS", nlsDico.values().iterator().next());
						else for (Map.Entry<String, ? extends JsonValue> n : nlsDico.entrySet())
							jSchemaDico.add("DictionaryNLS_" + n.getKey(), n.getValue());
						
						return jSchemaDico.build();
					}
				})
			), MediaType.APPLICATION_JSON)
			.cacheControl(cacheControlHeaderForDicoResponses)
			.tag(currentETag)
			.build();

		}
		catch(Exception e) {
			logger.error("getDictionary{} failure", iDicRequested, e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iHttpServiceRequest), e);
		}
	}

	@POST
	@Path("/AttributeCreate")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response createAttribute(@Context HttpServletRequest iHttpServiceRequest, String iCreateAttributeInJson, @QueryParam("package") List<String> packages) {
		try {
			logger.trace("createAttribute started");
			return Response.ok(myNewIPLMDictionaryJson(iHttpServiceRequest).createDbAttribute(myJsonPayload(iHttpServiceRequest, iCreateAttributeInJson), packages)).type(MediaType.APPLICATION_JSON).build();
		} catch(Exception e) {
			logger.error("createAttribute failed", e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iHttpServiceRequest), e);
		} finally {
			logger.trace("createAttribute done");
		}
	}

	@POST
	@Path("/AttributeModify")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response modifyAttribute(@Context HttpServletRequest iHttpServiceRequest, String iModifyAttributeInJson, @QueryParam("package") List<String> packages) {
		JsonObject myjson = null;
		try {
			logger.trace("modifyAttribute started");
			return Response.ok(myNewIPLMDictionaryJson(iHttpServiceRequest).modifyDbAttribute(myJsonPayload(iHttpServiceRequest, iModifyAttributeInJson), packages)).type(MediaType.APPLICATION_JSON).build();
		} catch(Exception e) {
			logger.error("modifyAttribute failed", e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iHttpServiceRequest), e);
		}
	}

	@POST
	@Path("/AttributeDelete")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response deleteAttribute(@Context HttpServletRequest iHttpServiceRequest, String iDeleteAttributeInJson, @QueryParam("package") List<String> packages) {
		try {
			logger.trace("deleteAttribute started");
			return Response.ok(myNewIPLMDictionaryJson(iHttpServiceRequest).deleteDbAttribute(myJsonPayload(iHttpServiceRequest, iDeleteAttributeInJson), packages)).type(MediaType.APPLICATION_JSON).build();
		} catch(Exception e) {
			logger.error("deleteAttribute failed", e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iHttpServiceRequest), e);
		} finally {
			logger.trace("deleteAttribute done");
		}
	}

	@POST
	@Path("/AggregatorCreate")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response createAggregator(@Context HttpServletRequest iHttpServiceRequest, String iCreateAggregatorInJson, @QueryParam("nature") String iNature, @QueryParam("package") List<String> packages) {
		// Parsed outside the try, so a malformed payload or a missing Name is not turned into the
		// JSON error reply by the catch below.
		final JsonObject jCreate = myJsonPayload(iHttpServiceRequest, iCreateAggregatorInJson);
		String name = jCreate.getString("Name") ;
		try {
			IPLMDictionaryJson iplmDicoJson = myNewIPLMDictionaryJson(iHttpServiceRequest);
			logger.trace("createAggregator {} {} started", iNature, name);
			final JsonObject jResult = iplmDicoJson.createDbAggregator(jCreate, iNature, packages);
			// For a UniqueKey the result must list the new key under Dictionary.UniqueKeys; if it
			// is absent the request is refused as forbidden.
			if ( iNature.equalsIgnoreCase("UniqueKey") && !jResult.getJsonObject("Dictionary").getJsonObject("UniqueKeys").containsKey(name))
				throw IPLMDictionaryJsonException.forbidden(myJsonProvider(iHttpServiceRequest), ">>ERROR<< Unable to activate the created UniqueKey '"+name+"': it will be automatically deleted.");
			return Response.ok(jResult).type(MediaType.APPLICATION_JSON).build();
		} catch(Exception e) {
			logger.error("createAggregator {} {} failed", iNature, name, e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iHttpServiceRequest), e);
		} finally {
			logger.trace("createAggregator {} {} done", iNature, name);
		}
	}

	@POST
	@Path("/AggregatorModify")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response modifyAggregator(@Context HttpServletRequest iHttpServiceRequest, String iModifyAggregatorInJson, @QueryParam("nature") String iNature, @QueryParam("package") List<String> packages) {
		final JsonObject jCreate = myJsonPayload(iHttpServiceRequest, iModifyAggregatorInJson);
		String name = jCreate.getString("Name") ;
		try {
			logger.trace("modifyAggregator {} {} started", iNature, name);
			return Response.ok(myNewIPLMDictionaryJson(iHttpServiceRequest).modifyDbAggregator(jCreate, iNature, packages)).type(MediaType.APPLICATION_JSON).build();
		} catch(Exception e) {
			logger.error("modifyAggregator {} {} failed", iNature, name, e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iHttpServiceRequest), e);
		} finally {
			logger.trace("modifyAggregator {} {} done", iNature, name);
		}
	}

	@POST
	@Path("/AggregatorDelete")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response deleteAggregator(@Context HttpServletRequest iHttpServiceRequest, String iDeleteAggregatorInJson, @QueryParam("nature") String iNature, @QueryParam("package") List<String> packages) {
		final JsonObject jDelete = myJsonPayload(iHttpServiceRequest, iDeleteAggregatorInJson);
		String name = jDelete.getString("Name") ;
		try {
			logger.trace("deleteAggregator {} {} started", iNature, name);
			return Response.ok(myNewIPLMDictionaryJson(iHttpServiceRequest).deleteDbAggregator(jDelete, iNature, packages)).type(MediaType.APPLICATION_JSON).build();
		} catch(Exception e) {
			logger.error("deleteAggregator {} {} failed", iNature, name, e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iHttpServiceRequest), e);
		} finally {
			logger.trace("deleteAggregator {} {} done", iNature, name);
		}
	}

	/**
	 * Parse 'multipart/formdata' Posted message into a ZipInputStream and store the resulting zip archive into a temporary file if requested.
	 * 
	 * @param tempdir folder where to keep the posted file content as a physical temporary ZIP file
	 */
	protected ZipInputStream parseMultipartZip(final HttpServletRequest iHttpServiceRequest, final java.nio.file.Path tempdir) throws IOException {
		final String charsetName = Framework.getCharacterEncoding(iHttpServiceRequest);
		final String contentType = iHttpServiceRequest.getContentType();

		Charset charset;
		try {
			// An unknown charset name falls back to UTF-8 and only logs, so parsing continues.
			charset = Charset.forName(charsetName);
		} catch (UnsupportedCharsetException e1) {
			logger.error("parseMultipartZip>> Unsupported charset = {}", charsetName, e1);
			charset = StandardCharsets.UTF_8;
		}

		final String mpBoundary;
		try {
			final MediaType mt = MediaType.valueOf(contentType);
			if (!mt.isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE)) {
				logger.error("parseMultipartZip>> Unsupported contentType = {}", contentType);
				throw IPLMDictionaryJsonException.notAcceptable(myJsonProvider(iHttpServiceRequest), "Unsupported Content Type.");
			}
			mpBoundary = mt.getParameters().get("boundary");
			logger.debug("parseMultipartZip>> contentType = {}", contentType);
		} catch ( IllegalArgumentException e) {
			logger.error("parseMultipartZip>> Invalid contentType = {}", contentType);
			throw IPLMDictionaryJsonException.notAcceptable(myJsonProvider(iHttpServiceRequest), "Invalid Content Type.");
		}

		logger.debug("parseMultipartZip>> parse multipart/form-data content with boundary {}", mpBoundary);

		// The boundary comes from the Content-Type parameter; a multipart type without a boundary
		// parameter leaves it null and this call throws.
		final MultipartInput mpInput = MultipartInput.builder().setInputStream(iHttpServiceRequest.getInputStream()).setBoundary(mpBoundary.getBytes(charset)).get();
		mpInput.setHeaderCharset(charset);
		
		final ParameterParser parser = new ParameterParser();
		parser.setLowerCaseNames(true);
		// Walks the parts in order; skipPreamble is false for a body with no boundary, which falls
		// through to the invalid ZIP error.
		for (boolean next = mpInput.skipPreamble(); next; next = mpInput.readBoundary()) {
			// Folds the part header lines into one ';'-separated string so ParameterParser can
			// read filename alongside the other header parameters.
			final String headers = mpInput.readHeaders().replaceAll("[\\n\\r]+", ";");
			logger.debug("parseMultipartZip>> new path with header = {}", headers);

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mpInput.readBodyData(baos);
			final ByteArrayInputStream stream = new ByteArrayInputStream(baos.toByteArray());

			final int magic;
			try {
				// Big-endian read of the first four body bytes, e.g. bytes 50 4B 03 04 give
				// 0x504b0304; a part shorter than four bytes yields -1 terms and a value matching
				// no signature, so it is skipped.
				magic = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0);
			}
			finally {
				// Rewinds to the start of the buffer so the signature bytes are read again by the
				// copy and by the ZipInputStream; ByteArrayInputStream resets to position 0 when
				// no mark was set.
				stream.reset();
			}

			// Only the first part whose body begins with one of these local-header,
			// end-of-central-directory or spanned-archive signatures is returned; any later parts
			// are left unread in the request stream.
			if (magic == 0x504b0304 || magic == 0x504b0506 || magic == 0x504b0708 /* starts with 'PK' */) {
				// A failure to keep the temporary copy never stops the import; the same in-memory
				// stream is still returned.
				if (tempdir != null) try {
					// if requested, keep zipfile content as a file into folder 'tempdir':
					Files.createDirectories(tempdir);

					// only the base name of the posted file is kept, so that the copy stays inside 'tempdir'
					final java.nio.file.Path zipTempFile = tempdir.resolve(parser.parse(headers, ';').get("filename").replaceFirst("^\"", "").replaceAll(".*[/\\\\]", "").replaceFirst(".zip\"?$", "") + "_" + System.currentTimeMillis() + ".zip");
					Files.copy(stream, zipTempFile);
					logger.info("Keep customization import zip file into {}", zipTempFile);
				}
				catch (Exception e) {
					// just trace exception.
					logger.error("Cannot write temporary file to disk", e);
				}
				finally {
					// The file copy consumes the buffer, so it is rewound again whether or not the
					// copy succeeded before the zip stream is built on it.
					stream.reset();
				}
				
				return new ZipInputStream(stream, charset);
			}
		}
		throw IPLMDictionaryJsonException.notAcceptable(myJsonProvider(iHttpServiceRequest), "Invalid ZIP file.");
	}

	/**
	 * Build a database population estimator for indexes, recording the populations of types and relationships into the given map.
	 * 
	 * @param context matrix context to execute query on
	 * @param populations dictionnary filled with the populations of types and relationships
	 * @return population estimator function.
	 */
	protected Function<String, Long> importDatabasePopulationEstimator(matrix.db.Context context, Map<String, Long> populations) {
		return IPLMDicoUtils.indexDatabasePopulationEstimator(context, (k, v) -> {
			// An unknown population is reported as Long.MAX_VALUE so it is treated as the largest
			// possible; it is not recorded in the map.
			if (v == null) return Long.MAX_VALUE; // unknown population.

			// Only type and relationship entries are recorded in the caller's map, though every
			// known value is still returned to the estimator.
			if (k.startsWith("Type.") || k.startsWith("Relationship."))
				populations.put(k, v);

			return v;
		});
	}
	
	/**
	 * Update the current schema import/replace job status.
	 * 
	 * @param iHttpServiceRequest request used to get the json provider
	 * @param context of the requested jobId db object
	 * @param objectId of the requested jobId db object
	 * @param status to applied to the requested jobId db object
	 * @param message to applied to the requested jobId db object
	 * @param total total of the number of requested objects to be processed
	 * @return json job status response.
	 */
	protected JsonObject updateImportJobStatus(final HttpServletRequest iHttpServiceRequest, final matrix.db.Context context, final long objectId, final String status, final String message, final long total) {
		return IPLMDicoUtils.updateJobStatus(myJsonProvider(iHttpServiceRequest), context, "ImportSchema", objectId, status, message, total);
	}
}
