package com.lanvebex.iPLMDictionary_ws;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonException;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JSONBuilder;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.search.index.ConfigModeler;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonWriter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.xml.ws.http.HTTPException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.xml.parsers.ParserConfigurationException;
import matrix.db.AttributeList;
import matrix.db.BusinessInterface;
import matrix.util.MatrixException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Path("/")
public class IPLMDictionaryServices extends RestService {
	private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryServices.class);
	
	@POST
	@Path("/UpdateIndex")
	public Response UpdateIndex(@Context final HttpServletRequest iServRequest, @DefaultValue("true") @QueryParam("cloudviewCommit") boolean iCvCommit, @QueryParam("package") List<String> packages ) 
	{
		
		try {
			IPLMDictionaryJson dict = myNewIPLMDictionaryJson(iServRequest);

			// An absent "package" query parameter is passed through as given; what updateIndex
			// does with an empty or null list is decided there.
			ConfigModeler config = dict.updateIndex(packages);
			JsonObject result = ConfigModeler.getIndexModelStatus(dict.context());
			
			// The response streams the status first; the index model commit runs afterwards inside
			// the same write callback, so its duration adds to the time the client connection
			// stays open and its failures are only logged, never returned.
			return Response.ok((StreamingOutput) output -> {
				try (JsonWriter writer = myJsonWriterFactory(iServRequest).createWriter(output)) {
					writer.writeObject(result);
				}
			
				// the index model is committed after the status has been streamed
				long t0 = System.currentTimeMillis();
				// A null config from updateIndex means there is nothing to commit, and
				// cloudviewCommit=false skips the commit even when a config exists.
				if( iCvCommit && config!=null) {
					try {
						IPLMDicoUtils.updateIndexModel(dict.context(), config, "Manual", Collections.emptyMap(), null);
					} catch (Exception e) {
						logger.error( "UpdateIndex>> Index upgrade failure", e);
					} finally {
						logger.info( "UpdateIndex>> Index upgrade done in {}", IPLMDicoUtils.elapsedTime(System.currentTimeMillis() - t0));
					}
				}
			})
			.type("application/json")
			.build();
		} 
		catch (Exception e) {
			logger.error( "UpdateIndex failure", e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iServRequest), e);
		}

	}


	@GET
	@Path("/GetUpdateIndexModelStatusForDMS")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getUpdateIndexModelStatus(@Context HttpServletRequest iServRequest, @DefaultValue("true") @QueryParam("processCloudViewState") boolean processState) 
	{
		// A missing "status" field falls back to "none", so only an explicit "OnGoing" (any case)
		// counts as locked; a null object never does.
		Predicate<JsonObject> collectionLocked = result -> {
			return result != null && "OnGoing".equalsIgnoreCase(result.getString("status", "none"));
		};


		try {
			matrix.db.Context ctx = myNewAuthenticate(iServRequest);
			// 30 min

			JsonObject result = IPLMDicoUtils.retrieveJobStatus(myJsonProvider(iServRequest), ctx, "UpdateIndexModel", 1000l*60*30);
			JsonObject indexStatus = ConfigModeler.getIndexModelStatus(ctx);

			// index upgrade still running while no job is reported as running
			if( processState && collectionLocked.test( indexStatus) && !collectionLocked.test(result) ) {
				return Response.ok( myJsonObjectFactory(iServRequest).createObjectBuilder(indexStatus).add("User", "unknown").build())
						.type("application/json").build();
			}
			// Neither a lock mismatch nor a job status to report yields 204 with no body.
			if( result!=null && !result.isEmpty() ) {
				return Response.ok( result).type("application/json").build();
			}
			return Response.status( Response.Status.NO_CONTENT).build();
		} 
		catch (Exception e) {
			logger.error( "/GetUpdateIndexModelStatusForDMS", e);
			return IPLMDictionaryJsonException.reply(myJsonProvider(iServRequest), e);
		}
	}


	@GET
	@Path("/isDMSAccessible")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response isDMSAccessible(@Context HttpServletRequest request) 
	{


		try {
			matrix.db.Context ctx = myNewAuthenticate(request);

			if ( 1 == 0) {
				return IPLMDicoUtils.returnError("101", "Pas d'acc\u00ef\u00bf\u00bds", 500);
			}
			// These defaults are only returned if the environment calls all succeed; any
			// MatrixException there returns a 501 instead of a partial result.
			boolean staging = true;
			boolean authoring = true;
			boolean ignoreOrangeLock = true;
			boolean hasDefault = true;
			boolean addAttributeOnOrangeLock = false;
			// Stays 0 only until getMaxUpgradeOperationCount answers; it is sent as
			// maxUpgradeOpCount.
			long iNumberOfTypesLimit = 0; // Value will be returned in result
			JsonBuilderFactory factory = myJsonObjectFactory(request);

			try {
				staging = com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils.isStagingEnvironment( ctx);
				authoring = com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils.isAuthoringAvailable( ctx);
				ignoreOrangeLock = com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils.isAttOrangeLockIgnored( ctx);
				hasDefault = com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils.hasDefaultAvailable( ctx);
				addAttributeOnOrangeLock = com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils.getEnableAddAttrOnOrangeLocker(ctx);
				iNumberOfTypesLimit = com.lanvebex.iPLMDictionaryEnvItf.IPLMDictionaryEnvUtils.getMaxUpgradeOperationCount( ctx);
			} catch (MatrixException e) {
				logger.error( "Erreur dans la methode de gestion des var d\'env",e);
				return IPLMDicoUtils.returnError("100", "Erreur dans la methode de gestion des var d\'env", e.getMessage(),
						"MatrixException", null, 501);
			}

			JsonObject result = factory.createObjectBuilder()
					.add("result", factory.createObjectBuilder()
							.add("AOLI", ignoreOrangeLock ? "Yes" : "No")
							.add("authoring", authoring ? "Yes" : "No")
							.add("hasDefault", hasDefault ? "Yes" : "No")
							.add("staging", staging ? "Yes" : "No")
							.add("enableAddAttrOnOrangeLocker", addAttributeOnOrangeLock ? "Yes" : "No")
							.add("maxUpgradeOpCount", iNumberOfTypesLimit))
					.add("ImportSchema", IPLMDicoUtils.retrieveJobStatus(myJsonProvider(request), ctx, "ImportSchema", 3000000l))
					.add("UpdateIndexModel", IPLMDicoUtils.retrieveJobStatus(myJsonProvider(request), ctx, "UpdateIndexModel", 1000l*60*30)) // 30mins
					.add("CloudviewStatus", ConfigModeler.getIndexModelStatus(ctx))
					.build();
			return Response.ok(result).build();
		} 
		catch (JsonWebApplicationException e) {
			return e.getResponse();
		} 
		catch (MatrixException e) {
			logger.error("Erreur dans la methode de gestion des var d'env", e);
			return IPLMDicoUtils.returnError("100", "Erreur dans la methode de gestion des var d'env", e.getMessage(),
					"MatrixException", null, 501);
		} catch (Exception e){
			// Any other exception, including ones raised after authentication succeeded, is
			// reported as 401 with type "IOException".
			return IPLMDicoUtils.returnError("You have to authenticate", e.getMessage(), "IOException", e, 401);
		}
	}
	@POST
	@Path("/canBeModified")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response canBeModified(@Context HttpServletRequest request, String iJsonPayloadString) 
	{
		// Stays 204 with no body unless canBeModified completes; every exception below only prints
		// its stack trace, so a failure reaches the client as 204.
		Response resp = Response.status(204).build();
		matrix.db.Context ctx = null;
		try {
			ctx = myNewAuthenticate(request);			
		} 
		catch (JsonWebApplicationException e) {
			return e.getResponse();
		} 
		catch(Exception e) {
			return IPLMDicoUtils.returnError("You have to authenticate", e.getMessage(), "IOException", e, 401);
		}

		int checkMxPrivilege = 0;
		String adminName = null;
		String adminType = null;
		String operation = null;
		JSONBuilder simpleBuilder = new JSONBuilder();

		// The payload is read outside the try blocks, so a missing adminType, adminName or
		// operation escapes this method rather than producing 204.
		JsonObject payload = myJsonPayload(request, iJsonPayloadString);
		adminType = payload.getString( "adminType");
		adminName = payload.getString( "adminName");
		operation = payload.getString( "operation");

		boolean modifiable = true;
		IPLMDicoUtils decoUtils = new IPLMDicoUtils();

		try {

			modifiable = IPLMDicoUtils.canBeModified(ctx, adminType, adminName, operation);
			simpleBuilder.addFieldInJSONObject("canBeModified", Boolean.toString(modifiable));
			// The builder's current object is finalized and nested under "result", then finalized
			// again to form the body: {"result":{"canBeModified":"true"}} as a string value, not a
			// JSON boolean.
			simpleBuilder.addFieldInJSONObject("result", simpleBuilder.finalizeJSONObject(), true);
			resp = Response.ok(simpleBuilder.finalizeJSONObject()).build();

		} catch (HTTPException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return resp;
	}

	/**
	 * Lets one add-interface routine work over different admin object types T, attaching the named
	 * interface and then setting its attribute values.
	 */
	interface AddInterfaceUtilities<T>{
		BusinessInterface addBusinessInterface(matrix.db.Context ctx, T adminObject, String interfaceName) throws MatrixException;
		void setAttributeValues(matrix.db.Context ctx, T newObject, AttributeList attributeList) throws MatrixException;
		
	}
}
