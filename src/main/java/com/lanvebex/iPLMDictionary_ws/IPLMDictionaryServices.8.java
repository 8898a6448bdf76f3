package com.lanvebex.iPLMDictionary_ws;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonException;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonImpact;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.framework.ui.CacheManager;
import com.matrixone.apps.framework.ui.UICache;
import com.matrixone.search.index.ConfigModeler;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonWriter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of Matrix REST service default usage.
 */
@Path("/")
public class IPLMDictionaryServices extends RestService {

  // Functional logger
  private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryServices.class);

  // -- |------------------------------- Import ----------------------------------

  /**
   * Import posted data.
   * @param iServRequest HTTP request from IServerServlet.
   * @param importOptions Options for import, among ‘noIndexUpdate’ to skip the index
   * update, ‘noPropagation’ to disable attribute group propagation,
   * and ‘noCacheReload’ to disable APP server cache reload.
   * @param maxUpgradeOperationCount Maximum number of needed upgrade operation to
   * allow commit.
   * @return Http response.
   */
  @POST
  @Path("/ImportData")
  @Consumes({"multipart/form-data", "application/zip"})
  public Response importData(@Context HttpServletRequest iServRequest, @QueryParam("importOption") List<String> importOptions,
      @QueryParam("maxUpgradeCount") @DefaultValue("0") long maxUpgradeOperationCount) {
    // Absent query parameters give null here; the method re-enters itself with an empty list so
    // later contains() checks never see null.
    if (importOptions == null) {
      // No import option given: run with an empty option list
      return this.importData(iServRequest, Collections.emptyList(), maxUpgradeOperationCount);
    }
    try {
      Map<String, Long> estimations = new HashMap<>();
      Map<String, Long> inputPopulationCount = new HashMap<>();
      IPLMDictionaryJson dicJson = this.myNewIPLMDictionaryJson(iServRequest);
      // Getting DB population
      Function<String, Long> populationEstimator = importDatabasePopulationEstimator(dicJson.context(), estimations);
      // Unzipping input stream
      Map<String, JsonObject> importedFiles = new LinkedHashMap<>();
      // Each zip entry is parsed as one JSON object and keyed by its name without the ".json"
      // suffix, so "Types.json" becomes "Types"; entries with empty objects are dropped and a
      // later entry with the same name replaces an earlier one.
      try (ZipInputStream importData = parseMultipartZip(iServRequest,
          dicJson.getDictionaryDirectory(true).resolve("DMSExports"))) {
        ZipEntry zipEntry = null;
        while ((zipEntry = importData.getNextEntry()) != null) {
          logger.info("importData>> Extracting: " + zipEntry);
          // Any non-JSON entry aborts the whole import with a bad request before anything is
          // applied.
          if (!zipEntry.getName().endsWith(".json")) {
            throw dicJson.badRequest(">>ERROR<< Invalid file to import '" + zipEntry.getName() + "'");
          }
          try (JsonReader reader = this.myJsonReaderFactory(iServRequest).createReader(new FilterInputStream(importData) {

            // Closing the JSON reader would otherwise close the shared zip stream, and
            // getNextEntry would then fail on the following entry.
            @Override
            public void close() throws IOException {
              // Keep the zip stream open for the next entries
            }
          })) {
            JsonObject dictionaryPart = reader.readObject();
            if (dictionaryPart != null && !dictionaryPart.isEmpty()) {
              importedFiles.put(zipEntry.getName().replaceAll(".json$", ""), dictionaryPart);
            }
          }
        }
        // An archive holding only empty JSON objects is rejected the same way as one with no
        // entries.
        if (importedFiles.isEmpty()) {
          throw dicJson.badRequest(">>ERROR<< Invalid file content for import.");
        }
      }
      // Imported db upgrade, index upgrade, and cache reload
      long startTime = System.currentTimeMillis();
      // A negative maxUpgradeOperationCount skips both job status updates and the status log, and
      // also makes every post-import step skip, since no upgrade count can be at most a negative
      // limit.
      if (maxUpgradeOperationCount >= 0l) {
        updateImportJobStatus(iServRequest, dicJson.context(), startTime, "OnGoing", "", 0l);
      }
      // The returned impacts are nested by admin kind, then object name, then a sub-key, and are
      // the single source for the upgrade count, the report and every later step.
      SortedMap<String, SortedMap<String, SortedMap<String, SortedSet<IPLMDictionaryJsonImpact>>>> impactedAdminObjects = dicJson
          .importData(importedFiles, populationEstimator, inputPopulationCount, maxUpgradeOperationCount);
      // Compute needed upgrade
      long upgradeOperationCount = IPLMDictionaryJsonImpact.evaluateImpactCount(impactedAdminObjects, populationEstimator,
          new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.DATABASE_UPGRADE,
              IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE, IPLMDictionaryJsonImpact.INDEX_UPGRADE});
      // Build the upgrade report
      JsonObject jsonReport = this.myJsonObjectFactory(iServRequest).createObjectBuilder()
          .add("upgradeOpCount", upgradeOperationCount)//
          .add("upgradeMaxCount", maxUpgradeOperationCount)//
          .add("impacts", IPLMDictionaryJsonImpact.jsonify(this.myJsonObjectFactory(iServRequest), impactedAdminObjects))//
          .add("targets", IPLMDictionaryJsonImpact.jsonify(this.myJsonObjectFactory(iServRequest), inputPopulationCount))//
          .add("estimation", IPLMDictionaryJsonImpact.jsonify(this.myJsonObjectFactory(iServRequest), estimations))//
          .build();
      if (maxUpgradeOperationCount >= 0) {
        logger.info("importData>> Status: {}", jsonReport);
      }
      return Response.ok(new StreamingOutput() {

        @Override
        public void write(OutputStream outputStream) throws IOException, WebApplicationException {
          long timer = System.currentTimeMillis();
          try (JsonWriter writer = IPLMDictionaryServices.this.myJsonWriterFactory(iServRequest).createWriter(outputStream)) {
            // Write the upgrade status
            writer.writeObject(jsonReport);
          }
          // The whole report is already streamed to the client before propagation, index update
          // and cache reload run, so the HTTP response carries the estimated counts, not the
          // outcome of these later steps; only the job status records "Failed".
          String importStatus = (upgradeOperationCount <= maxUpgradeOperationCount) ? "Ended" : "Failed";
          // Attribute group propagation
          Set<String> impactedPackages = IPLMDictionaryJsonImpact
              .evaluateImpacts(impactedAdminObjects, "Package", new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE})
              .collect(Collectors.toSet());
          // Every post-import step runs only when the computed upgrade count stays within
          // maxUpgradeOperationCount; with the default of 0, any required upgrade operation skips
          // all of them.
          if (upgradeOperationCount <= maxUpgradeOperationCount && !importOptions.contains("noPropagation")
              && !impactedPackages.isEmpty()) {
            try {
              timer = System.currentTimeMillis();
              //
              // Attribute group propagation
              //
              Vault vault = new Vault("");
              // Getting possibly impacted interfaces
              Map<String, BusinessInterface> impactedInterfaces = IPLMDictionaryJsonImpact
                  .evaluateImpacts(impactedAdminObjects, "Interface", new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE})
                  .collect(Collectors.toMap(Function.identity(), interfaceName -> {
                    return new BusinessInterface(interfaceName, vault);
                  }));
              // Getting the impacted type/rel. list
              Function
                  <String, Predicate<String>> interfaceTest = (interfaceName) -> (attributeName) -> IPLMDictionaryJsonImpact
                      .extractAdminObjects(impactedAdminObjects, new String[] {"Attribute", interfaceName, attributeName}).values()
                      .stream().anyMatch(attributeImpact -> attributeImpact.contains(IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE));
              // Each type or relationship name maps to the impacted interfaces declaring an
              // attribute-group-impacted attribute for that name; interfaces absent from
              // impactedInterfaces are filtered out, and duplicate names would make toMap throw.
              Collector<String, ?, Map<String, List<BusinessInterface>>> interfacePropagationBuilder = Collectors.toMap(
                  Function.identity(),
                  interfaceName -> IPLMDictionaryJsonImpact
                      .evaluateImpacts(impactedAdminObjects, "Interface", new IPLMDictionaryJsonImpact[] {
                          IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE})
                      .filter(interfaceTest.apply(interfaceName))
                      .map(impactedInterfaces::get).filter(Objects::nonNull).collect(Collectors.toList()));
              Map<String, List<BusinessInterface>> evaluatedTypeInterface = IPLMDictionaryJsonImpact
                  .evaluateImpacts(impactedAdminObjects, "Type", new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE})
                  .collect(interfacePropagationBuilder);
              Map<String, List<BusinessInterface>> evaluatedRelInterface = IPLMDictionaryJsonImpact
                  .evaluateImpacts(impactedAdminObjects, "Relationship", new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE})
                  .collect(interfacePropagationBuilder);
              // One shared list collects the physical ids added in the current batch; it is
              // cleared after every transaction so success and failure counts only cover that
              // batch.
              List<String> impactedObjectIds = new ArrayList<>(1000);
              for (Entry<String, List<BusinessInterface>> evaluationType : evaluatedTypeInterface.entrySet()) {
                Query typeTracker = new Query();
                typeTracker.setBusinessObjectType(evaluationType.getKey());
                typeTracker.setBusinessObjectRevision("*");
                typeTracker.setBusinessObjectName("*");
                long binCount = 0l, succesCount = 0l;
                try (QueryIterator queryIterator = typeTracker.getIterator(dicJson.context(),
                    StringList.asList("id", "interface", "physicalid"), (short) 1000)) {
                  while (queryIterator.hasNext()) {
                    // Objects are updated in transactions of at most 1000, matching the query page
                    // size, so a failing transaction rolls back at most one batch while the others
                    // still commit.
                    try (matrix.db.Context updateContext = dicJson.context().getFrameContext()) {
                      updateContext.start(true);
                      // Changes are made under the pushed context
                      ContextUtil.pushContext(updateContext);
                      for (int binIndex = 0; binIndex < 1000 && queryIterator.hasNext(); binIndex++) {
                        BusinessObjectWithSelect updateTracker = queryIterator.next();
                        StringList possibleInterfaces = updateTracker.getSelectHolder().getSelectDataList("interface");
                        for (BusinessInterface interfaceToAdd : evaluationType.getValue()) {
                          // Objects already carrying the interface are skipped, so re-running
                          // propagation adds nothing twice.
                          if (possibleInterfaces != null && possibleInterfaces.contains(interfaceToAdd.getName())) {
                            continue;
                          }
                          try {
                            updateTracker.addBusinessInterface(updateContext, interfaceToAdd);
                            impactedObjectIds
                                .add(updateTracker.getSelectHolder().getSelectData("physicalid"));
                          } catch (MatrixException e) {
                            logger.error("importData>>propagation>>{}>> Can't add interface on {}", evaluationType.getKey(),
                                updateTracker.getName());
                          }
                        }
                      }
                      updateContext.commit();
                      succesCount += impactedObjectIds.size();
                      logger.trace("importData>>propagation>>{}>> Transaction failed for {} objects over {}", evaluationType.getKey(),
                          impactedObjectIds.size(), succesCount);
                    } catch (MatrixException failTransaction) {
                      logger.error("importData>>propagation>>{}>> Transaction failed for objects {}", evaluationType.getKey(),
                          impactedObjectIds.stream().collect(Collectors.joining(",")), failTransaction);
                      // On a failed commit every id collected in the batch counts as failed,
                      // because the rollback also undoes the successful additions.
                      binCount += impactedObjectIds.size();
                    } finally {
                      impactedObjectIds.clear();
                    }
                  }
                } catch (MatrixException queryFailure) {
                  logger.error("importData>>propagation>>{}>> Query failure", evaluationType.getKey(), queryFailure);
                } finally {
                  logger.info("importData>>propagation>>{}>> {} objects successfuly processed; {} failed", evaluationType.getKey(),
                      succesCount, binCount);
                }
              }
              for (Entry<String, List<BusinessInterface>> evaluationRel : evaluatedRelInterface.entrySet()) {
                RelationshipQuery relTracker = new RelationshipQuery();
                relTracker.setRelationshipType(evaluationRel.getKey());
                relTracker.setName("*");
                long binCount = 0l, succesCount = 0l;
                try (RelationshipQueryIterator queryIterator = relTracker.getIterator(dicJson.context(),
                    StringList.asList("id", "interface", "physicalid"), (short) 1000)) {
                  while (queryIterator.hasNext()) {
                    // Unlike the type loop, the context is pushed before the transaction is
                    // started here.
                    try (matrix.db.Context updateContext = dicJson.context().getFrameContext()) {
                      // Changes are made under the pushed context
                      ContextUtil.pushContext(updateContext);
                      updateContext.start(true);
                      for (int binIndex = 0; binIndex < 1000 && queryIterator.hasNext(); binIndex++) {
                        RelationshipWithSelect updateTracker = queryIterator.next();
                        StringList possibleInterfaces = updateTracker.getSelectHolder().getSelectDataList("interface");
                        for (BusinessInterface interfaceToAdd : evaluationRel.getValue()) {
                          if (possibleInterfaces != null && possibleInterfaces.contains(interfaceToAdd.getName())) {
                            continue;
                          }
                          try {
                            updateTracker.addBusinessInterface(updateContext, interfaceToAdd);
                            impactedObjectIds
                                .add(updateTracker.getSelectHolder().getSelectData("physicalid"));
                          } catch (MatrixException e) {
                            logger.error("importData>>propagation>>{}>> Can't add interface on {}", evaluationRel.getKey(),
                                updateTracker.getName());
                          }
                        }
                      }
                      updateContext.commit();
                      succesCount += impactedObjectIds.size();
                      logger.trace("importData>>propagation>>{}>> Transaction failed for {} objects over {}", evaluationRel.getKey(),
                          impactedObjectIds.size(), succesCount);
                    } catch (MatrixException failTransaction) {
                      logger.error("importData>>propagation>>{}>> Transaction failed for objects {}", evaluationRel.getKey(),
                          impactedObjectIds.stream().collect(Collectors.joining(",")));
                      binCount += impactedObjectIds.size();
                    } finally {
                      impactedObjectIds.clear();
                    }
                  }
                } catch (MatrixException queryFailure) {
                  logger.error("importData>>propagation>>{}>> Query failure", evaluationRel.getKey(), queryFailure);
                } finally {
                  logger.info("importData>>propagation>>{}>> {} objects successfuly processed; {} failed", evaluationRel.getKey(),
                      succesCount, binCount);
                }
              }
            } catch (Throwable e) {
              importStatus = "Failed";
              logger.error("importData>> attribute group propagation failed", e);
            } finally {
              logger.info("importData>> {} launches the attribute group propagation {}...", impactedPackages,
                  IPLMDicoUtils.elapsedTime(System.currentTimeMillis() - timer));
            }
          }
          // Index update if needed
          impactedPackages = IPLMDictionaryJsonImpact
              .evaluateImpacts(impactedAdminObjects, "Package",
                  new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.INDEX_SCHEMA, IPLMDictionaryJsonImpact.INDEX_UPGRADE})
              .collect(Collectors.toSet());
          if (upgradeOperationCount <= maxUpgradeOperationCount && !importOptions.contains("noIndexUpdate")
              && !impactedPackages.isEmpty()) {
            try {
              timer = System.currentTimeMillis();
              //
              // Index update
              //
              // Creating delta target map
              Map<String, Long> updateTarget = new HashMap<>(inputPopulationCount);
              Consumer<String> targetEstimation = typeName -> {
                updateTarget.put(typeName, populationEstimator.apply(typeName));
              };
              // Estimating the population of the index-impacted admin objects
              IPLMDictionaryJsonImpact.extractImpacts(impactedAdminObjects, "Type", null, new IPLMDictionaryJsonImpact[] {
                  IPLMDictionaryJsonImpact.INDEX_UPGRADE}).forEach(targetEstimation);
              IPLMDictionaryJsonImpact.extractImpacts(impactedAdminObjects, "Relationship", null, new IPLMDictionaryJsonImpact[] {
                  IPLMDictionaryJsonImpact.INDEX_UPGRADE}).forEach(targetEstimation);
              IPLMDictionaryJsonImpact.extractImpacts(impactedAdminObjects, "TypeInterface", null, new IPLMDictionaryJsonImpact[] {
                  IPLMDictionaryJsonImpact.INDEX_UPGRADE}).forEach(targetEstimation);
              IPLMDictionaryJsonImpact.extractImpacts(impactedAdminObjects, "RelationshipInterface", null,
                  new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.INDEX_UPGRADE}).forEach(targetEstimation);
              // Index update
              ConfigModeler impactedCollectors = dicJson.updateIndex(impactedPackages);
              IPLMDicoUtils.updateIndexModel(dicJson.context(), impactedCollectors, "Import", updateTarget, null);
            } catch (Throwable e) {
              importStatus = "Failed";
              logger.error("importData>> {} not upgraded into the index", impactedPackages, e);
            } finally {
              logger.info("importData>> {} launches the index upgrade made in {}...", impactedPackages,
                  IPLMDicoUtils.elapsedTime(System.currentTimeMillis() - timer));
            }
          }
          // Package cache reloading
          impactedPackages = IPLMDictionaryJsonImpact
              .evaluateImpacts(impactedAdminObjects, "Package",
                  new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.ICON_UPDATE, IPLMDictionaryJsonImpact.NLS_UPDATE})
              .collect(Collectors.toSet());
          if (upgradeOperationCount <= maxUpgradeOperationCount && !importOptions.contains("noCacheReload")
              && !impactedPackages.isEmpty()) {
            try {
              timer = System.currentTimeMillis();
              //
              // Cache reloading
              //
              // Resets the client cache.
              UICache.clearTenantCache(dicJson.context());
              // Resets the cache held by the application server.
              CacheManager.resetAPPServerCache(dicJson.context());
              // Resets the cache held by the RMI server.
              CacheManager.resetRMIServerCache(dicJson.context());
            } catch (Throwable e) {
              importStatus = "Failed";
              logger.error("importData>> {} not refresed into the BPS cache", impactedPackages, e);
            } finally {
              logger.info("importData>> {} reload the BSP cache in {}...", impactedPackages,
                  IPLMDicoUtils.elapsedTime(System.currentTimeMillis() - timer));
            }
          }
          // Update the import job status
          if (maxUpgradeOperationCount >= 0l) {
            updateImportJobStatus(iServRequest, dicJson.context(), startTime, importStatus, "", System.currentTimeMillis());
          }
        }
      }).type("application/json").build();
    } catch (Exception e) {
      logger.error("Import failure", e);
      return IPLMDictionaryJsonException.reply(this.myJsonProvider(iServRequest), e);
    }
  }

  // -- |------------------------------- Export ----------------------------------

  /**
   * Build and return the dictionary in various flavor (single or multi file)
   * @param iServRequest HTTP request from IServerServlet.
   * @param fileFlavor Name of the single exported file to return; when absent,
   * all the exported files are returned as a zip.
   * @param packageNames Packages to filter from the export.
   * @return A dictionary, as a JSON output stream, or zip.
   */
  @GET
  @Path("/ExportData")
  @Produces({"application/octet-stream", "application/zip", "application/json"})
  public Response exportDataGet(@Context HttpServletRequest iServRequest, @QueryParam("filename") String fileFlavor,
      @QueryParam("package") List<String> packageNames) {
    // The GET variant exports with an empty Dictionary filter, so only the package and filename
    // parameters restrict the export.
    return this.exportData("{\"Dictionary\":{}}", iServRequest, fileFlavor, packageNames);
  }

  /**
   * Build and return the dictionary in various flavor (single or multi file)
   * @param payload Post payload, containing the different filter for export.
   * @param iServRequest HTTP request from IServerServlet.
   * @param fileFlavor Name of the single exported file to return; when absent,
   * all the exported files are returned as a zip.
   * @param packageNames Packages to filter from the export.
   * @return A dictionary, as a JSON output stream, or zip.
   */
  @POST
  @Path("/ExportData")
  @Produces({"application/octet-stream", "application/zip", "application/json"})
  public Response exportData(String payload, @Context HttpServletRequest iServRequest, @QueryParam("filename") String fileFlavor,
      @QueryParam("package") List<String> packageNames) {
    try {
      IPLMDictionaryJson dicJson = this.myNewIPLMDictionaryJson(iServRequest);
      JsonObject jsonPayload = this.myJsonPayload(iServRequest, payload);
      // Data export and filling the export map
      Map<String, JsonObject> outputFiles = new LinkedHashMap<>();
      // Single-file mode is signalled to the export so it can limit what is built; the flag is
      // true exactly when a file name is given.
      dicJson.exportData(packageNames, jsonPayload, outputFiles, fileFlavor != null);
      if (fileFlavor != null) {
        // An unknown file name yields a 200 response with no entity rather than an error.
        return Response.ok().entity(outputFiles.get(fileFlavor)).type("application/json").build();

      }
      return Response.ok(new StreamingOutput() {

        @Override
        public void write(OutputStream outputStream) throws IOException, WebApplicationException {
          try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
            for (Entry<String, JsonObject> dataArtifact : outputFiles.entrySet()) {
              // The reference dictionary is never put in the zip; it is stored in the database
              // after the archive is finished.
              if (dataArtifact.getKey().equals("DMSReference")) {
                continue;
              }
              // Storing dump in zip
              zos.putNextEntry(new ZipEntry(dataArtifact.getKey() + ".json"));
              try (JsonWriter writer = IPLMDictionaryServices.this.myJsonWriterFactory(iServRequest)
                  .createWriter(new FilterOutputStream(zos) {

                    @Override
                    public void close() throws IOException {
                      // The writer's close only flushes and ends the current zip entry, so closing
                      // the JSON writer does not close the zip stream before the remaining entries
                      // and finish are written.
                      this.flush();
                      zos.closeEntry();
                    }
                  })) {
                writer.writeObject(dataArtifact.getValue());
              }
            }
            zos.finish();
          }
          // The reference is stored only after the zip is fully written, so a storage failure is
          // logged without affecting the download already sent.
          JsonObject referenceDic = outputFiles.get("DMSReference");
          if (referenceDic != null) {
            try {
              dicJson.createJsonObjectInDatabase("REFERENCE", referenceDic);
            } catch (MatrixException e) {
              logger.error("exportData>> Can't store reference dictionary", e);
            }
          }
        }
      }).type("application/octet-stream").header("Content-Disposition", "Attachment; Filename=\"DMSExportData.zip\"")
          .build();
    } catch (Exception e) {
      logger.error("export failure", e);
      return IPLMDictionaryJsonException.reply(this.myJsonProvider(iServRequest), e);
    }
  }
}
