/*
 * Exposes JAX-RS endpoints over the data dictionary: attribute, interface and type details for
 * classes, interfaces and relation classes, unit dimensions and value conversion, adding and
 * removing interfaces on business objects and relationships, dictionary reads and edits through
 * IPLMDictionaryJson, and zip import, export and index upkeep. Most endpoints first get a matrix
 * context from myNewAuthenticate and a language from getLanguage. They then build JSON either with
 * the jakarta provider cached on the request or with the string-based JSONBuilder. Failures become
 * responses through IPLMDicoUtils.returnError or IPLMDictionaryJsonException.reply. Debug
 * profiling in perfTestOfAFunction re-invokes a public endpoint by reflection and keeps its
 * timings in the instance list timesTakenForTheAllTest.
 */
package com.lanvebex.iPLMDictionary_ws;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJson;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonBPSNlsifier;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonException;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonImpact;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonVisitor;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JSONBuilder;
import com.lanvebex.iPLMDictionaryUnification.util.JsonUtilities;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.framework.ui.CacheManager;
import com.matrixone.apps.framework.ui.UICache;
import com.matrixone.search.index.ConfigModeler;
import com.matrixone.servlet.Framework;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;
import jakarta.json.spi.JsonProvider;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;
import jakarta.xml.ws.http.HTTPException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Map;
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
import javax.xml.parsers.ParserConfigurationException;
import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.AttributeTypeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.ErrorObject;
import matrix.db.JPO;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.Unit;
import matrix.db.UnitList;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;
import org.apache.commons.fileupload2.core.MultipartInput;
import org.apache.commons.fileupload2.core.ParameterParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * REST services on the dictionary.
 * Extension of Matrix REST service default usage.
 */
@Path("/")
public class IPLMDictionaryServices extends RestService
{
    /**
     * Used by the interface propagation, dictionary, import, export and index endpoints; many
     * older endpoints print to standard output with System.out or printStackTrace instead.
     */
    private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryServices.class);

    /**
     * Per-run durations in seconds, filled by perfTestOfAFunction and cleared at the start of each
     * profile, so it holds the runs of the latest profile made on this resource instance.
     */
    List<Double> timesTakenForTheAllTest = new ArrayList<Double>();

    final int _streamSize = 1000;

    /** Conversion factor to go from nanosecond to second. */
    static final double NANOSECOND_PER_SECOND = 1.0e9;

    /**
     * This method gives properties of a class or of listed classes.<br/>
     * Input example :<br/>
     * {"classes": [ "ASourceDoc", "SourceReleaseReport", "TopicFrequency", "SpeedPlot", "Curve", "LPFCurve", "NonExisting", "BackUpPlan", "ChartModel", "RotatingMachine", "Worker", "Task", "MachiningTestSample", "Pills", "MaturityAttributes"] }
     * 
     * @param classesJson : input list of classes
     * @param select : display only desired properties
     * @param filter : use a filter on the list of classes properties
     * @return JSON List of a classes properties details.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
    @Path("/class/properties")
    public Response getClassesProperties(@Context HttpServletRequest request, String classesJson,
            @QueryParam("$select") String select, @QueryParam("$filter") String filter,
            @QueryParam("info") boolean info, @QueryParam("sixw") boolean sixw)
    {
        // Stays null when authentication yields no context, and that null is what the method then
        // returns.
        Response response = null;

        JsonBuilderFactory factory = null;

        // A null or empty body is answered with 204 before anything is parsed or authenticated.
        if (classesJson == null || classesJson.isEmpty())
            return IPLMDicoUtils.returnError("No classes", 204);

        // This runs outside the try block, so whatever getItems throws reaches the caller instead
        // of being turned into one of the error answers below.
        ArrayList<String> classList = IPLMDicoUtils.getItems(classesJson, "classes");

        try
        {
            matrix.db.Context context = myNewAuthenticate(request);
            // The short form (full = false) gives the language code used both for the NLS Locale
            // and for the Content-Language header of the answer.
            String lang = getLanguage(context, request, false);
            Locale uLang = new Locale(lang);
            // When authentication yields no context, response stays null and null is returned.
            if (context != null)
            {
                // Stays true until at least one requested name resolves; if none do, the answer is
                // 501 with code "100" rather than an empty results array.
                boolean empty = true;

                // The factory comes from the provider cached on this request, so every builder
                // made here shares one provider.
                factory = myJsonObjectFactory(request);
                JsonObjectBuilder finalResults = factory.createObjectBuilder();
                JsonArrayBuilder classArrayBuilder = factory.createArrayBuilder();
                JsonObjectBuilder oneClassObjBuilder = null;
                IPLMDictionaryPublicItf dictionary = null;
                IPLMDictionaryPublicEntityItf classItf = null;

                // A fresh dictionary facade is created per request; nothing is cached across calls
                // in this method.
                dictionary = new IPLMDictionaryPublicFactory().getDictionary();

                // aggregation of all properties information in a JSon string
                for (String classname : classList)
                {
                    // A new object builder per requested name; it is only added to the results
                    // when the name resolves.
                    oneClassObjBuilder = factory.createObjectBuilder();
                    // Lookup order is class, then interface, then relation class; the first hit
                    // sets the "type" field, so a name known as both a class and an interface is
                    // reported as Class.
                    classItf = dictionary.getClass(context, classname, info);
                    if (null != classItf)
                    {
                        oneClassObjBuilder.add("type", IPLMDicoUtils.IPLMDicoTypes.Class.name());
                    }
                    else
                    {
                        // Reached only when no class of that name exists.
                        classItf = dictionary.getInterface(context, classname);
                        if (null != classItf)
                        {
                            oneClassObjBuilder.add("type", IPLMDicoUtils.IPLMDicoTypes.Interface.name());
                        }
                        else
                        {
                            // Reached only when neither a class nor an interface of that name
                            // exists; if this also fails, classItf stays null and the name is
                            // dropped without any error entry.
                            classItf = dictionary.getRelationClass(context, classname);
                            if (null != classItf)
                            {
                                oneClassObjBuilder.add("type", IPLMDicoUtils.IPLMDicoTypes.RelationClass.name());
                            }
                        }
                    }

                    // Names that resolved to nothing are skipped silently, so the results can be
                    // shorter than the input list.
                    if (null != classItf)
                    {
                        empty = false;
                        oneClassObjBuilder.add("name", classname);

                        // Passes true where getAttributesOfMetaType passes its inherited query
                        // flag.
                        List propertiesList = classItf.getAttributes(context, true);

                        JsonArrayBuilder propertiesArray = factory.createArrayBuilder();
                        // The per-attribute output, shaped by $select, $filter, info and sixw, is
                        // delegated to fillDictionaryAttrInfo, which appends into propertiesArray.
                        IPLMDicoUtils.fillDictionaryAttrInfo(context, factory, propertiesArray, propertiesList, uLang,
                                select, filter, info, sixw);

                        oneClassObjBuilder.add("properties", propertiesArray);

                        classArrayBuilder.add(oneClassObjBuilder);
                    }
                }

                // The results array is attached before the empty check, but when nothing resolved
                // the built object is discarded in favour of the error answer.
                finalResults.add("results", classArrayBuilder);
                if (empty)
                    response = IPLMDicoUtils.returnError("100", "Response is empty", 501);
                else
                    response = Response.ok(finalResults.build().toString()).header(HttpHeaders.CONTENT_LANGUAGE,
                            uLang.getLanguage()).build();
            }
            return response;
        }
        catch (JsonWebApplicationException jwae)
        {
            // This exception already carries a ready Response, which is passed back unchanged.
            return jwae.getResponse();
        }
        catch (MatrixException e)
        {
            // Dictionary access errors map to 500 with code "102"; any other failure below maps to
            // 500 with code "103".
            return IPLMDicoUtils.returnError("102", "Matrix error", e.getMessage(), "MatrixException", e, 500);
        }
        catch (Exception e)
        {
            return IPLMDicoUtils.returnError("103", "Error.", e.getMessage(), e.toString(), e, 500);
        }
    }

    /**
     * This method gives properties of one class.
     * 
     * @param className : name of the class
     * @param select : display only desired properties
     * @param filter : use a filter on the list of classes properties
     * @return JSON List of a classes properties details.
     */
    @GET
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
    @Path("/class/{className}/properties")
    public Response getClassProperties(@Context HttpServletRequest request, @PathParam(value = "className") String className,
            @QueryParam("$select") String select, @QueryParam("$filter") String filter,
            @QueryParam("info") boolean info, @QueryParam("sixw") boolean sixw)
    {
        // delegates to getClassesProperties with a one-class payload
        String payload = "";
        // The path name is pasted into a one-element "classes" array without JSON escaping, so it
        // must not contain quote or backslash characters for the body to parse.
        if (null != className && !className.isEmpty())
        {
            payload = "{\"classes\":[\"" + className + "\"]}";
        }

        // An empty or missing name leaves the payload empty, which getClassesProperties answers
        // with 204.
        return getClassesProperties(request, payload, select, filter, info, sixw);
    }

    /**
     * This method gives all dimensions with their unit.<br/>
     * No payload to provide in order to get all dimension list.
     * 
     * @param select : display only desired properties
     * @param filter : use a filter on the list of dimensions
     * @return JSON List of all Dimensions.
     */
    @GET
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
    @Path("/dimensions")
    public Response getDimensions(@Context HttpServletRequest request, @QueryParam("$select") String select,
            @QueryParam("$filter") String filter)
    {
        matrix.db.Context context = null;

        try
        {
            // Authentication comes first; its failures are answered before any dimension work,
            // with 401 unless a prepared JsonWebApplicationException response exists.
            context = myNewAuthenticate(request);
        }
        catch (JsonWebApplicationException jwae)
        {
            return jwae.getResponse();
        }
        catch (Exception e)
        {
            return IPLMDicoUtils.returnError("You have to authenticate", e.getMessage(), "IOException", e, 401);
        }
        String payload = "";
        // The two-letter language selects the dimension and unit NLS names.
        String lang = getLanguage(context, request, false);
        JSONBuilder finalResult = new JSONBuilder();
        try
        {
            // The private overload returns the dimensions as an already-serialized JSON array
            // string.
            payload = getDimensions(context, lang, select, filter);
        }
        catch (MatrixException e)
        {
            return IPLMDicoUtils.returnError("Problem with the recuperation of the dimension nls", e.getMessage(),
                    "Exception", e, 500);
        }

        // Throughout this class the true flag of addFieldInJSONObject is passed when the value is
        // already JSON text (an array, object, null or boolean literal) rather than a string to be
        // quoted.
        finalResult.addFieldInJSONObject("results", payload, true);

        return Response.ok(finalResult.finalizeJSONObject()).build();
    }

    /**
     * This method convert a value (one or more) from a dimension unit to another one.<br/>
     * Input values must have this form: <br/>
     * { "UnitFrom" : "micron" , "UnitTo" : "inch" , "Dimension" : "Length" , "Values": "2;3"}
     * 
     * @param payload : JSON input containing dimensions and values to convert
     * @param debugMode : use debug mode or not. It produce to a performance profile of the most consuming function.
     * @return converted values.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
    @Path("/dimensions/convertDim")
    public Response convertValue(@Context HttpServletRequest request, String payload,
            @QueryParam("debugMode") String debugMode)
    {
        // Add a payload "Data" Array for the rest of the implementation with the good former input payload for returning value
        if (payload != null && !payload.isEmpty())
            payload = "{\"Data\":[" + payload + "]}";

        // The single conversion object becomes the only element of a "Data" array, so the response
        // is the one-element "Response" array of convertValues; an empty body passes through and
        // is answered with 204 there.
        return convertValues(request, payload, debugMode);
    }

    /**
     * Converts one semicolon-separated list of values, read from the key "Value", and answers with
     * a flat object; when profiling, it times the "convertValue" endpoint rather than itself.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
    @Path("/dimensions/convertValue")
    @Deprecated
    public Response convertUnit(@Context HttpServletRequest request, String payload,
            @QueryParam("debugMode") String debugMode)
    {
        matrix.db.Context context = null;

        // Empty input is rejected before authentication with 204.
        if (payload == null || payload.isEmpty())
            return IPLMDicoUtils.returnError("No input values", 204);

        try
        {
            context = myNewAuthenticate(request);
        }
        catch (JsonWebApplicationException jwae)
        {
            return jwae.getResponse();
        }
        catch (Exception e)
        {
            return IPLMDicoUtils.returnError("100", "You have to authenticate", e.getMessage(), "Exception", e, 401);
        }

        JSONBuilder answer = new JSONBuilder();

        try
        {
            // Getting the json body post request corresponding of input
            // parameter
            JsonObject jObj = myJsonPayload(request, payload);
            // All four keys must be present; a missing one raises a plain Exception that ends in
            // the 500 answer with code "104".
            if (!(jObj.containsKey("UnitFrom") && jObj.containsKey("UnitTo") && jObj.containsKey("Dimension")
                    && jObj.containsKey("Value")))
                throw new Exception("Each convertion must contain : UnitFrom, UnitTo, Dimension and Value");

            // Whitespace is stripped from units and dimension, so a unit given as "double
            // millivolt" is matched as "doublemillivolt" against unit names and symbols.
            String unitFrom = jObj.getString("UnitFrom").replaceAll("\\s+", "");
            String unitTo = jObj.getString("UnitTo").replaceAll("\\s+", "");
            String dimension = jObj.getString("Dimension").replaceAll("\\s+", "");
            /**
             * remark : use of multiple values for Value. format is X,X;X1,X1; .... XN,XN
             */
            String Value = jObj.getString("Value");
            // One separator style per request: "1,5;2,25" uses commas, "1.5;2.25" uses dots, and
            // "1,5;2.0" is rejected.
            if (Value.contains(",") && Value.contains("."))
                throw new Exception("Values can only have one format : X,X or X.X");

            // The presence of any comma decides both how inputs are parsed and how outputs are
            // written.
            boolean comaDecimalSeparator = false;
            if (Value.contains(","))
                comaDecimalSeparator = true;

            // Each item between semicolons is converted on its own; String.split drops trailing
            // empty items, so "2;3;" gives two values.
            String[] values = Value.split(";");

            // The magnitude named by the dimension supplies the candidate units for both ends of
            // the conversion.
            IKweUnit[] units = KweInterfacesServices.getKweDictionary().findMagnitude(context, dimension).getUnits();
            IKweUnit fromUnit = null;
            IKweUnit toUnit = null;

            double V = 0.0;

            // A unit matches by name or by symbol; the scan stops once both ends are found. An
            // unmatched unit leaves fromUnit or toUnit null, so the first conversion throws and
            // the request ends in the 500 answer with code "104".
            for (IKweUnit u : units)
            {
                if (unitFrom.equals(u.getName()) || unitFrom.equals(u.getSymbol()))
                {
                    fromUnit = u;
                }
                if (unitTo.equals(u.getName()) || unitTo.equals(u.getSymbol()))
                {
                    toUnit = u;
                }
                if (null != toUnit && null != fromUnit)
                    break;
            }

            String convertValue = "";

            for (int i = 0; i < values.length; i++)
            {
                // Inner spaces are removed too, so "1 000" is read as "1000".
                String Vi = values[i].replaceAll("\\s+", "");
                // Blank items such as the middle of "2;;3" are skipped and produce no output item,
                // so input and output counts can differ.
                if (Vi.isEmpty() || Vi.equals("")) // Verification if a not empty value is written. If it is empty, no conversion is done
                    continue;

                // Double.parseDouble only understands dots, hence the swap before parsing.
                if (comaDecimalSeparator)
                    Vi = Vi.replace(",", ".");

                double Vfinal = Double.parseDouble(Vi);

                // fromUnit.convert maps the input value, and toUnit.value expresses that result in
                // the target unit.
                V = toUnit.value(fromUnit.convert(Vfinal));
                // String.format uses the default locale, which can itself write a comma; the
                // replace below forces the input's style, so 0.5 becomes "0.500000" for dot input
                // and "0,500000" for comma input.
                String stringConvertValue = String.format ("%.6f", V);
                if (comaDecimalSeparator)
                {
                    stringConvertValue = stringConvertValue.replace(".", ",");
                }
                else
                {
                    stringConvertValue = stringConvertValue.replace(",", ".");
                }
                // Results are joined with a trailing semicolon that is cut off after the loop.
                convertValue += stringConvertValue + ";";
            }

            // If no item produced output, the string is empty and substring(0, -1) throws; for
            // example a Value of ";" ends in the 500 answer with code "104".
            convertValue = convertValue.substring(0, convertValue.length() - 1);
            answer.addFieldInJSONObject("UnitFrom", unitFrom);
            answer.addFieldInJSONObject("UnitTo", unitTo);
            answer.addFieldInJSONObject("ValueToConvert", Value);
            answer.addFieldInJSONObject("ConvertValue", convertValue);
            // debug mode: performance profile of this service
            Class<?>[] classesInput = { HttpServletRequest.class, String.class, String.class };
            Object[] valuesInput = { request, payload, null };
            // Returns an empty string when debugMode is absent, so the Performances field is only
            // added in debug mode.
            String performances = perfTestOfAFunction("convertValue", debugMode, classesInput, valuesInput);
            if (null != performances && !performances.isEmpty())
            {
                answer.addFieldInJSONObject("Performances", performances, true);
                return Response.ok(answer.finalizeJSONObject()).build();
            }
        }
        catch (MatrixException e)
        {
            // Unknown dimensions surface here as MatrixException from the magnitude lookup,
            // answered with 500 and code "101".
            e.printStackTrace();
            return IPLMDicoUtils.returnError("101",
                    "Exception catch in convertUnit, probably because dimension does not exist.", e.getMessage(),
                    "MatrixException", e, 500);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("102", "Problem with the perfTestOfAFunction function for convertUnit.", e.getMessage(),
                    "NoSuchMethodException", e, 501);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("103", "Problem with the perfTestOfAFunction function for convertUnit.", e.getMessage(),
                    "SecurityException", e, 501);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("104", "Problem in convertUnit.", e.getMessage(), "Exception", e, 500);
        }
        // Normal answer without profiling data.
        return Response.ok(answer.finalizeJSONObject()).build();
    }

    /**
     * This method convert value (one or more) from a dimension unit to another one (from payload : a list)<br/>
     * Input value must have this form: <br/>
     * { "Data" : [ { "UnitFrom" : "micron" , "UnitTo" : "inch" , "Dimension" : "Length" , "Values": "2;3"},{ "UnitFrom" : "ampere" , "UnitTo" : "double millivolt" , "Dimension" : "ElectricCurrent" , "Value" : "1;2"} ] }
     * 
     * @param payload : JSON input containing dimensions and values to convert
     * @param debugMode : use debug mode or not. It produce to a performance profile of the most consuming function.
     * @return converted values.
     */
    @POST
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
    @Path("/dimensions/convertValues")
    public Response convertValues(@Context HttpServletRequest request, String payload,
            @QueryParam("debugMode") String debugMode)
    {
        matrix.db.Context context = null;

        if (payload == null || payload.isEmpty())
            return IPLMDicoUtils.returnError("No input values", 204);

        try
        {
            context = myNewAuthenticate(request);
        }
        catch (JsonWebApplicationException jwae)
        {
            return jwae.getResponse();
        }
        catch (Exception e)
        {
            return IPLMDicoUtils.returnError("100", "You have to authenticate", e.getMessage(), "Exception", e, 401);
        }

        JSONBuilder answer = new JSONBuilder();
        // The item builder collects one object per conversion into its array: the fields of the
        // current item are closed with finalizeJSONObject and pushed with addFieldInArray before
        // the next item starts.
        JSONBuilder item = new JSONBuilder();
        // Set when at least one item failed; it turns the final status into 206.
        boolean composedResponse = false;

        try
        {
            // Getting the json body post request corresponding of input
            // parameter
            JsonObject jObj = myJsonPayload(request, payload);
            // A body without "Data" fails the whole request with code "104".
            if (!jObj.containsKey("Data"))
                throw new Exception("The keys contained on the JSON are not good. The array with all the conversions must be contained in a Data variable");

            JsonArray ar = jObj.getJsonArray("Data");
            int i = 0;
            // Each item runs in its own try so one bad conversion does not stop the others; a
            // failure is written as {"ERROR": message} at the same position as its input.
            while (i < ar.size())
            {
                try
                {
                    JsonObject jDataObj = ar.getJsonObject(i);

                    // Either "Values" or the older "Value" key is accepted.
                    if (!(jDataObj.containsKey("UnitFrom") && jDataObj.containsKey("UnitTo")
                            && jDataObj.containsKey("Dimension") && (jDataObj.containsKey("Values") || jDataObj.containsKey("Value")))) //Old values
                        throw new Exception("Each convertion must contain : UnitFrom, UnitTo, Dimension and Value");

                    String unitFrom = jDataObj.getString("UnitFrom").replaceAll("\\s+", "");
                    String unitTo = jDataObj.getString("UnitTo").replaceAll("\\s+", "");
                    String dimension = jDataObj.getString("Dimension").replaceAll("\\s+", "");
                    /**
                     * remark : use of multiple values for Value. format is X,X;X1,X1; .... XN,XN
                     */
                    String Value = "";

                    // JsonObject.getString throws when the key is missing, which is what routes an
                    // item to the "Value" fallback; if neither key holds a string, the fallback
                    // throws and the item gets an ERROR entry.
                    try
                    {
                        Value = jDataObj.getString("Values");
                    }
                    catch (Exception e)
                    {
                        System.out.println("WARNING : Value instead of Values -> former version");
                        Value = jDataObj.getString("Value");
                    }

                    // Same separator rules as convertUnit: commas and dots cannot be mixed in one
                    // item.
                    if (Value.contains(",") && Value.contains("."))
                        throw new Exception("Values can only have one format : X,X or X.X");

                    boolean comaDecimalSeparator = false;
                    if (Value.contains(","))
                        comaDecimalSeparator = true;

                    String[] values = Value.split(";");

                    // An unknown dimension throws here and is recorded as that item's ERROR entry
                    // instead of failing the request.
                    IKweUnit[] units = KweInterfacesServices.getKweDictionary().findMagnitude(context, dimension)
                            .getUnits();
                    IKweUnit fromUnit = null;
                    IKweUnit toUnit = null;

                    double V = 0.0;

                    // Units match by name or symbol; an unmatched one leaves a null that makes the
                    // item fail at its first value.
                    for (IKweUnit u : units)
                    {
                        if (unitFrom.equals(u.getName()) || unitFrom.equals(u.getSymbol()))
                        {
                            fromUnit = u;
                        }
                        if (unitTo.equals(u.getName()) || unitTo.equals(u.getSymbol()))
                        {
                            toUnit = u;
                        }
                        if (null != toUnit && null != fromUnit)
                            break;
                    }

                    String convertValue = "";

                    for (int j = 0; j < values.length; j++)
                    {
                        String Vi = values[j].replaceAll("\\s+", "");
                        if (Vi.isEmpty() || Vi.equals("")) // Verification if a not empty value is written. If it is empty, no conversion is done
                            continue;

                        if (comaDecimalSeparator)
                            Vi = Vi.replace(",", ".");

                        double Vfinal = Double.parseDouble(Vi);

                        // The value is mapped from the source unit and re-expressed in the target
                        // unit.
                        V = toUnit.value(fromUnit.convert(Vfinal));
                        // Formatted with six decimals and then normalised to the separator style
                        // of the input, as in convertUnit.
                        String stringConvertValue = String.format ("%.6f", V);
                        if (comaDecimalSeparator)
                        {
                            stringConvertValue = stringConvertValue.replace(".", ",");
                        }
                        else
                        {
                            stringConvertValue = stringConvertValue.replace(",", ".");
                        }
                        convertValue += stringConvertValue + ";";
                    }

                    // An item whose values are all blank fails here and is reported as an ERROR
                    // entry.
                    convertValue = convertValue.substring(0, convertValue.length() - 1);
                    item.addFieldInJSONObject("UnitFrom", unitFrom);
                    item.addFieldInJSONObject("UnitTo", unitTo);
                    item.addFieldInJSONObject("ValuesToConvert", Value);
                    item.addFieldInJSONObject("ConvertedValues", convertValue);
                    // finalizeJSONObject closes this item's object so the next iteration starts
                    // with an empty one.
                    item.addFieldInArray(item.finalizeJSONObject(), true);
                }
                catch (Exception e)
                {
                    // The error message is written as a quoted string (false flag) at the failing
                    // item's position.
                    item.addFieldInJSONObject("ERROR", e.getMessage(), false);
                    item.addFieldInArray(item.finalizeJSONObject(), true);
                    composedResponse = true;
                    e.printStackTrace();
                }
                i++;
            }
            // The array of item results, in input order, is placed under "Response".
            answer.addFieldInJSONObject("Response", item.finalizeArray(), true);

            // debug mode: performance profile of this service
            Class<?>[] classesInput = { HttpServletRequest.class, String.class, String.class };
            // The timed calls get the same payload with debug null, so each timed run converts
            // every item again without profiling.
            Object[] valuesInput = { request, payload, null };
            String performances = perfTestOfAFunction("convertValues", debugMode, classesInput, valuesInput);
            if (null != performances && !performances.isEmpty())
            {
                answer.addFieldInJSONObject("Performances", performances, true);
                return Response.ok(answer.finalizeJSONObject()).build();
            }
        }
        catch (MatrixException e)
        {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("101",
                    "Exception catch in convertUnit, probably because dimension does not exist.", e.getMessage(),
                    "MatrixException", e, 500);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("102", "Problem with the perfTestOfAFunction function for convertUnit.", e.getMessage(),
                    "NoSuchMethodException", e, 501);
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("103", "Problem with the perfTestOfAFunction function for convertUnit.", e.getMessage(),
                    "SecurityException", e, 501);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("104", "Problem in convertUnit.", e.getMessage(), "Exception", e, 500);
        }
        Response response = null;
        // 206 Partial Content when at least one item failed, otherwise 200; both carry the full
        // array.
        if (composedResponse)
            response = Response.status(206).entity(answer.finalizeJSONObject()).build();
        else
            response = Response.ok(answer.finalizeJSONObject()).build();

        return response;
    }

    /**
     * From a classes/interface/relationClass list (in a payload), get all linked interfaces of each classes/interfaces/relationClass.
     * 
     * @param metaType : the type to be analyse (Class/Interface/RelationClass)
     * @param select : display only desired properties about interfaces
     * @param filter : use a filter on the list of each interfaces properties
     * @param payload : {classes/interfaces/relationclass:["ASourceDoc","BucketDoc","ChartModel"]}
     * @param debug : launch in debug mode. It returns a performance profile of the execution
     * @param isCustomerOnly : filter on customer interfaces (false by default)
     * @param displayAttributes : display the attributes of the interfaces (false by default)
     * @param noDeprecated : filter deprecated interfaces (false by default)
     * @param noAbstract : filter abstract interfaces (false by default)
     * @return JSON structure containing a list of json objects <br/>
     * { "name":"$NAME_OF_THE_CLASS/INTERFACE","type":"$TYPE","interfaces": [ ... ] }
     * @throws MatrixException
     */

    @POST
    @Path("/class/interfaces")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, "application/ds-json" })
    @Deprecated
    public Response getClassesInterfaces2(@Context HttpServletRequest request, @PathParam("metaType") String metaType,
            @QueryParam("$select") String select, @QueryParam("$filter") String filter, String payload,
            @QueryParam(value = "debugMode") String debug, @QueryParam(value = "customerOnly") boolean isCustomerOnly,
            @QueryParam(value = "displayAttributes") boolean displayAttributes, @QueryParam(value = "noDeprecated") boolean noDeprecated,
            @QueryParam(value = "noAbstract") boolean noAbstract) throws MatrixException
    {
        // The metaType parameter is not passed on; this forwards to getClassesInterfaces with the
        // remaining parameters unchanged.
        return getClassesInterfaces(request, select, filter, payload, debug, isCustomerOnly, displayAttributes, noDeprecated, noAbstract);
    }

    @POST
    @Path("/interfaces")
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, "application/ds-json" })
    public Response getClassesInterfaces(@Context HttpServletRequest request, @QueryParam("$select") String select,
            @QueryParam("$filter") String filter, String payload, @QueryParam("debugMode") String debug,
            @QueryParam("customerOnly") boolean isCustomerOnly, @QueryParam("displayAttributes") boolean displayAttributes,
            @QueryParam("noDeprecated") boolean noDeprecated, @QueryParam("noAbstract") boolean noAbstract) throws MatrixException
    {
        // An empty body is answered with 204 before authentication.
        if (payload == null || payload.isEmpty())
            return IPLMDicoUtils.returnError("No input values", 204);

        matrix.db.Context context = null;
        try
        {
            context = myNewAuthenticate(request);
        }
        catch (JsonWebApplicationException jwae)
        {
            return jwae.getResponse();
        }
        catch (Exception e)
        {
            return IPLMDicoUtils.returnError("100", "You have to authenticate", e.getMessage(), "Exception", e, 401);
        }

        // The short language selects the interface NLS names in the output.
        String lang = getLanguage(context, request, false);
        // Keys are "Kind:name"; a HashMap means the output order need not follow the input order,
        // and a name listed twice under the same kind yields one entry.
        Map<String, List> wtInterfaces = new HashMap<String, List>();
        try
        {
            JsonObject jsObj = myJsonPayload(request, payload);
            // Both "class" and "classes" are accepted; if both are present, only "class" is read.
            JsonArray classes = jsObj.getJsonArray("class");
            if (null == classes)
            {
                classes = jsObj.getJsonArray("classes");
            }

            if (classes != null)
            {
                String c = null;
                for (int i = 0; i < classes.size(); i++)
                {
                    c = classes.getString(i);
                    // An unknown name throws MatrixException, which fails the whole request with
                    // 500 and code "102" rather than skipping that name.
                    List lst = getClassInterfaces(context, c, "class");
                    wtInterfaces.put("Class:" + c, lst);
                }
            }

            JsonArray interfaces = jsObj.getJsonArray("interfaces");
            // "interfaces" takes precedence; "interface" is read only when the plural key is
            // absent.
            if (null == interfaces)
                interfaces = jsObj.getJsonArray("interface");
            if (interfaces != null)
            {
                String i = null;
                for (int k = 0; k < interfaces.size(); k++)
                {
                    i = interfaces.getString(k);
                    List lst = getClassInterfaces(context, i, "interface");
                    wtInterfaces.put("Interface:" + i, lst);
                }
            }

            // Only the lowercase key "relationclass" is read for relation classes.
            JsonArray relationClasses = jsObj.getJsonArray("relationclass");
            if (relationClasses != null)
            {
                String rel = null;
                for (int j = 0; j < relationClasses.size(); j++)
                {
                    rel = relationClasses.getString(j);
                    List lst = getClassInterfaces(context, rel, "relationclass");
                    // The "relationClass" prefix is what appears as the entry's "type" in the
                    // answer.
                    wtInterfaces.put("relationClass:" + rel, lst);
                }
            }
        }
        catch (MatrixException e)
        {
            // Problem in the recuperation of the interfaces
            return IPLMDicoUtils.returnError("102", "Problem with recuperation body informations or interfaces.", e.getMessage(),
                    "MatrixException", e, 500);
        }
        catch (Exception e)
        {
            // Problem in the recuperation of the body payload (not good architecture).
            return IPLMDicoUtils.returnError("105", "Problem with payload architecture.", e.getMessage(), "Exception", e, 500);
        }

        // Serialisation of the answer
        List lst = null;
        JSONBuilder listOfClassesInterfaces = new JSONBuilder();

        for (String key : wtInterfaces.keySet())
        {
            lst = wtInterfaces.get(key);
            // The key is split on ":", so for a name that itself contains a colon, keyName keeps
            // only the part before its first colon.
            String[] keys = key.split(":");
            String keyType = keys[0];
            String keyName = keys[1];
            // Applies the abstract, customer, deprecated, $filter and $select rules to this
            // entry's interface list and returns a JSON array string.
            String JSONofInterfaces = createJSONObjectOfInterfaces(context, lang, lst, request, select, filter, isCustomerOnly,
                    displayAttributes, noDeprecated, noAbstract);

            listOfClassesInterfaces.addFieldInJSONObject("name", keyName);
            listOfClassesInterfaces.addFieldInJSONObject("type", keyType);
            listOfClassesInterfaces.addFieldInJSONObject("interfaces", JSONofInterfaces, true);

            // Each entry is closed and pushed into the builder's array before the next key is
            // serialized.
            listOfClassesInterfaces.addFieldInArray(listOfClassesInterfaces.finalizeJSONObject(), true);
        }

        // Serialisation of multiple classes-interfaces
        JSONBuilder finalResult = new JSONBuilder();
        finalResult.addFieldInJSONObject("results", listOfClassesInterfaces.finalizeArray(), true);

        // debug mode: performance profile of this service
        Class<?> classesInput[] = new Class<?>[]
        { HttpServletRequest.class, String.class, String.class, String.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class };
        // Timed runs use the caller's select, filter and payload but null debug and all four flags
        // false, so profiling measures the unflagged listing.
        Object[] valuesInput = new Object[]
        { request, select, filter, payload, null, false, false, false, false };
        String performances = null;
        try
        {
            // Returns an empty string when debug is null, so no Performances field is added.
            performances = perfTestOfAFunction("getClassesInterfaces", debug, classesInput, valuesInput);
        }
        catch (NoSuchMethodException e)
        {
            return IPLMDicoUtils.returnError("103",
                    "Problem in perfTestOfAFunction of getClassesInterfaces. Try without the debug mode.", e.getMessage(),
                    "NoSuchMethodException", e, 501);
        }
        catch (SecurityException e)
        {
            return IPLMDicoUtils.returnError("104",
                    "Problem in perfTestOfAFunction of getClassesInterfaces. Try without the debug mode.", e.getMessage(),
                    "SecurityException", e, 501);
        }

        // Serialisation of the performances (debug mode only)
        if (null != performances && !performances.isEmpty())
        {
            // Profiling output is added as a raw JSON object next to "results".
            finalResult.addFieldInJSONObject("Performances", performances, true);
            return Response.ok(finalResult.finalizeJSONObject()).build();
        }

        return Response.ok(finalResult.finalizeJSONObject()).build();
    }

        /**
         * Times repeated reflective calls of a public endpoint. With debug null it returns "".
         * Otherwise the run count defaults to 50 and is replaced by debug when that is a 1-9 digit
         * positive number; for example debug "3" with runs of 2, 4 and 6 ms gives a full time of
         * 12000000, an average of 4000000 (both in nanoseconds) and a per-run list [0.002, 0.004,
         * 0.006] in seconds. An invocation failure returns a quoted JSON string instead of the
         * profile object.
         */
        private String perfTestOfAFunction(String nameOfFunction, String debug, Class<?>[] paramsClass,
                Object[] params) throws NoSuchMethodException, SecurityException
        {
                JSONBuilder json;
                if (debug != null)
                {
                        // getMethod finds public methods only, and paramsClass must match the
                        // declared parameter types exactly.
                        Method method = this.getClass().getMethod(nameOfFunction, paramsClass);
                        long nbrOfIteration = 0;
                        long timeA, timeB, fullTest = 0, average = 0;
                        long occurence = 50;

                        // A debug value that is not a count keeps the default number of runs
                        if (debug.matches("[0-9]{1,9}") && Integer.parseInt(debug) > 0) occurence = Integer.parseInt(debug);

                        // The shared list is emptied so it reports only this profile's runs.
                        timesTakenForTheAllTest.clear();
                        while (nbrOfIteration < occurence)
                        {
                                try
                                {
                                        timeA = System.nanoTime();
                                        // The endpoint is re-run with the caller's arguments;
                                        // callers pass null for its debug parameter, which keeps
                                        // it from profiling recursively.
                                        method.invoke(this, params);
                                        timeB = System.nanoTime();
                                        fullTest += timeB - timeA;
                                        // Stored in seconds, while fullTest and average stay in
                                        // nanoseconds.
                                        timesTakenForTheAllTest.add((timeB - timeA) / NANOSECOND_PER_SECOND);
                                        nbrOfIteration++;
                                }
                                catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                                {
                                        e.printStackTrace();
                                        return "\"An error occured in the perfTestOfAFunction, please try without the debug mode\"";
                                }
                        }

                        // Integer division; occurence is at least 1 here, so it cannot divide by
                        // zero.
                        average = fullTest / occurence;
                        json = new JSONBuilder();
                        json.addFieldInJSONObject("Full time of the test", Long.toString(fullTest));
                        json.addFieldInJSONObject("average time", Long.toString(average));
                        json.addFieldInJSONObject("occurence", Long.toString(occurence));
                        // The list's toString, such as "[0.002, 0.004]", is stored as a quoted
                        // string, not a JSON array.
                        json.addFieldInJSONObject("Time for each tests", timesTakenForTheAllTest.toString());
                        return json.finalizeJSONObject();
                }
                return "";
        }

        /**
         * Serializes interfaces into a JSON array string. Per interface: skip abstract ones when
         * noAbstract is set and non-customer ones when cutomerOnly is set, then deprecated ones
         * when noDeprecated is set, then any rejected by a filter; the remaining interfaces get
         * the selected fields and, when attributes is set, their attribute descriptions. Values
         * read for filtering (name, nlsName, automatic) are cached in locals and reused by the
         * select step.
         */
        private String createJSONObjectOfInterfaces(matrix.db.Context myNewContext, String language,
                List<IPLMDictionaryPublicInterfaceItf> interfacesList, HttpServletRequest req, String select,
                String filter, boolean cutomerOnly, boolean attributes, boolean noDeprecated, boolean noAbstract)
                throws MatrixException
        {
                JSONBuilder json = new JSONBuilder();
                // Reused for every interface; its array is closed with finalizeArray once per
                // interface before being attached.
                JSONBuilder attributesJSON = new JSONBuilder();

                // The select list and filter map are parsed once and applied to every interface.
                List<String> selectedCriterias = IPLMDicoUtils.getSelectList(select);
                HashMap<String, List<String>> filters = IPLMDicoUtils.getFilterMap(filter);
                boolean isFiltered = false;

                // The knowledge dictionary supplies the units used for attribute dimensions and
                // range conversion.
                IKweDictionary dictionary = KweInterfacesServices.getKweDictionary();

                for (IPLMDictionaryPublicInterfaceItf inter : interfacesList)
                {
                        isFiltered = false;
                        String name = "";
                        String nlsName = "";
                        String automatic = "";
                        // Both checks run before any other property is read, so skipped interfaces
                        // cost no further lookups.
                        if ((noAbstract && inter.isAbstract(myNewContext)) || (cutomerOnly && !inter.isCustomerInterface(myNewContext))) continue;

                        if (noDeprecated)
                        {
                                // "IPML.Deprecated" is read first; "Deprecated" is consulted only
                                // when the first is null, and only the exact value "Yes" hides the
                                // interface.
                                String attrDeprecated = inter.getPropertyValue(myNewContext, "IPML.Deprecated");
                                if (attrDeprecated == null) attrDeprecated = inter.getPropertyValue(myNewContext, "Deprecated");
                                if (attrDeprecated != null && attrDeprecated.equals("Yes")) continue;
                        }

                        if (filters != null)
                        {
                                for (String key : filters.keySet())
                                {
                                        // Recognised filter keys are name, nlsname and automatic;
                                        // other keys fall through the switch and filter nothing.
                                        switch (key)
                                        {
                                        case "name":
                                                if (name.isEmpty()) name = inter.getName();
                                                if (IPLMDicoUtils.isFiltered("name", name, filters)) isFiltered = true;
                                                break;
                                        case "nlsname":
                                                if (nlsName.isEmpty()) nlsName = inter.getNLSValue(myNewContext,
                                                        language, true);
                                                if (IPLMDicoUtils.isFiltered("nlsname", nlsName, filters))
                                                        isFiltered = true;
                                                break;
                                        case "automatic":
                                                if (automatic.isEmpty())
                                                {
                                                        // The flag is cached as "Yes" or "No" so the select
                                                        // step below can reuse it.
                                                        if (inter.isAutomaticDeploymentInterface(myNewContext))
                                                                automatic = "Yes";
                                                        else automatic = "No";
                                                }
                                                if (IPLMDicoUtils.isFiltered("automatic", automatic, filters))
                                                        isFiltered = true;
                                                break;
                                        }
                                }
                        }

                        // A true result from isFiltered on any filter key drops the interface.
                        if (isFiltered == true) continue;

                        if (IPLMDicoUtils.isSelected("name", selectedCriterias))
                        {
                                if (name.isEmpty()) name = inter.getName();
                                json.addFieldInJSONObject("name", name);
                        }

                        if (IPLMDicoUtils.isSelected("nlsname", selectedCriterias))
                        {
                                if (nlsName.isEmpty()) nlsName = inter.getNLSValue(myNewContext, language, true);
                                json.addFieldInJSONObject("nlsName", nlsName);
                        }

                        if (IPLMDicoUtils.isSelected("lang", selectedCriterias))
                                json.addFieldInJSONObject("lang", language);

                        // The "automatic" field is written only when the flag is Yes; an interface
                        // with No gets no automatic field.
                        if (IPLMDicoUtils.isSelected("automatic", selectedCriterias))
                        {
                                if (automatic.isEmpty())
                                {
                                        if (inter.isAutomaticDeploymentInterface(myNewContext))
                                                json.addFieldInJSONObject("automatic", "Yes");
                                }
                                else
                                {
                                        if (automatic.equals("Yes")) json.addFieldInJSONObject("automatic", "Yes");
                                }
                        }

                        if (attributes)
                        {

                                // Passes true for the same parameter that getAttributesOfMetaType
                                // fills with its inherited flag.
                                List<IPLMDictionaryPublicAttributeItf> attrs = inter.getAttributes(myNewContext, true);

                                for (IPLMDictionaryPublicAttributeItf attr : attrs)
                                {
                                        if (noDeprecated)
                                        {
                                                // Attributes follow the same deprecation rule as
                                                // interfaces: "IPML.Deprecated", then "Deprecated",
                                                // and only "Yes" hides.
                                                String attrDeprecated = attr.getPropertyValue(myNewContext,
                                                        "IPML.Deprecated");
                                                if (attrDeprecated == null) attrDeprecated = attr
                                                        .getPropertyValue(myNewContext, "Deprecated");
                                                if (attrDeprecated != null && attrDeprecated.equals("Yes")) continue;

                                        }
                                        attributesJSON.addFieldInJSONObject("name", attr.getName());
                                        attributesJSON.addFieldInJSONObject("path", attr.getFullName(myNewContext));
                                        attributesJSON.addFieldInJSONObject("maxLength", attr.getMaxLength(myNewContext));
                                        attributesJSON.addFieldInJSONObject("nlsName", attr.getNLSValue(myNewContext, ""));
                                        String defaultValue = attr.getDefaultValue(myNewContext);
                                        // A missing default is written as the JSON literal null
                                        // through the raw-value flag rather than as a string.
                                        if (defaultValue != null)
                                                attributesJSON.addFieldInJSONObject("default", defaultValue);
                                        else
                                                attributesJSON.addFieldInJSONObject("default", defaultValue, true);
                                        attributesJSON.addFieldInJSONObject("Primitive", attr.getPrimitive(myNewContext));
                                        // Written as raw JSON booleans, not quoted strings.
                                        attributesJSON.addFieldInJSONObject("multiLine", attr.isMultiline(myNewContext) ? "true" : "false", true);
                                        attributesJSON.addFieldInJSONObject("multiValue", attr.isMultiValuated(myNewContext) ? "true" : "false", true);
                                        String dimension = attr.getDimension(myNewContext);
                                        String dimensionType = "";
                                        IKweUnit symbol = null;
                                        IKweMagnitude kweMagnitude = null;
                                        // For a dimensioned attribute, DimensionType is "DSDim_"
                                        // plus the dimension name, and Dimension holds the symbol
                                        // of the preferred unit or, when no preferred unit is set,
                                        // of the magnitude's MKS unit.
                                        if (dimension != null && !dimension.equals(""))
                                        {
                                                dimensionType = "DSDim_" + dimension;
                                                String unitName = attr.getPreferredUnit(myNewContext);
                                                attributesJSON.addFieldInJSONObject("UnitName", unitName);
                                                // An empty preferred unit means the MKS unit of the
                                                // magnitude is used as the display unit.
                                                if (unitName.isEmpty())
                                                {
                                                        kweMagnitude = dictionary.findMagnitude(myNewContext, dimension);
                                                        symbol = kweMagnitude.getMKSUnit();
                                                }
                                                else symbol = dictionary.findUnit(myNewContext, unitName);
                                                attributesJSON.addFieldInJSONObject("Dimension", symbol.getSymbol());
                                        }
                                        // Written for every attribute; an empty string means the
                                        // attribute has no dimension.
                                        attributesJSON.addFieldInJSONObject("DimensionType", dimensionType);
                                        // Dimensioned ranges are re-expressed as numbers in the
                                        // display unit under "ranges"; other ranges are listed
                                        // as-is under "ranges" with their translations under
                                        // "rangesNls".
                                        if (attr.hasRangeDefined(myNewContext))
                                        {
                                                JSONBuilder rangesJSON = new JSONBuilder();
                                                JSONBuilder ranges2JSON = new JSONBuilder();
                                                attributesJSON.addFieldInJSONObject("hasRange", "true", true);
                                                List<String> ranges = attr.getAuthorizedValues(myNewContext);
                                                for (String range : ranges)
                                                        rangesJSON.addFieldInArray(range);
                                                if (dimension != null && !dimension.equals(""))
                                                {
                                                        // The magnitude may already have been fetched above
                                                        // when no preferred unit was set; it is only looked
                                                        // up again when still null.
                                                        if (null == kweMagnitude)
                                                                kweMagnitude = dictionary.findMagnitude(myNewContext,
                                                                        dimension);
                                                        IKweUnit fromSymbol = kweMagnitude.getMKSUnit();
                                                        // Each range value must parse as a number in the MKS
                                                        // unit; it is converted from the MKS unit and
                                                        // written in the display unit chosen above.
                                                        for (String range : ranges)
                                                                ranges2JSON.addFieldInArray(Double.toString(symbol
                                                                        .value(fromSymbol.convert(Double
                                                                                .parseDouble(range)))));
                                                        attributesJSON.addFieldInJSONObject("ranges", ranges2JSON
                                                                .finalizeArray(), true);
                                                }
                                                else
                                                {
                                                        attributesJSON.addFieldInJSONObject("ranges", rangesJSON
                                                                .finalizeArray(), true);
                                                        // Range translations use the request language and
                                                        // keep the same order as the raw ranges.
                                                        for (String range : ranges)
                                                                ranges2JSON.addFieldInArray(attr.getNLSValueForRange(
                                                                        myNewContext, range, language));
                                                        attributesJSON.addFieldInJSONObject("rangesNls", ranges2JSON
                                                                .finalizeArray(), true);
                                                }
                                        }
                                        attributesJSON.addFieldInJSONObject("HasDefault", attr.hasDefault(myNewContext)
                                                ? "Yes" : "No");
                                        // The attribute object is closed and appended; after the
                                        // loop the array is attached to the current interface.
                                        attributesJSON.addFieldInArray(attributesJSON.finalizeJSONObject(), true);
                                }
                                json.addFieldInJSONObject("attributes", attributesJSON.finalizeArray(), true);
                        }
                        // Each surviving interface object is appended to the result array.
                        json.addFieldInArray(json.finalizeJSONObject(), true);
                }
                return json.finalizeArray();
        }

        /**
         * Return the interfaces as JSON of a class
         *
         * @param request
         * @param className
         */
        @GET
        @Path("/{className}/interfaces")
        @Produces(
        {
                        "application/json", "application/xml", "application/ds-json"
        })
        @Deprecated
        public Response getClassInterfaces2(@Context HttpServletRequest request, @PathParam("className") String className,
                @QueryParam("$select") String select, @QueryParam("$filter") String filter,
                @QueryParam("customerOnly") boolean cutomerOnly, @QueryParam("displayAttributes") boolean attributes,
                @QueryParam("noDeprecated") boolean noDeprecated, @QueryParam("noAbstract") boolean noAbstract)
        {
                // Class-only variant of the interface listing; an empty name is answered with 204.
                if (className == null || className.isEmpty()) return IPLMDicoUtils.returnError("No input values", 204);
                matrix.db.Context myNewContext = null;
                Response res = null;
                try
                {
                        myNewContext = this.myNewAuthenticate(request);
                }
                catch (JsonWebApplicationException e1)
                {
                        return e1.getResponse();
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                        return IPLMDicoUtils.returnError("100", "You have to authenticate", e.getMessage(), "Exception",
                                e, 401);
                }
                String language = getLanguage(myNewContext, request, false);
                try
                {
                        // The interfaces of the class, with duplicate names removed.
                        List<IPLMDictionaryPublicInterfaceItf> interfacesList = getClassInterfaces(myNewContext,
                                className, "class");
                        // The same selection, filtering and attribute options as the POST listing
                        // apply here.
                        String interfacesJson = createJSONObjectOfInterfaces(myNewContext, language, interfacesList, request,
                                select, filter, cutomerOnly, attributes, noDeprecated, noAbstract);
                        JSONBuilder json = new JSONBuilder();
                        json.addFieldInJSONObject("name", className);
                        json.addFieldInJSONObject("type", "Class");
                        json.addFieldInJSONObject("interfaces", interfacesJson, true);
                        res = Response.ok(json.finalizeJSONObject()).build();
                }
                catch (MatrixException e)
                {
                        e.printStackTrace();
                        // An unknown class name is answered with 500 and code "102".
                        res = IPLMDicoUtils.returnError("102",
                                "Problem with recuperation body informations or interfaces.", e.getMessage(),
                                "MatrixException", e, 500);
                }
                return res;
        }

        /**
         * Return the interfaces of an element of the given metatype as a JSON
         *
         * @param request
         * @param metatype
         * @param className
         */
        @GET
        @Path("/{metaType}/{className}/interfaces")
        @Consumes(
        {
                        "application/json", "application/ds-json"
        })
        @Produces(
        {
                        "application/json", "application/ds-json"
        })
        public Response getClassInterfaces(@Context HttpServletRequest request, @PathParam("metaType") String metatype,
                @PathParam("className") String className, @QueryParam("$select") String select,
                @QueryParam("$filter") String filter, @QueryParam("customerOnly") boolean cutomerOnly,
                @QueryParam("displayAttributes") boolean attributes, @QueryParam("noDeprecated") boolean noDeprecated,
                @QueryParam("noAbstract") boolean noAbstract)
        {
                // Builds a one-entry body keyed by the lowercased metatype, so "Class",
                // "Interface" and "RelationClass" map to the keys getClassesInterfaces reads; any
                // other metatype produces a body with none of those keys and an empty results
                // array.
                String ids = "";
                if (null != className && !className.isEmpty())
                        ids = "{\"" + metatype.toLowerCase() + "\":[\"" + className + "\"]}";
                try
                {
                        // debug is passed as null, so this GET form never adds profiling output.
                        return getClassesInterfaces(request, select, filter, ids, null, cutomerOnly, attributes,
                                noDeprecated, noAbstract);
                }
                catch (MatrixException e)
                {
                        e.printStackTrace();
                        return IPLMDicoUtils.returnError("Problem with recuperation body informations or interfaces.",
                                e.getMessage(), "MatrixException", e, 500);
                }
        }

        @GET
        @Path("/{metaType}/{typeName}/getAttributes")
        @Produces(
        {
                        "application/json", "application/xml", "application/ds-json"
        })
        @Deprecated
        public Response getAttributesOfMetatype2(@Context HttpServletRequest request,
                @PathParam("metaType") String metaType, @PathParam("typeName") String typeName,
                @QueryParam("inherited") boolean inherited, @QueryParam("info") boolean info,
                @QueryParam("debugMode") String debugMode, @QueryParam("noFormat") boolean noFormat,
                @QueryParam("$select") String select, @QueryParam("$filter") String filter,
                @QueryParam("noDeprecated") boolean noDeprecated) throws MatrixException
        {
                // Forwards unchanged to getAttributesOfMetatype.
                return getAttributesOfMetatype(request, metaType, typeName, inherited, info, debugMode, noFormat, select,
                        filter, noDeprecated);
        }

        @GET
        @Path("/{metaType}/{typeName}/attributes")
        @Produces(
        {
                        "application/json", "application/xml", "application/ds-json"
        })
        public Response getAttributesOfMetatype(@Context HttpServletRequest request,
                @PathParam("metaType") String metaType, @PathParam("typeName") String typeName,
                @QueryParam("inherited") boolean inherited, @QueryParam("info") boolean info,
                @QueryParam("debugMode") String debugMode, @QueryParam("noFormat") boolean noFormat,
                @QueryParam("$select") String select, @QueryParam("$filter") String filter,
                @QueryParam("noDeprecated") boolean noDeprecated)
        {
                Response res = null;
                matrix.db.Context myNewContext = null;
                try
                {
                        myNewContext = this.myNewAuthenticate(request);
                        // Authentication and the listing share one try, so their failures are
                        // mapped by the same catch blocks.
                        res = getAttributesOfMetaType(myNewContext, request, metaType, typeName, select, filter, info,
                                inherited, noFormat, debugMode, noDeprecated);
                }
                catch (JsonWebApplicationException e)
                {
                        return e.getResponse();
                }
                catch (MatrixException e)
                {
                        // Dictionary errors not handled inside the listing are answered with 500
                        // and code "100".
                        return IPLMDicoUtils.returnError("100", "Server Error", e.getMessage(), "Matrix", e, 500);
                }
                catch (Exception e)
                {
                        // Any other exception, including one from the listing itself, is answered
                        // with 401 and code "200".
                        e.printStackTrace();
                        return IPLMDicoUtils.returnError("200", "You have to authenticate", e.getMessage(), "Exception",
                                e, 401);
                }
                return res;
        }

        /**
         * Resolves the named class, interface or relation class and lists its attributes in one of
         * three shapes: full property objects when info is set, objects with Name and NLS by
         * default, or bare name strings when noFormat is set. Unknown metatypes answer 501; an
         * unknown name answers 501 with code "101".
         */
        private Response getAttributesOfMetaType(matrix.db.Context myNewContext, HttpServletRequest req, String metaType,
                String typeName, String select, String filter, boolean info, boolean inherited, boolean noFormat,
                String debugMode, boolean noDeprecated) throws MatrixException
        {
                Response res = null;
                IPLMDictionaryPublicEntityItf types = null;
                IPLMDictionaryPublicItf dictionary = new IPLMDictionaryPublicFactory().getDictionary();

                JSONBuilder container = new JSONBuilder();
                JSONBuilder arrayAttrs = new JSONBuilder();

                List<IPLMDictionaryPublicAttributeItf> attrsList = new ArrayList<>();

                try
                {
                        // The metatype is matched case-insensitively.
                        switch (metaType.toLowerCase())
                        {
                        case "class":
                                IPLMDictionaryPublicEntityItf classes = dictionary.getClass(myNewContext, typeName);
                                if (classes == null)
                                {
                                        throw new MatrixException("No class with this name");
                                }
                                // When inherited is false, the attributes returned are decided by
                                // getAttributes; this code just passes the flag.
                                attrsList = classes.getAttributes(myNewContext, inherited);
                                types = classes;
                                break;
                        case "interface":
                                IPLMDictionaryPublicEntityItf interfaces = dictionary.getInterface(myNewContext,
                                        typeName);
                                if (interfaces == null)
                                {
                                        throw new MatrixException("No interface with this name");
                                }
                                attrsList = interfaces.getAttributes(myNewContext, inherited);
                                types = interfaces;
                                break;
                        case "relationclass":
                                IPLMDictionaryPublicEntityItf relations = dictionary.getRelationClass(
                                        myNewContext, typeName);
                                if (relations == null)
                                {
                                        throw new MatrixException("No relationclass with this name");
                                }
                                attrsList = relations.getAttributes(myNewContext, inherited);
                                types = relations;
                                break;
                        default:
                                // Returned directly, outside the catch below, with a message built
                                // from the raw metatype.
                                return IPLMDicoUtils.returnError("Type" + metaType + " not recognized", 501);
                        }
                }
                catch (MatrixException e)
                {
                        return IPLMDicoUtils.returnError("101",
                                "The " + metaType + " " + typeName + " has not been found.", e.getMessage(),
                                "MatrixException", e, 501);
                }

                // The full language form is requested here, unlike most endpoints, which use the
                // two-letter form.
                String language = getLanguage(myNewContext, req, true);
                String nlsNameOfTypes = types.getNLSValue(myNewContext, language, true);
                List<String> selectCriterias = IPLMDicoUtils.getSelectList(select);
                HashMap<String, List<String>> filters = IPLMDicoUtils.getFilterMap(filter);

                IPLMDictionaryPublicAttributeItf attr;

                for (Iterator<IPLMDictionaryPublicAttributeItf> iter = attrsList.iterator(); iter.hasNext();)
                {
                        attr = iter.next();

                        try
                        {
                                // The same deprecation rule as elsewhere in this class:
                                // "IPML.Deprecated", then "Deprecated", and only "Yes" skips the
                                // attribute.
                                if (noDeprecated)
                                {
                                        String attrDeprecated = attr.getPropertyValue(myNewContext, "IPML.Deprecated");
                                        if (attrDeprecated == null) attrDeprecated = attr.getPropertyValue(
                                                myNewContext, "Deprecated");
                                        if (attrDeprecated != null && attrDeprecated.equals("Yes")) continue;
                                }
                                if (info)
                                {
                                        // Returns null when the attribute fails one of the
                                        // filters, in which case nothing is appended.
                                        JSONBuilder attrJson = getAllPropertiesOfAttributeAsJSON2(myNewContext, req,
                                                attr, types, select, filter);
                                        if (null != attrJson) arrayAttrs.addFieldInArray(
                                                attrJson.finalizeJSONObject(), true);
                                }
                                else
                                {
                                        if (!noFormat)
                                        {
                                                String name, nls;
                                                boolean atLeastName = false;
                                                name = attr.getName();
                                                // In this default shape only the "name" and "nls"
                                                // filter keys are applied.
                                                if (IPLMDicoUtils.isFiltered("name", name, filters)) continue;
                                                nls = attr.getNLSValue(myNewContext, "", language, true);
                                                if (IPLMDicoUtils.isFiltered("nls", nls, filters)) continue;
                                                if (IPLMDicoUtils.isSelected("name", selectCriterias))
                                                {
                                                        arrayAttrs.addFieldInJSONObject("Name", name);
                                                        atLeastName = true;
                                                }
                                                if (IPLMDicoUtils.isSelected("nls", selectCriterias))
                                                {
                                                        arrayAttrs.addFieldInJSONObject("NLS", nls);
                                                        atLeastName = true;
                                                }
                                                // An attribute contributes an object only when name
                                                // or nls is selected; otherwise it leaves no entry
                                                // at all.
                                                if (atLeastName)
                                                        arrayAttrs.addFieldInArray(arrayAttrs.finalizeJSONObject(),
                                                                true);
                                        }
                                        else
                                        {
                                                if (!IPLMDicoUtils.isFiltered("name", attr.getName(), filters))
                                                {
                                                        // With noFormat, a null $select lists every
                                                        // unfiltered name, but a given $select must
                                                        // literally contain "name"; isSelected is not used
                                                        // here.
                                                        if (select == null || selectCriterias.contains("name"))
                                                                arrayAttrs.addFieldInArray(attr.getName());
                                                }
                                        }

                                }
                        }

                        catch (MatrixException e)
                        {
                                // A failure on one attribute aborts the whole listing with 501.
                                return IPLMDicoUtils.returnError("103",
                                        "A problem occurred when getting the full name of an attribute", e.getMessage(),
                                        "MatrixException", e, 501);
                        }
                        catch (Exception e)
                        {
                                return IPLMDicoUtils.returnError("104", "A problem occurred when getting the properties",
                                        e.getMessage(), "Exception", e, 501);
                        }
                }
                container.addFieldInJSONObject("Name", typeName);
                container.addFieldInJSONObject("NLSName", nlsNameOfTypes);
                container.addFieldInJSONObject("Attributes", arrayAttrs.finalizeArray(), true);

                // Debug mode for performances tests.
                String json = null;
                try
                {
                        // The Class array follows getAttributesOfMetatype's public signature; the
                        // debug slot is null so the timed runs do not profile again.
                        json = perfTestOfAFunction("getAttributesOfMetatype", debugMode, new Class[]
                        {
                                        HttpServletRequest.class, String.class, String.class, boolean.class,
                                        boolean.class, String.class, boolean.class, String.class, String.class,
                                        boolean.class
                        }, new Object[]
                        {
                                        req, metaType, typeName, inherited, info, null, noFormat, select, filter,
                                        noDeprecated
                        });
                }
                catch (NoSuchMethodException | SecurityException e)
                {
                        // Profiling lookup errors are only printed; the listing is still returned
                        // without Performances.
                        e.printStackTrace();
                }
                if (json != null && !json.isEmpty())
                {
                        container.addFieldInJSONObject("Performances", json, true);
                        res = Response.ok(container.finalizeJSONObject()).build();
                }
                else
                        res = Response.ok(container.finalizeJSONObject()).build();
                return res;
        }

        /**
         * Returns the interfaces returned by getExtendingInterfaces for the named entity, with
         * repeated names removed. An unrecognised type string matches no case, leaves entity null,
         * and yields an empty list instead of an error.
         */
        private List<IPLMDictionaryPublicInterfaceItf> getClassInterfaces(matrix.db.Context myNewContext, String typeName,
                String type) throws MatrixException
        {
                IPLMDictionaryPublicEntityItf entity = null;
                IPLMDictionaryPublicItf dictionary = new IPLMDictionaryPublicFactory().getDictionary();
                List<IPLMDictionaryPublicInterfaceItf> superInterfaces = new ArrayList<>();

                switch (type.toLowerCase())
                {
                case "class":
                        entity = dictionary.getClass(myNewContext, typeName);
                        if (entity == null)
                        {
                                throw new MatrixException("No class with this name : " + typeName);
                        }
                        break;
                case "interface":
                        entity = dictionary.getInterface(myNewContext, typeName);
                        if (entity == null)
                        {
                                throw new MatrixException("No interface with this name : " + typeName);
                        }
                        break;
                case "relationclass":
                        entity = dictionary.getRelationClass(myNewContext, typeName);
                        if (entity == null)
                        {
                                throw new MatrixException("No relationclass with this name : " + typeName);
                        }
                        break;
                }
                // The three true flags and the final 1 are passed to getExtendingInterfaces as-is.
                if (entity != null) superInterfaces.addAll(entity.getExtendingInterfaces(myNewContext, true,
                        true, true, 1));

                // Drop interfaces whose name was already seen
                Set<String> seenNames = new HashSet<>();
                for (Iterator<IPLMDictionaryPublicInterfaceItf> iter = superInterfaces.iterator(); iter.hasNext();)
                {
                        // Set.add returns false for a name already seen, so only the first
                        // interface of a given name stays, in its original position.
                        if (!seenNames.add(iter.next().getName())) iter.remove();
                }
                return superInterfaces;
        }

    // Get the requested attributes of each type given in the payload
    @Path("/properties")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getAttributesInfo(@Context HttpServletRequest request,
                                      String payload ,
                                      @QueryParam("$select") String select ,
                                      @QueryParam("$filter") String filter) {
        System.out.println("DicoRestService.getAttributesInfo START");
        // Keyed by type name; a type listed twice keeps only its last attribute list.
        HashMap<String, String[]> attributesMap = new HashMap<>();

        if (payload != null && !payload.isEmpty()) {
            try {
                // The body must be a top-level JSON array of objects such as {"type": "...",
                // "attributes": ["...", "..."]}.
                JsonArray types = myJsonPayloads(request, payload);
                for (int i = 0 ;i< types.size(); i++){
                    JsonObject typeObj = types.getJsonObject(i);
                    String typeName = typeObj.getString("type");
                    JsonArray attributes = typeObj.getJsonArray("attributes");
                    String[] attributeNames = new String[attributes.size()];
                    for (int j = 0 ;j< attributes.size(); j++){
                        attributeNames[j] = attributes.getString(j);
                    }
                    attributesMap.put(typeName, attributeNames);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parsing happens before authentication, so a malformed body is answered with 500
                // and code "100" even for a caller who is not authenticated.
                return IPLMDicoUtils.returnError("100", "Error during JSON parsing", e.getMessage(), "Exception", e, 500);
            }

            matrix.db.Context ctx;
            try {
                ctx = myNewAuthenticate(request);
            }catch (JsonWebApplicationException e) {
                return e.getResponse();
            }catch (Exception e) {
                return IPLMDicoUtils.returnError("101", "You have to authenticate", e.getMessage(), "Exception", e, 401);
            }
            // The private overload resolves each type as a class, an interface or a relation class
            // and reports the listed attributes.
            Response resp = getAttributesInfo(ctx, attributesMap, select, filter);
            System.out.println("DicoRestService.getAttributesInfo END");
            return resp;
        }
        // Reached only for an empty or missing body.
        return IPLMDicoUtils.returnError("No input values", 204);
    }

    @Path("/getAttributesInfo")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    @Deprecated
    public Response getAttributesInfo2(@Context HttpServletRequest request,
                                       String payload ,
                                       @QueryParam("$select") String select ,
                                       @QueryParam("$filter") String filter) {
        return getAttributesInfo(request, payload, select, filter);
    }

    // Get the information of each type given in the payload
    @Path("/getTypeInfo")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getTypeInfo(@Context HttpServletRequest request,
                                String payload ,
                                @QueryParam("$select") String select ,
                                @QueryParam("$filter") String filter ,
                                @QueryParam("includeDeprecated") boolean includeDeprecated ,
                                @QueryParam("parentInfo") boolean parentInfo) {
        System.out.println("IPLMDictionaryServices.getTypeInfo START");
        List<String> listTypes = new ArrayList();

        if (payload != null && !payload.isEmpty()) {
            try {
                // The body is a JSON array of type name strings; any non-string element throws and
                // ends in the 500 answer.
                JsonArray types = myJsonPayloads(request, payload);
                for (int i = 0 ;i< types.size(); i++){
                    listTypes.add(types.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return IPLMDicoUtils.returnError("Problem during JSON parsing", e.getMessage(), "Exception", e, 500);
            }

            matrix.db.Context ctx;
            try {
                ctx = myNewAuthenticate(request);
            }catch (JsonWebApplicationException e) {
                return e.getResponse();
            }catch (Exception e) {
                return IPLMDicoUtils.returnError("101", "You have to authenticate", e.getMessage(), "Exception", e, 401);
            }
            // The private overload adds the derived, non-abstract types of each listed type;
            // includeDeprecated and parentInfo are passed on.
            Response resp = getTypeInfo(ctx, myJsonObjectFactory(request), listTypes, select, filter, includeDeprecated, parentInfo);
            System.out.println("DicoRestService.getTypeInfo END");
            return resp;
        }
        return IPLMDicoUtils.returnError("No input values", 204);
    }

    // Get the type extensions
    @Path("/typesExtensions")
    @GET
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getTypesExtensions(@Context HttpServletRequest request,
                                       @QueryParam("indexURL") String indexURL) {
        // Only used for the timing lines printed when ADL_ODT_UUID is set.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy hh:mm:ss");
        Date startDate = new Date();
        System.out.println(startDate.toString() + " :>> Starting webservice /typesExtensions?indexURL=" + indexURL);
        if (System.getenv("ADL_ODT_UUID") != null) {
            Date beginDate = new Date();
            System.out.println("/typesExtensions begin at " + sdf.format(beginDate));
        }
        // Kept as 204 only if no later step replaces it; every path below either returns early or
        // assigns a new response.
        Response resp = Response.status(204).build();

        matrix.db.Context ctx;
        Date authDate;
        try {
            ctx = myNewAuthenticate(request);
            authDate = new Date();
            // Logs the thread, tenant, user and role of the authenticated context.
            System.out.println(authDate.toString() + " [ThreadID=" + Thread.currentThread().getId() + ",tenantID="
                    + ctx.getTenant() + " -- " + ctx.getTenantUid() + ",userID=" + ctx.getUser() + ",role="
                    + ctx.getRole() + "]:>> Authenticate");
        }catch (JsonWebApplicationException e) {
            e.printStackTrace();
            return e.getResponse();
        }catch (MatrixException e) {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("172", "Error with context", e.getMessage(), "MatrixException", e, 401);
        }catch (Exception e) {
            e.printStackTrace();
            return IPLMDicoUtils.returnError("1723", "Error with context", e.getMessage(), "Exception", e, 401);
        }

        try {
            // The "Result" entry of the map returned by getTypesExt becomes the body; the tenant's
            // FTS URL and the short language are passed along.
            resp = Response.ok(IPLMDicoUtils.getTypesExt(ctx,
                    getLanguage(ctx, request, false), true, IPLMDicoUtils.getFTSURL(ctx, ctx.getTenant()), null).get("Result"))
                    .build();
            // The elapsed time is measured from authentication, not from the start of the request;
            // for example authentication at t and completion at t+350 ms logs "350ms long".
            if (System.getenv("ADL_ODT_UUID") != null) {
                Date endDate = new Date();
                System.out.println("/typesExtensions end at " + sdf.format(endDate) + " or an execution of "
                        + (endDate.getTime() - authDate.getTime()) + "ms long");
            }
        } catch (MatrixException e) {
            e.printStackTrace();
            resp = IPLMDicoUtils.returnError("173", "Matrix Exception", e.getMessage(), "MatrixException", e, 500);
        } catch (IOException e) {
            e.printStackTrace();
            resp = IPLMDicoUtils.returnError("174", "File reading exception", e.getMessage(), "IOException", e, 500);
        } catch (SAXException e) {
            e.printStackTrace();
            resp = IPLMDicoUtils.returnError("174", "SAX Exception", e.getMessage(), "SAXException", e, 500);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            resp = IPLMDicoUtils.returnError("175", "Error during parsing", e.getMessage(),
                    "ParserConfigurationException", e, 500);
        } catch (Exception e) {
            e.printStackTrace();
            resp = IPLMDicoUtils.returnError("176", "Error in web service", e.getMessage(), "Exception", e, 500);
        }
        return resp ;
    }

    // Propagate the properties given in the payload
    @Path("/propagateProperties")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response propagateProperties(@Context HttpServletRequest request,
                                        String payload ,
                                        @QueryParam("admin") boolean isAdmin ,
                                        @QueryParam("mode") @DefaultValue("1") int mode) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy hh:mm:ss");
        Date startDate = new Date();
        System.out.println(startDate.toString() + " :>> Starting webservice /propagateProperties");
        if (System.getenv("ADL_ODT_UUID") != null) {
            Date beginDate = new Date();
            System.out.println("/propagateProperties begin at " + sdf.format(beginDate));
        }
        matrix.db.Context ctx = null;
        // Any of the branches below replaces this placeholder.
        Response resp = Response.status(204).build();
        boolean contextPushed = false;

        try {
            // The body must be a JSON array; parsing happens before authentication, so a malformed
            // body falls into the generic catch and is answered with 401 and code "102".
            JsonArray properties = myJsonPayloads(request, payload);
            ctx = myNewAuthenticate(request);
            Date authDate = new Date();
            System.out.println(authDate.toString() + " [ThreadID=" + Thread.currentThread().getId()
                    + ",tenantID=" + ctx.getTenant() + " -- " + ctx.getTenantUid() + ",userID="
                    + ctx.getUser() + ",role=" + ctx.getRole() + "]:>> Authenticated");
            // The array is passed on re-serialized as a string, together with mode (1 by default)
            // and the admin flag.
            resp = Response.ok(IPLMDicoUtils.propagateAttributes(ctx,
                    properties.toString(), true, mode, isAdmin).get("Result")).build();
            if (System.getenv("ADL_ODT_UUID") != null) {
                Date endDate = new Date();
                System.out.println("/propagateProperties end at " + sdf.format(endDate)
                        + " or an execution of " + (endDate.getTime() - authDate.getTime()) + "ms long");
            }
        } catch (JsonWebApplicationException e) {
            e.printStackTrace();
            resp = e.getResponse();
        } catch (MatrixException e) {
            e.printStackTrace();
            resp = IPLMDicoUtils.returnError("101", "Error", e.getMessage(), "MatrixException", e, 401);
        } catch (Exception e) {
            e.printStackTrace();
            resp = IPLMDicoUtils.returnError("102", "Error", e.getMessage(), "Exception", e, 401);
        } finally {
            try {
                if (contextPushed) {
                    ContextUtil.popContext(ctx);
                }
            } catch (FrameworkException e) {
                e.printStackTrace();
                resp = IPLMDicoUtils.returnError("103", "Error during the final pop context", e.getMessage(),
                        "MatrixException", e, 403);
            }
        }
        return resp ;
    }

    // Get the number of types with no change access
    @Path("/getNoChangeType")
    @GET
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getNoChangeType(@Context HttpServletRequest request) {
        SimpleDateFormat sdf = new SimpleDateFormat("[dd-MM-yy hh:mm:ss.SSS]");
        Date startDate = new Date();
        System.out.println("/getNoChangeType begin at " + sdf.format(startDate));
        Response resp = Response.status(204).build();

        try {
            // The context from myNewAuthenticate is passed through myWidgetAuthenticate with
            // false; the returned count becomes the plain-text integer body.
            resp = Response.ok(Integer.toString(IPLMDicoUtils.getNoChangeTypesAccessObj(
                    IPLMDicoUtils.myWidgetAuthenticate(myNewAuthenticate(request), false)))).build();
            Date endDate = new Date();
            // Logs the elapsed milliseconds of the count.
            System.out.println("/getNoChangeType end at " + sdf.format(endDate) + " or an execution of "
                    + (endDate.getTime() - startDate.getTime()) + "ms long");
        } catch (JsonWebApplicationException jwae) {
            resp = jwae.getResponse();
        } catch (MatrixException me) {
            resp = IPLMDicoUtils.returnError("101", "You have to authenticate", me.getMessage(), "MatrixException", me, 401);
        } catch (Exception e) {
            resp = IPLMDicoUtils.returnError("102", "Error", e.getMessage(), "Exception", e, 500);
        }
        return resp ;
    }
    
    // Get the interfaces of objects 
    @Path("/object/interfaces")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getObjectInterfaces(@Context HttpServletRequest request,
                                        String payload , 
                                        @QueryParam("customerOnly") boolean customerOnly ,
                                        @QueryParam("isRoleChecked") boolean isRoleChecked) {
        
        Response resp = Response.status(204).build();
        
        String lng;
        boolean rolePermitted = true;
        
        // Everything below, including authentication, is inside this branch; an empty body skips
        // straight to the 204 answer at the end.
        if (payload != null && !payload.isEmpty()) {

        matrix.db.Context ctx;
        try {
            ctx = myNewAuthenticate(request);
        }catch (JsonWebApplicationException e) {
            return e.getResponse();
        }catch (Exception e) {
            return IPLMDicoUtils.returnError("100", "You have to authenticate", e.getMessage(), "Exception", e, 401);
        }
        // With isRoleChecked, a JPO method decides whether the context's role may use this
        // service; the call's result is cast to boolean.
        if (isRoleChecked){
            try{
                rolePermitted = (boolean) JPO.invoke(ctx, "emxQualificationProgram", null , "customerExtCmdAccessWithRole", null, Boolean.class);
            } catch (MatrixException e) {
                return IPLMDicoUtils.returnError("1001", "Problem with role authentification ", e.getMessage(), "MatrixException", e, 401);
            }
        }
        if (!rolePermitted){
            // A refused role is answered with 401 and code "1002", naming the context's role.
            return IPLMDicoUtils.returnError("1002", "App not authorized for role : " + ctx.getRole() , 401);
        }
        try {
            JsonObject jobjPayload = myJsonPayload(request, payload);
            // The body must be {"objects": [physical ids]}; a missing key makes objects null, and
            // the loop throws into the generic 401 answer.
            JsonArray objects = jobjPayload.getJsonArray("objects");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            
            lng = getLanguage(ctx, request, false);
            
            // customerOnly limits the listed interfaces to customer interfaces.
            JsonObject response = getObjectInterfaces(ctx, myJsonObjectFactory(request), listObjets , lng , customerOnly);

            resp = Response.ok(response).build();
            
        } catch (MatrixException me) {
        // Dictionary errors are answered with 500 and code "102" and no exception attached;
        // anything else becomes 401 with code "101".
        resp = IPLMDicoUtils.returnError("102", "An error is returned from web service" , me.getMessage(), "MatrixException", null, 500);
        } catch (Exception e) {
            resp = IPLMDicoUtils.returnError("101", "You are unauthorized to access the resource, please refresh the "
                    + "webpage to login and try again", e.getMessage(), "Exception", e, 401);
        }
        
        }
        else {
            resp = IPLMDicoUtils.returnError("No input values", 204);
        }
        return resp ;
    }
    
    // Get the interfaces of relations 
    @Path("/relation/interfaces")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response getRelationInterfaces(@Context HttpServletRequest request,
                                          String payload , 
                                          @QueryParam("customerOnly") boolean customerOnly ,
                                          @QueryParam("isRoleChecked") boolean isRoleChecked) {
        
        Response resp = Response.status(204).build();
        
        String lng;
        boolean rolePermitted = true;
        
        if (payload != null && !payload.isEmpty()) {

        matrix.db.Context ctx;
        try {
            ctx = myNewAuthenticate(request);
        }catch (JsonWebApplicationException e) {
            return e.getResponse();
        }catch (Exception e) {
            return IPLMDicoUtils.returnError("100", "You have to authenticate", e.getMessage(), "Exception", e, 401);
        }
        // Same optional role gate as the object variant.
        if (isRoleChecked){
            try{
                rolePermitted = (boolean) JPO.invoke(ctx, "emxQualificationProgram", null , "customerExtCmdAccessWithRole", null, Boolean.class);
            } catch (MatrixException e) {
                return IPLMDicoUtils.returnError("1001", "Problem with role authentification ", e.getMessage(), "MatrixException", e, 401);
            }
        }
        if (!rolePermitted){
            return IPLMDicoUtils.returnError("1002", "App not authorized for role : " + ctx.getRole() , 401);
        }
        
        try{
            JsonObject jobjPayload = myJsonPayload(request, payload);
            // The body must be {"connections": [relationship physical ids]}.
            JsonArray connections = jobjPayload.getJsonArray("connections");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< connections.size(); i++){
                listObjets.add(connections.getString(i));
            }
            
            lng = getLanguage(ctx, request, false);
            
            // customerOnly limits the listed interfaces to customer interfaces.
            JsonObject response = getRelationInterfaces(ctx, myJsonObjectFactory(request), listObjets , lng , customerOnly);

            resp = Response.ok(response).build();
            
        } catch (MatrixException me) {
        resp = IPLMDicoUtils.returnError("102", "An error is returned from web service" , me.getMessage(), "MatrixException", null, 500);
        } catch (Exception e) {
            resp = IPLMDicoUtils.returnError("101", "You are unauthorized to access the resource, please refresh the "
                    + "webpage to login and try again", e.getMessage(), "Exception", e, 401);
        }
        
        }
        else {
            resp = IPLMDicoUtils.returnError("No input values", 204);
        }
        return resp ;
    }
    
    // Add the interfaces to objects
    @Path("/object/addInterfaces")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response addObjInterfaces(@Context HttpServletRequest request,
                                  String payload ) {
        Response resp = Response.status(204).build();

        try {
            // Parsing runs before authentication; the body is {"interfaces": {interfaceName:
            // {attribute values...}}, "phyIDS": [physical ids]}.
            JsonObject jobjPayload = myJsonPayload(request, payload);
            JsonObject interfaces = jobjPayload.getJsonObject("interfaces");
            JsonArray objects = jobjPayload.getJsonArray("phyIDS");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            matrix.db.Context ctx;
            ctx = myNewAuthenticate(request);
            
            // Each id is handled in its own transaction; success returns an empty JSON object.
            JsonObject response = addInterfaces(ctx, myJsonObjectFactory(request), listObjets, interfaces , "bus" );

            resp = Response.ok(response).build();
            
        } catch (MatrixException me) {
        resp = IPLMDicoUtils.returnError("102", "An error is returned from web service" , me.getMessage(), "MatrixException", null, 500);
        } catch (Exception e) {
            resp = IPLMDicoUtils.returnError("101", "You are unauthorized to access the resource, please refresh the "
                    + "webpage to login and try again", e.getMessage(), "Exception", e, 401);
        }
        return resp ;
    }
    
    // Add the interfaces to relation
    @Path("/relation/addInterfaces")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response addRelInterfaces(@Context HttpServletRequest request,
                                  String payload ) {
        Response resp = Response.status(204).build();

        try {
            // Same body shape as the object variant, applied to relationship ids.
            JsonObject jobjPayload = myJsonPayload(request, payload);
            JsonObject interfaces = jobjPayload.getJsonObject("interfaces");
            JsonArray objects = jobjPayload.getJsonArray("phyIDS");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            matrix.db.Context ctx;
            ctx = myNewAuthenticate(request);
            
            // "connection" makes addInterfaces open Relationship objects instead of business
            // objects.
            JsonObject response = addInterfaces(ctx, myJsonObjectFactory(request), listObjets, interfaces , "connection" );

            resp = Response.ok(response).build();
            
        } catch (MatrixException me) {
        resp = IPLMDicoUtils.returnError("102", "An error is returned from web service" , me.getMessage(), "MatrixException", null, 500);
        } catch (Exception e) {
            resp = IPLMDicoUtils.returnError("101", "You are unauthorized to access the resource, please refresh the "
                    + "webpage to login and try again", e.getMessage(), "Exception", e, 401);
        }
        return resp ;
    }
    
    // Remove the interfaces from objects
    @Path("/object/removeInterfaces")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response removeObjInterfaces(@Context HttpServletRequest request,
                                  String payload ) {
        Response resp = Response.status(204).build();

        try {
            JsonObject jobjPayload = myJsonPayload(request, payload);
            // Here "interfaces" is a plain array of interface names rather than an object of
            // attribute values.
            JsonArray interfaces = jobjPayload.getJsonArray("interfaces");
            JsonArray objects = jobjPayload.getJsonArray("phyIDS");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            List<String> listInterfaces = new ArrayList();
            for (int j = 0 ;j< interfaces.size(); j++){
                listInterfaces.add(interfaces.getString(j));
            }
            matrix.db.Context ctx;
            ctx = myNewAuthenticate(request);
            
            // All ids share one transaction in removeInterfaces, committed only after the last id.
            JsonObject response = removeInterfaces(ctx, myJsonObjectFactory(request), listObjets, listInterfaces , "bus");

            resp = Response.ok(response).build();
            
        } catch (MatrixException me) {
        resp = IPLMDicoUtils.returnError("102", "An error is returned from web service" , me.getMessage(), "MatrixException", null, 500);
        } catch (Exception e) {
            resp = IPLMDicoUtils.returnError("101", "You are unauthorized to access the resource, please refresh the "
                    + "webpage to login and try again", e.getMessage(), "Exception", e, 401);
        }
        return resp ;
    }
    
    // Remove the interfaces from relation
    @Path("/relation/removeInterfaces")
    @POST
    @Consumes({"application/json", "application/ds-json"})
    @Produces({"application/json", "application/ds-json"})
    public Response removeRelInterfaces(@Context HttpServletRequest request,
                                  String payload ) {
        Response resp = Response.status(204).build();

        try {
            JsonObject jobjPayload = myJsonPayload(request, payload);
            // Same body shape as the object removal, applied to relationship ids.
            JsonArray interfaces = jobjPayload.getJsonArray("interfaces");
            JsonArray objects = jobjPayload.getJsonArray("phyIDS");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            List<String> listInterfaces = new ArrayList();
            for (int j = 0 ;j< interfaces.size(); j++){
                listInterfaces.add(interfaces.getString(j));
            }
            matrix.db.Context ctx;
            ctx = myNewAuthenticate(request);
            
            // "connection" makes removeInterfaces open Relationship objects.
            JsonObject response = removeInterfaces(ctx, myJsonObjectFactory(request), listObjets, listInterfaces , "connection");

            resp = Response.ok(response).build();
            
        } catch (MatrixException me) {
        resp = IPLMDicoUtils.returnError("102", "An error is returned from web service" , me.getMessage(), "MatrixException", null, 500);
        } catch (Exception e) {
            resp = IPLMDicoUtils.returnError("101", "You are unauthorized to access the resource, please refresh the "
                    + "webpage to login and try again", e.getMessage(), "Exception", e, 401);
        }
        return resp ;
    }

	/**
	 * Removes the named interfaces from every listed id in a single transaction: restart, remove
	 * on all ids, commit, restart. No abort is called here, so an exception for any id leaves the
	 * method before the commit. The returned JSON object is always empty.
	 */
	private JsonObject removeInterfaces(matrix.db.Context _ctx, JsonBuilderFactory jsonFactory, List<String> phyIDs,
			List<String> interfaceNames, String type) throws MatrixException {
		// Interfaces are opened by name with an empty vault name.
		Vault vault = new Vault("");

		JsonObjectBuilder jsonB = jsonFactory.createObjectBuilder();

		// Starts a fresh transaction before any change is made.
		IPLMDicoUtils.restartTransaction(_ctx);

		BusinessObject oBus = null;

		Relationship oCon = null;

		for (String _itemPhysicalId : phyIDs) {
			try {

				// type selects the kind of admin object: "bus" opens a business object and
				// "connection" opens a relationship.
				if (type == "bus") {
					oBus = new BusinessObject(_itemPhysicalId);
					oBus.open(_ctx);
				} else if (type == "connection") {
					oCon = new Relationship(_itemPhysicalId);
					oCon.open(_ctx);
				}

				for (String _interfaceName : interfaceNames) {
					BusinessInterface oItf = new BusinessInterface(_interfaceName, vault);

					// The interface is opened before it is removed and closed right after.
					oItf.open(_ctx);

					if (type == "bus") {
						oBus.removeBusinessInterface(_ctx, oItf);
					} else if (type == "connection") {
						oCon.removeBusinessInterface(_ctx, oItf);
					}

					oItf.close(_ctx);
				}

			} finally {

				// Closed and reset in finally, so the next id starts with no object left open from
				// the previous one.
				if (oBus != null) {
					oBus.close(_ctx);
					oBus = null;
				}
				if (oCon != null) {
					oCon.close(_ctx);
					oCon = null;
				}

			}
		}

		// One commit covers every id; a failure on any id before this point skips it.
		_ctx.commit();

		// A new transaction is started after the commit, so the context is left inside an open
		// transaction.
		IPLMDicoUtils.restartTransaction(_ctx);

		return jsonB.build();
	}

	/**
	 * Adds the interfaces named as keys of the interfaces object to each id, and sets the
	 * attribute values given for them. Each id runs in its own transaction: restart, add, set
	 * values, commit. A MatrixException or RuntimeException aborts the current id's transaction
	 * and is rethrown, so earlier ids stay committed and later ones are not processed.
	 */
	private JsonObject addInterfaces(matrix.db.Context _ctx, JsonBuilderFactory jsonFactory, List<String> phyIDs,
			JsonObject interfaces, String type) throws MatrixException, Exception {
		Vault vault = new Vault("");

		JsonObjectBuilder jsonB = jsonFactory.createObjectBuilder();

		BusinessObject oBus = null;

		Relationship oCon = null;

		for (String _itemPhysicalId : phyIDs) {
			try {
				// A fresh transaction per id, so a failure only rolls back that id.
				IPLMDicoUtils.restartTransaction(_ctx);

				if (type == "bus") {
					oBus = new BusinessObject(_itemPhysicalId);
					oBus.open(_ctx);
				} else if (type == "connection") {
					oCon = new Relationship(_itemPhysicalId);
					oCon.open(_ctx);
				}

				// The keys are interface names; each value object holds attribute values, plus an
				// optional "__dimensions" object of unit labels.
				Set<String> interfaceKeys = interfaces.keySet();

				for (String interfaceName : interfaceKeys) {
					BusinessInterface oItf = null;

					try {

						oItf = new BusinessInterface(interfaceName, vault);
						oItf.open(_ctx);

						if (type == "bus") {
							oBus.addBusinessInterface(_ctx, oItf);
						} else if (type == "connection") {
							oCon.addBusinessInterface(_ctx, oItf);
						}

						// Values for this interface, looked up by attribute name below.
						JsonObject keyInterfaceObj = interfaces.getJsonObject(interfaceName);

						// Only attributes declared by the interface are read; other keys in the
						// input object are ignored.
						AttributeTypeList atl = oItf.getAttributeTypes(_ctx);

						Iterator itr = atl.iterator();

						// Sized to the interface's attribute count, which bounds how many values
						// can be collected.
						AttributeList al = new AttributeList(atl.size());

						AttributeType oAtt = null;

						while (itr.hasNext()) {

							try {

								oAtt = (AttributeType) itr.next();

								String attName = oAtt.getName();

								String val = null;
								String dimension = null;
								JsonArray array = null;

								try {

									// An optional unit label for this attribute, taken from
									// "__dimensions"; when the key or object is missing, the
									// exception is swallowed and no conversion happens.
									dimension = keyInterfaceObj.getJsonObject("__dimensions").getString(attName);

								} catch (Exception e) {
									System.out.println("no dimension computed for " + attName);
								}

								try {
									// Lookup order is a string under the attribute name, then a
									// string under "." + name, then an array under either name.
									// When none exists the attribute is skipped, and the finally
									// below still closes its type.
									val = keyInterfaceObj.getString(attName);

								} catch (Exception e) {
									try {
										val = keyInterfaceObj.getString("." + attName);
									} catch (Exception e2) {
										try {
											array = keyInterfaceObj.getJsonArray(attName);

											if (null == array) {
												array = keyInterfaceObj.getJsonArray("." + attName);
											}

											if (null == array) {
												throw new Exception();
											}

										} catch (Exception e3) {

											System.out.println(attName + " not computed");
											continue;
										}

									}
								}

								// The default is compared only against single values; arrays are
								// written whatever they contain.
								String dval = oAtt.getDefaultValue(_ctx);

								// Array elements may be strings or numbers; a JSON number such as
								// 1e3 is written through toPlainString as "1000".
								if (array != null) {

									List<String> lin = new ArrayList<String>();

									for (int i = 0; i < array.size(); i++) {
										String ou;
										try {
											ou = array.getString(i);
										} catch (Exception e) {
											try {
												// Array elements that are not strings are read as
												// numbers; any other element type makes the whole id
												// fail and roll back.
												ou = array.getJsonNumber(i).bigDecimalValue().toPlainString();
											} catch (Exception e2) {
												throw e2;
											}
										}

										// getString never returns null here, so every element read
										// is kept.
										if (ou != null) {
											lin.add(ou);
										}

									}

									if (dimension != null && !dimension.equals("")) {
										// The unit whose label equals the given label is searched
										// among the attribute dimension's units; with no break,
										// the last matching unit wins.
										UnitList unitList = oAtt.getDimension(_ctx).getUnits(_ctx);
										Unit _unit = null;

										List<String> lout = new ArrayList<String>();

										for (Iterator unitItr = unitList.iterator(); unitItr.hasNext();) {
											Unit u = (Unit) unitItr.next();

											if (u.getLabel().equals(dimension)) {
												_unit = u;
											}
										}

										for (int i = 0; i < lin.size(); i++) {
											// Each value is normalized by the matched unit; if no
											// unit matched, _unit is null and this throws,
											// aborting the current id.
											lout.add(_unit.normalize(lin.get(i)));
										}

										// A multi-value attribute is built from the whole list in
										// a single Attribute.
										al.add(new Attribute(new AttributeType(attName), new StringList(lout)));

									} else {
										al.add(new Attribute(new AttributeType(attName), new StringList(lin)));
									}

								} else if (null != val && !dval.equals(val)) {

									if (dimension != null && !dimension.equals("")) {
										UnitList unitList = oAtt.getDimension(_ctx).getUnits(_ctx);
										Unit _unit = null;

										for (Iterator unitItr = unitList.iterator(); unitItr.hasNext();) {
											Unit u = (Unit) unitItr.next();

											if (u.getLabel().equals(dimension)) {
												_unit = u;
											}
										}

										// The same unit lookup as the array case, applied to one
										// value.
										val = _unit.normalize(val);
									}

									al.add(new Attribute(oAtt, val));

								}

							} finally {

								// Closed for every attribute type, including the ones skipped with
								// continue.
								if (oAtt != null) {

									oAtt.close(_ctx);
									oAtt = null;
								}

							}
						}

						// Values are set once per interface, after its attribute loop.
						if (type == "bus") {
							oBus.setAttributeValues(_ctx, al);
						} else if (type == "connection") {
							oCon.setAttributeValues(_ctx, al);
						}
					} finally {
						if (oItf != null) {
							oItf.close(_ctx);
							oItf = null;
						}
					}
				}

				// Commits the current id's interfaces and values before moving to the next id.
				_ctx.commit();

			} catch (MatrixException | RuntimeException mx) {
				
				// Rolls back only this id's transaction, then rethrows so the caller answers with
				// an error.
				_ctx.abort();
				throw mx;
			}

			finally {

				// Closed and reset so the next id starts clean, whether this one succeeded or not.
				if (oBus != null) {
					oBus.close(_ctx);
					oBus = null;
				}
				
				if (oCon != null) {
					oCon.close(_ctx);
					oCon = null;
				}

			}
		}

		return jsonB.build();
	}

	/**
	 * Applies interfaces to up to 1000 relationships in one transaction. The body is
	 * {"Connections": [{"PhysicalId": id, "Interfaces": [{"Name": n, "Attributes": [{"Name": a,
	 * "Value": v, "Unit": u}]}]}]}. The answer lists one status object per id: "Not found", "Not
	 * accessible" or "Processed", plus per interface "Already Applied", "Not an existing
	 * interface", "Applied" or "Not a valid interface".
	 */
	@Path("/connection/propagateInterfaces")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response addInterfaces_con_new(@Context final HttpServletRequest request, String strInputObj) {

		matrix.db.Context context = null;
		// The body is parsed outside the try, so a malformed body or a missing "Connections" array
		// ends in an exception leaving the method rather than in the error answers below.
		JsonObject jsonInput = myJsonPayload(request, strInputObj);

		JsonArray jsonConnections = jsonInput.getJsonArray("Connections");

		// More than 1000 entries are refused with 400 and code "102" before authenticating.
		if (jsonConnections.size() > 1000) {
			return IPLMDicoUtils.returnError("102", "An error is returned from web service",
					"Unaccpectable amount of objects (over 1000)", "Exception", null, HttpURLConnection.HTTP_BAD_REQUEST);

		}

		try {

			context = myNewAuthenticate(request);
			// One update transaction covers every listed relationship; it is committed once after
			// the loop.
			context.start(true);

			JsonBuilderFactory jsonFactory = myJsonObjectFactory(request);
			JsonArrayBuilder outerListB = jsonFactory.createArrayBuilder();

			for (JsonValue _connection : jsonConnections) {
				JsonObject descriptor = _connection.asJsonObject();
				String connection_id = descriptor.getString("PhysicalId");

				JsonObjectBuilder connB = jsonFactory.createObjectBuilder().add("PhysicalId", connection_id);

				final Relationship oCon = new Relationship(connection_id);

				try {
					// An id that cannot be opened is reported as "Not found" and skipped; nothing
					// needs closing for it.
					oCon.open(context);
				} catch (MatrixException e) {
					logger.trace("addInterfaces_con_new>> object {} does not exist", connection_id, e);
					outerListB.add(connB.add("Status", "Not found"));
					continue;
				}

				try {

					// permission checking
					boolean accessHostImpact = Boolean
							.parseBoolean(oCon.select(context, "from.current.access[changetype]"));

					if (!accessHostImpact) {
						outerListB.add(connB.add("Status", "Not accessible"));
						// The continue still passes through the finally below, which closes the
						// relationship.
						continue;
					}

					// Read once per relationship, before any interface is added, so a name
					// repeated in the same request is not seen as already applied.
					BusinessInterfaceList stBusItfs = oCon.getBusinessInterfaces(context);

					JsonArray interfaces = descriptor.getJsonArray("Interfaces");

					for (JsonValue interfaceJson : interfaces) {
						JsonObject interfaceObj = interfaceJson.asJsonObject();

						String strItfName = interfaceObj.getString("Name");

						// Existing interfaces are compared with requested names ignoring case.
						if (stBusItfs.stream().map(BusinessInterface::getName)
								.anyMatch(strItfName::equalsIgnoreCase)) {
							logger.trace("addInterfaces_con_new>> interface {} applied on {}", strItfName,
									connection_id);
							connB.add(strItfName, "Already Applied");
							continue;
						}

						BusinessInterface oItf = new BusinessInterface(strItfName, new Vault(""));
						try {
							// An unknown interface name is reported per interface and does not
							// stop the others.
							oItf.open(context);
						} catch (MatrixException e) {
							logger.trace("addInterfaces_con_new>> interface {} does not exist", strItfName, e);
							connB.add(strItfName, "Not an existing interface");
							continue;
						}

						try {

							try {
								// The interface is added first; if that fails, its attributes are
								// skipped and the finally still closes the interface.
								oCon.addBusinessInterface(context, oItf);
								connB.add(strItfName, "Applied");
							} catch (MatrixException e) {
								logger.trace("addInterfaces_con_new>> interface {} can't be applied to {}", strItfName,
										connection_id, e);
								connB.add(strItfName, "Not a valid interface");
								continue;
							}

							// addAttributesOnObject returns null when nothing is to be set, in
							// which case setAttributes is skipped.
							AttributeList al = addAttributesOnObject(context, oCon, oItf,
									interfaceJson.asJsonObject().getJsonArray("Attributes"));

							if (al != null)
								oCon.setAttributes(context, al);
						} finally {
							oItf.close(context);
						}

					}

					// "Processed" is added once all of this relationship's interfaces have been
					// tried, even when some of them were refused.
					outerListB.add(connB.add("Status", "Processed"));
				} finally {
					oCon.close(context);
				}

			}
			// Everything reported above is committed together here.
			context.commit();

			// Return the result
			return Response.ok(outerListB.build()).build();
		} catch (MatrixException | RuntimeException mx) {
			// Any MatrixException or RuntimeException rolls back the whole batch, including
			// entries already reported as Applied; abort failures are swallowed.
			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}
			// Answered with 500 and code "102"; other exceptions are answered with 401 and code
			// "101".
			return IPLMDicoUtils.returnError("102", "An error is returned from web service", mx.getMessage(),
					"MatrixException", null, HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (Exception ex) {
			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}
			return IPLMDicoUtils.returnError("101",
					"You are unauthorized to access the resource, please refresh the webpage to login and try again",
					ex.getMessage(), "Exception", ex, HttpURLConnection.HTTP_UNAUTHORIZED);
		}

	}

	@Path("/businessobject/propagateInterfaces")
	@POST
	@Consumes({ "application/json", "application/ds-json" })
	@Produces({ "application/json", "application/ds-json" })
	public Response addInterfaces_bus_new(@Context final HttpServletRequest request, String jsonText) {

		// The body is parsed outside the try; it must hold a "BusinessObjects" array shaped like
		// the relationship variant's "Connections".
		JsonObject jsonInput = myJsonPayload(request, jsonText);

		JsonArray jsonObjects = jsonInput.getJsonArray("BusinessObjects");

		// More than 1000 entries are refused with 400 and code "102" before authenticating.
		if (jsonObjects.size() > 1000) {
			return IPLMDicoUtils.returnError("102", "An error is returned from web service",
					"Unaccpectable amount of objects (over 1000)", "Exception", null, HttpURLConnection.HTTP_BAD_REQUEST);

		}

		matrix.db.Context context = null;

		try {

			context = myNewAuthenticate(request);
			// One update transaction covers every listed object; it is committed once after the
			// loop.
			context.start(true);

			JsonBuilderFactory jsonFactory = myJsonObjectFactory(request);
			JsonArrayBuilder outerListB = jsonFactory.createArrayBuilder();

			for (JsonValue _object : jsonObjects) {
				JsonObject descriptor = _object.asJsonObject();
				String object_id = descriptor.getString("PhysicalId");

				JsonObjectBuilder objB = jsonFactory.createObjectBuilder().add("PhysicalId", object_id);

				final BusinessObject oBus = new BusinessObject(object_id);

				try {
					// An unopenable id is reported as "Not found" and skipped.
					oBus.open(context);
				} catch (MatrixException e) {
					logger.trace("addInterfaces_bus_new>> onject {} does not exist", object_id, e);
					outerListB.add(objB.add("Status", "Not found"));
					continue;
				}

				try {

					// permission checking: when the split setting is on, the addinterface access
					// decides, otherwise the changetype access
					StringList accessesHostImpact = oBus.select(context, new String[] {
							"current.requirements.splitchangetypeinterfaceaccess", "current.access[addinterface]",
							"current.access[changetype]" });

					// The first selected value chooses which access decides: for ["true", "false",
					// "true"] index 1 gives false and the object is "Not accessible", while
					// ["false", "false", "true"] uses index 2 and grants access.
					boolean accessHostImpact = Boolean.parseBoolean(
							accessesHostImpact.get(Boolean.parseBoolean(accessesHostImpact.get(0)) ? 1 : 2));

					if (!accessHostImpact) {
						outerListB.add(objB.add("Status", "Not accessible"));
						continue;
					}

					// Read once per object, so interfaces added in this same request are not in
					// this list.
					BusinessInterfaceList stBusItfs = oBus.getBusinessInterfaces(context);

					JsonArray interfaces = descriptor.getJsonArray("Interfaces");

					for (JsonValue interfaceJson : interfaces) {
						JsonObject interfaceObj = interfaceJson.asJsonObject();

						String strItfName = interfaceObj.getString("Name");

						// Names already on the object, compared ignoring case, are reported as
						// "Already Applied" without touching attributes.
						if (stBusItfs.stream().map(BusinessInterface::getName)
								.anyMatch(strItfName::equalsIgnoreCase)) {
							logger.trace("addInterfaces_bus_new>> interface {} applied on {}", strItfName, object_id);
							objB.add(strItfName, "Already Applied");
							continue;
						}

						BusinessInterface oItf = new BusinessInterface(strItfName, new Vault(""));
						try {
							oItf.open(context);
						} catch (MatrixException e) {
							logger.trace("addInterfaces_bus_new>> interface {} does not exist", strItfName, e);
							objB.add(strItfName, "Not an existing interface");
							continue;
						}

						try {

							try {
								// An add failure is reported as "Not a valid interface" and skips
								// that interface's attributes.
								oBus.addBusinessInterface(context, oItf);
								objB.add(strItfName, "Applied");
							} catch (MatrixException e) {
								logger.trace("addInterfaces_bus_new>> interface {} can't be applied to {}", strItfName,
										object_id, e);
								objB.add(strItfName, "Not a valid interface");
								continue;
							}

							// Builds the attribute values for this interface from its "Attributes"
							// array; null means nothing to set.
							AttributeList al = addAttributesOnObject(context, oBus, oItf,
									interfaceJson.asJsonObject().getJsonArray("Attributes"));

							if (al != null)
								oBus.setAttributes(context, al);
						} finally {
							oItf.close(context);
						}

					}

					// Status for this object once its interfaces have been tried.
					outerListB.add(objB.add("Status", "Processed"));
				} finally {
					oBus.close(context);
				}

			}
			// One commit for the whole batch; any earlier MatrixException or RuntimeException
			// aborts it all.
			context.commit();

			// Return the result
			return Response.ok(outerListB.build()).build();
		} catch (MatrixException | RuntimeException mx) {

			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}

			return IPLMDicoUtils.returnError("102", "An error is returned from web service", mx.getMessage(),
					"MatrixException", null, HttpURLConnection.HTTP_INTERNAL_ERROR);
		} catch (Exception ex) {
			if (context != null) {
				try {
					context.abort();
				} catch (MatrixException e2) {

				}
			}

			return IPLMDicoUtils.returnError("101",
					"You are unauthorized to access the resource, please refresh the webpage to login and try again",
					ex.getMessage(), "Exception", ex, HttpURLConnection.HTTP_UNAUTHORIZED);
		}

	}

	/**
	 * Builds the AttributeList to set for one interface on obj, from entries {"Name", "Value",
	 * optional "Unit"}. It returns null when the input array is null or empty, or when no value
	 * survives. obj itself is only used for its name in trace logs.
	 */
	private <T extends ErrorObject<T>> AttributeList addAttributesOnObject(matrix.db.Context context, T obj,
			BusinessInterface oItf, JsonArray jsonArray) throws MatrixException, Exception {
		Map<String, JsonObject> attributesValue = new HashMap<>();
		if (jsonArray != null)
			for (final JsonValue attribute : jsonArray) {
				JsonObject jsonObj = attribute.asJsonObject();
				// Entries are keyed by "Name"; a repeated name keeps its last entry.
				attributesValue.put(jsonObj.getString("Name"), jsonObj);
			}
		if (attributesValue.isEmpty()) {
			return null;
		}
		AttributeTypeList atl = oItf.getAttributeTypes(context);
		AttributeList al = new AttributeList(atl.size());
		for (Iterator attItr = atl.iterator(); attItr.hasNext();) {
			AttributeType oAtt = (AttributeType) attItr.next();

			try {
				String attName = oAtt.getName();

				JsonObject currentAttributeValue = attributesValue.get(attName);
				if (currentAttributeValue == null)
					currentAttributeValue = attributesValue.get("." + attName);
				if (currentAttributeValue == null) {
					logger.trace("addInterfacesOnObject>> no attribute {} defined for {}", attName, obj.getName());
					continue;
				}

				// The default is compared only with single string or number values.
				String dval = oAtt.getDefaultValue(context);

				// getString with a default gives null when "Unit" is missing.
				String dimension = currentAttributeValue.getString("Unit", null);

				// Values pass through unchanged unless a unit with a matching label is found.
				Function<String, String> factorConverter = Function.identity();

				if (dimension != null && !dimension.equals("")) {
					UnitList unitList = oAtt.getDimension(context).getUnits(context);
					Unit _unit = null;

					// The first unit whose label equals "Unit" is used; when none matches, values
					// are written unconverted.
					for (Iterator unitItr = unitList.iterator(); unitItr.hasNext();) {
						Unit u = (Unit) unitItr.next();

						if (u.getLabel().equals(dimension)) {
							logger.trace("addInterfacesOnObject>> dimension {} found for for {}", dimension, attName);
							_unit = u;
							factorConverter = _unit::normalize;
							break;
						}

					}
				}

				// "Value" is required; when it is missing, mxvalue is null and the next line
				// throws, which in both callers rolls back the whole batch.
				JsonValue mxvalue = currentAttributeValue.get("Value");

				// value is provided as an array
				if (mxvalue.getValueType() == JsonValue.ValueType.ARRAY) {
					JsonArray jsonArrayValues = (JsonArray) mxvalue;

					final List<String> lout = new ArrayList<>();
					for (int i = 0; i < jsonArrayValues.size(); i++) {
						JsonValue jval = jsonArrayValues.get(i);
						// Numbers are written through toPlainString (1e3 gives "1000"); an element
						// of any other JSON type throws IllegalArgumentException.
						switch (jval.getValueType()) {
						case NUMBER:
							lout.add(factorConverter.apply(jsonArrayValues.getJsonNumber(i).bigDecimalValue().toPlainString()));
							break;
						case STRING:
							lout.add(factorConverter.apply(jsonArrayValues.getString(i)));
							break;

						default:
							throw new IllegalArgumentException();
						}

					}
					// Array values are always written, with no comparison against the default.
					al.add(new Attribute(new AttributeType(attName), new StringList(lout)));
				}
				
				if (mxvalue.getValueType() == JsonValue.ValueType.STRING) {
					final String val = ((JsonString) mxvalue).getString();
					// The raw input is compared with the default before unit conversion; for a
					// default of "0", a value "0" is not written but "0.0" is.
					if (!Objects.equals(val, dval))
						al.add(new Attribute(oAtt, factorConverter.apply(val)));
				}
				if (mxvalue.getValueType() == JsonValue.ValueType.NUMBER) {
					// A JSON number 0 gives "0" and is skipped against a default of "0", while 0.0
					// gives "0.0" and is written.
					final String val = ((JsonNumber) mxvalue).bigDecimalValue().toPlainString();
					if (!Objects.equals(val, dval))
						al.add(new Attribute(oAtt, factorConverter.apply(val)));
				}

			} finally {

				// Closed for every attribute type, including the ones skipped with continue.
				if (oAtt != null) {
					oAtt.close(context);
					oAtt = null;
				}

			}
		}

		// Null rather than an empty list, so callers can skip setAttributes.
		return al.isEmpty() ? null : al;
	}

	/**
	 * For each business object id, lists its interfaces that are known to the dictionary,
	 * optionally only customer ones, with their NLS names. Each object is opened only to read its
	 * name and interface list; an id that cannot be opened throws and fails the whole request.
	 */
	private JsonObject getObjectInterfaces(matrix.db.Context _ctx, JsonBuilderFactory jsonFactory, List<String> phyIDs,
			String _strLanguage, boolean allowedOnly) throws MatrixException {
		final IPLMDictionaryPublicItf dicoSvc = new IPLMDictionaryPublicFactory().getDictionary();

		JsonObjectBuilder jsonB = jsonFactory.createObjectBuilder();

		JsonArrayBuilder results = jsonFactory.createArrayBuilder();

		for (String _phyID : phyIDs) {

			JsonObjectBuilder jobResult = jsonFactory.createObjectBuilder();

			// The id is echoed under the key "phyIDs" even though it is a single id.
			jobResult.add("phyIDs", _phyID);

			BusinessObject obj = new BusinessObject(_phyID);

			obj.open(_ctx);

			jobResult.add("name", obj.getName());

			BusinessInterfaceList itfList = obj.getBusinessInterfaces(_ctx);

			// The object is closed before its interfaces are inspected; only the list read above
			// is used afterwards.
			obj.close(_ctx);

			Iterator itr = itfList.getIterator().iterator();

			JsonArrayBuilder jArray = jsonFactory.createArrayBuilder();

			while (itr.hasNext()) {
				BusinessInterface itf = (BusinessInterface) itr.next();

				// Each interface is opened just long enough to read its name.
				itf.open(_ctx);

				JsonObjectBuilder jsonItfB = jsonFactory.createObjectBuilder();

				String itfName = itf.getName();

				itf.close(_ctx);

				IPLMDictionaryPublicInterfaceItf dictItf = dicoSvc.getInterface(_ctx, itfName);
				
				// Interfaces the dictionary does not know are left out of the answer.
				if (dictItf == null)
					continue;
				
				// With allowedOnly, non-customer interfaces are left out.
				if (allowedOnly && !dictItf.isCustomerInterface(_ctx))
					continue;
					
				jsonItfB.add("name", itfName);

				// The admin I18N label of the interface in the requested language.
				String _nameNLS = EnoviaResourceBundle.getAdminI18NString(_ctx, "Interface", itfName, _strLanguage);

				// no translation found: keep the raw interface name
				if (_nameNLS.startsWith("emxFramework"))
					_nameNLS = itfName;

				jsonItfB.add("nameNLS", _nameNLS);

				jArray.add(jsonItfB);
			}

			jobResult.add("interfaces", jArray);

			// One result object per id, in input order.
			results.add(jobResult);

		}

		jsonB.add("results", results);

		return jsonB.build();
	}

	/*
	 * receive the list of physical ids and find the interfaces connected to each relationship
	 */
	
	 private JsonObject getRelationInterfaces(matrix.db.Context context,JsonBuilderFactory factory,List<String> listPhyId,String language, boolean only4CustoInterface) throws MatrixException {
	      
         // Retrieve the metamodel dictionary
	    IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();  

	    // Builds {"results": [{"phyIDs": id, "name": ..., "interfaces": [...]}]}, in the same
	    // shape as the object variant.
	    JsonObjectBuilder builder_res = factory.createObjectBuilder();
	    JsonArrayBuilder arrayBuilder_results = factory.createArrayBuilder();

	    for( String relphyid : listPhyId) {
       
	        JsonObjectBuilder relObjectBuilder = factory.createObjectBuilder();
            relObjectBuilder.add("phyIDs", relphyid);
          
            Relationship rel = new Relationship(relphyid);
            // A relationship id that cannot be opened throws and fails the whole request.
            rel.open(context);
            
            
            String name = rel.getName();
            relObjectBuilder.add("name", name);
            
            BusinessInterfaceList binterfaces = rel.getBusinessInterfaces(context);
            // Closed before its interfaces are inspected; only the list read above is used.
            rel.close(context);
           
            
            Iterator it = binterfaces.getIterator().iterator();
           
            JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();
         
            while (it.hasNext()) {
            	BusinessInterface binter= (BusinessInterface)it.next();                 
            	// Opened only to read the interface name.
            	binter.open(context);
            	JsonObjectBuilder interObjectBuilder = factory.createObjectBuilder();
            	String name_inter = binter.getName();
            	binter.close(context);
            	
            	
        	   // Retrieve the interface from the dictionary
                IPLMDictionaryPublicInterfaceItf inter = dico.getInterface(context, name_inter);
                
              // Skip unknown interfaces and, when only customer interfaces are requested, non-customer ones
                if ((inter != null) && ((!only4CustoInterface) || inter.isCustomerInterface(context))) {
                	// we have an interface
                	interObjectBuilder.add("name", name_inter);
                    // Admin I18N label of the interface in the requested language.
                    String interfaceNameNLS = EnoviaResourceBundle.getAdminI18NString(context,"Interface", name_inter, language);
                    if (interfaceNameNLS.startsWith("emxFramework"))
                    	interfaceNameNLS = name_inter;
                        
                    interObjectBuilder.add("nameNLS", interfaceNameNLS);
                    arrayBuilder.add(interObjectBuilder);
                }
            }
        
           
                // A relationship whose interfaces are all skipped still appears, with an empty
                // interfaces array.
                relObjectBuilder.add("interfaces",arrayBuilder);
           
                arrayBuilder_results.add(relObjectBuilder);
	        	        
	    }
	    
	    // Results follow the order of the input ids.
	    builder_res.add("results", arrayBuilder_results);
    return builder_res.build();
	    
	}


	/**
	 * For each requested type, resolves it as a class, else an interface, else a relation class,
	 * and appends the listed attributes' properties; unknown attributes are skipped with a
	 * warning. The answer is an array of {"type": name, "info": [...]}; a type that resolves to
	 * nothing still appears with an empty info array.
	 */
	private Response getAttributesInfo(matrix.db.Context context, HashMap<String, String[]> selAttsByTypeOrInter, String theSelect, String theFilter) {

		IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
		JSONBuilder json = new JSONBuilder();
		try {
			for (Map.Entry<String, String[]> aTypeInter : selAttsByTypeOrInter.entrySet()) {
				JSONBuilder infoBuilder = new JSONBuilder();
				String attName = null;
				String typeOrInterfName = aTypeInter.getKey();
				
				String[] theInfo = aTypeInter.getValue();
				IPLMDictionaryPublicClassItf type = dico.getClass(context, typeOrInterfName);
				if (type != null) {
					for (String att: theInfo) {
						// getAttribute may return null for an unknown name, which
						// addAttributeProperties skips.
						infoBuilder = addAttributeProperties(context ,infoBuilder,att, type.getAttribute(context, att), type , theSelect, theFilter);
					}
				} else {
					IPLMDictionaryPublicInterfaceItf inter = dico.getInterface(context, typeOrInterfName);
					if (inter!= null) {
						for (String att: theInfo) {
							infoBuilder = addAttributeProperties(context ,infoBuilder,att, inter.getAttribute(context, att), inter , theSelect, theFilter);
						}
					
					}
					else {
						IPLMDictionaryPublicRelationClassItf rel = dico.getRelationClass(context, typeOrInterfName);
						if (rel != null) {
							for (String att: theInfo) {
								infoBuilder = addAttributeProperties(context ,infoBuilder,att, rel.getAttribute(context, att), rel , theSelect, theFilter);
							}
						
						}
						
					}
				}
				// Written for every requested name, resolved or not.
				json.addFieldInJSONObject("type", typeOrInterfName);
				json.addFieldInJSONObject("info", infoBuilder.finalizeArray(), true);
				json.addFieldInArray(json.finalizeJSONObject(),true);
			}
		} catch (MatrixException e) {
			e.printStackTrace();
			// Dictionary errors stop the whole listing with 500 and code "105"; any other error
			// gives code "106".
			return IPLMDicoUtils.returnError("105","",e.getMessage(),e.toString(),e,500);
		} catch (Exception e) {
			
			return IPLMDicoUtils.returnError("106","",e.getMessage(),e.toString(),e,500);
		}
		// The top level of the answer is a JSON array, not an object.
		return Response.ok(json.finalizeArray()).build();
	}

	private JSONBuilder addAttributeProperties(matrix.db.Context context, JSONBuilder jsonB, String attName, IPLMDictionaryPublicAttributeItf att,  IPLMDictionaryPublicEntityItf typeOrInterf, String theSelect, String theFilter ) throws MatrixException, Exception {
		
		// A null attribute leaves the builder unchanged apart from the printed warning.
		if (att == null) {
			System.out.println("WARNING: Attribute " + attName + " is null");
			return jsonB;
		}
		JSONBuilder attProperties = getAllPropertiesOfAttributeAsJSON(context, att, typeOrInterf,theSelect, theFilter);
		// Null means the attribute failed a filter and is left out.
		if(null == attProperties)
			return jsonB;
		jsonB.addFieldInArray(attProperties.finalizeJSONObject(), true );
		return jsonB;
	}

	private JSONBuilder getAllPropertiesOfAttributeAsJSON(matrix.db.Context context, IPLMDictionaryPublicAttributeItf att, IPLMDictionaryPublicEntityItf typeOrInterf, String theSelect, String theFilter) 
			throws MatrixException, Exception {
		// A null request makes getLanguage use the context's language instead of Accept-Language.
		return getAllPropertiesOfAttributeAsJSON2 (context, null,  att,  typeOrInterf, theSelect,  theFilter);
	}

	/**
	 * Two passes over one attribute. The filter pass computes only the values named in $filter,
	 * caches them in locals, and returns null as soon as the pass ends with any filter failing.
	 * The select pass writes each selected property, reusing cached values. Returning null rather
	 * than an empty object lets callers drop filtered attributes.
	 */
	private JSONBuilder getAllPropertiesOfAttributeAsJSON2(matrix.db.Context context, HttpServletRequest aRequest, IPLMDictionaryPublicAttributeItf att, IPLMDictionaryPublicEntityItf typeOrInterf, String theSelect, String theFilter) 
			throws MatrixException, Exception {
		JSONBuilder attProperties = new JSONBuilder();

		// init attributes
		List<String> selectedProperties = IPLMDicoUtils.getSelectList(theSelect);
		HashMap<String,List<String>> filterMap = IPLMDicoUtils.getFilterMap(theFilter);
		boolean notpassed = false;
		boolean hasRangeDefined = false;
		boolean isProtectionLoaded = false;
		boolean isMaxLengthLoaded = false;
		boolean isMultiLineLoaded = false;
		boolean isMultiValuated = false;
		boolean hasDefault = false;
		
		String nls = "";
		String name = "";
		String type = "";
		String defaultValue = "";
		String multiValuated = "";
		String magnitude = "";
		String hasRangeDefinedStr = "";
		String multiLineStr = "";
		String manipulationUnit = "";
		String uiAccess = "";
		String hasDefaultStr = "";
		

		int protection = 0;
		int maxLength = 0;
		List<String> authorizedValues = null;
		List<String> authorizedValueNlss = new ArrayList<String>();
		
		// The short language is used for NLS names and range translations.
		String language = getLanguage(context, aRequest,false);
		if (filterMap != null ) {
			// Filter keys are matched in lowercase; unrecognised keys fall to the default case and
			// filter nothing.
			for (String filterName : filterMap.keySet()) {
				switch (filterName) {
				case "nls":
					if (nls.isEmpty())
						nls = att.getNLSValue(context, "", language, true);
					if (IPLMDicoUtils.isFiltered("nls", nls, filterMap))
						notpassed = true;
					break;
				case "name":
					if (name.isEmpty())
						name = att.getName();
					if (IPLMDicoUtils.isFiltered("name", name, filterMap))
						notpassed = true;
					break;
				case "protection":
					if (!isProtectionLoaded) {
						protection = att.getProtection2(context, typeOrInterf);
						isProtectionLoaded = true;
					}
					if (IPLMDicoUtils.isFiltered("protection", Integer.toString(protection), filterMap))
						notpassed = true;
					break;
				case "type":
					if (type.isEmpty())
						type = att.getPrimitive(context);
					if (IPLMDicoUtils.isFiltered("type", type, filterMap))
						notpassed = true;
					break;
				case "defaultvalue":
					if (defaultValue.isEmpty()) {
						defaultValue = att.getDefaultValue(context);
						// For ranged attributes the default is translated before filtering, so the
						// defaultvalue filter compares against the translated text.
						if (!hasRangeDefined) {
							hasRangeDefined = att.hasRangeDefined(context);
							hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
						}
						if (hasRangeDefined)
							defaultValue = translateRangeValue(context, att, defaultValue, new Locale(language), false);
					}

					if (IPLMDicoUtils.isFiltered("defaultvalue", defaultValue, filterMap))
						notpassed = true;
					break;
				case "multivaluated":
					if (multiValuated.isEmpty()) {
						isMultiValuated = att.isMultiValuated(context);
						multiValuated = isMultiValuated ? "Yes" : "No";
					}
					if (IPLMDicoUtils.isFiltered("multivaluated", multiValuated, filterMap))
						notpassed = true;
					break;
				case "maxlength":
					if (!isMaxLengthLoaded) {
						maxLength = att.getMaxLength(context);
						isMaxLengthLoaded = true;
					}
					if (IPLMDicoUtils.isFiltered("maxlength", Integer.toString(maxLength), filterMap))
						notpassed = true;
					break;
				case "magnitude":
					if (magnitude.isEmpty())
						magnitude = att.getDimension(context);
					if (IPLMDicoUtils.isFiltered("magnitude", magnitude, filterMap))
						notpassed = true;
					break;
				case "manipulationunit":
					if (manipulationUnit.isEmpty())
						manipulationUnit = att.getPreferredUnit(context);
					if (IPLMDicoUtils.isFiltered("manipulationunit", manipulationUnit, filterMap))
						notpassed = true;
					break;
				case "hasrangedefined":
					if (!hasRangeDefined) {
						hasRangeDefined = att.hasRangeDefined(context);
						hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
					}
					if (IPLMDicoUtils.isFiltered("hasrangedefined", hasRangeDefinedStr, filterMap))
						notpassed = true;
					break;
				case "authorizedvaluename":
					// An attribute passes when at least one authorized value survives the filter:
					// with values ["A", "B"] and a filter that rejects only "A", "B" keeps it. An
					// attribute without a range is filtered out.
					boolean allexcluded = true;
					if (!hasRangeDefined) {
						hasRangeDefined = att.hasRangeDefined(context);
						hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
					}
					if (hasRangeDefinedStr.equals("Yes")) {
						if (authorizedValues == null)
							authorizedValues = att.getAuthorizedValues(context);

						if (authorizedValues !=null) {
							for (String authValue : authorizedValues) {
								if (IPLMDicoUtils.isFiltered("authorizedvaluename", authValue, filterMap))
									continue;
								else
									allexcluded = false;
							}
						}
					}
					if (allexcluded)
						notpassed = true;
					break;
				case "authorizedvaluenls":
					allexcluded = true;
					if (!hasRangeDefined) {
						hasRangeDefined = att.hasRangeDefined(context);
						hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
					}
					if (hasRangeDefinedStr.equals("Yes")) {
						if (authorizedValues == null)
							authorizedValues = att.getAuthorizedValues(context);

						if (authorizedValues !=null) {
							for (String authValue : authorizedValues) {
									// These translations are kept in authorized-value order so the
									// select pass can reuse them by index.
									authorizedValueNlss.add(translateRangeValue(context,att,authValue,new Locale(language), false));
								if (IPLMDicoUtils.isFiltered("authorizedvaluenls", authorizedValueNlss.get(authorizedValueNlss.size() - 1), filterMap))
									continue;
								else
									allexcluded = false;
							}
						}
					}
					if (allexcluded)
						notpassed = true;
					break;
				case "multiline":
					if (multiLineStr.isEmpty()) {
						if (!isMaxLengthLoaded) {
							maxLength = att.getMaxLength(context);
							isMaxLengthLoaded = true;
						}
						// A maximum length that is a non-zero multiple of 256 counts as multiline:
						// 512 gives Yes, while 300 or 0 defers to isMultiline.
						if (maxLength != 0 && maxLength % 256 == 0)
							multiLineStr = "Yes";
						else {
							multiLineStr = att.isMultiline(context) ? "Yes" : "No";
						}
					}
					// This case only caches the multiline value for the select pass; it applies no
					// filter.
					break;
					
				case "uiaccess":
					if (uiAccess.isEmpty()) {
						uiAccess = att.getUIAccess(context);
						// A null UI access is normalised to an empty string for filtering and
						// output.
						if (uiAccess == null) {
							uiAccess = "";
						}
					}
					if (IPLMDicoUtils.isFiltered("uiaccess", uiAccess, filterMap))
						notpassed = true;
					break;
					
				case "hasdefault":
					if (hasDefaultStr.isEmpty()) {
							hasDefault = att.hasDefault(context);
							hasDefaultStr = hasDefault ? "Yes" : "No";

					}
					if (IPLMDicoUtils.isFiltered("hasdefault", hasDefaultStr, filterMap))
						notpassed = true;
					break;
			
				default:
					break;
				}
			}	
			// Evaluated after every filter key, so all filters are combined with AND.
			if (notpassed == true)
				return null;
		}
		
		if (IPLMDicoUtils.isSelected("name", selectedProperties)) {
			if (name.isEmpty())
				name = att.getName();
			attProperties.addFieldInJSONObject("Name", name);
		}
		
		if (IPLMDicoUtils.isSelected("nls", selectedProperties)) {
			if (nls.isEmpty())
				nls = att.getNLSValue(context, "", language, true);
			attProperties.addFieldInJSONObject ("NLS", nls);
		}
		
		if (IPLMDicoUtils.isSelected("type", selectedProperties)) {
			if (type.isEmpty())
				type = att.getPrimitive(context);
			attProperties.addFieldInJSONObject ("Type", type);
		}

		if (IPLMDicoUtils.isSelected("protection", selectedProperties)) {
			if (!isProtectionLoaded)
				protection = att.getProtection2(context, typeOrInterf);
			attProperties.addFieldInJSONObject ("Protection", protection);
		}
		if (IPLMDicoUtils.isSelected("multivaluated", selectedProperties)) {
			if (!isMultiValuated)
				multiValuated = att.isMultiValuated(context) ? "Yes" : "No";
			attProperties.addFieldInJSONObject("MultiValuated", multiValuated);
		}
		if (IPLMDicoUtils.isSelected("hasrangedefined", selectedProperties)) {
			if (!hasRangeDefined) {
				hasRangeDefined = att.hasRangeDefined(context);
				hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
			}
			attProperties.addFieldInJSONObject("HasRangeDefined", hasRangeDefinedStr );
		}
		
		// AuthorizedValues is an array of objects holding "Name" and/or "NLS" per authorized
		// value; it is written only when the attribute has a range.
		if (IPLMDicoUtils.isSelected("authorizedvaluename", selectedProperties) || IPLMDicoUtils.isSelected("authorizedvaluenls", selectedProperties)) {
			if (!hasRangeDefined) {
				hasRangeDefined = att.hasRangeDefined(context);
				hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
			}
			if (hasRangeDefinedStr.equals("Yes")) {
				JSONBuilder rangesJsonArray = new JSONBuilder();
				if (authorizedValues == null)
					authorizedValues = att.getAuthorizedValues(context);
				for (int i=0; i < authorizedValues.size(); i++)  { 
				    String authValue=authorizedValues.get(i);
				    if (IPLMDicoUtils.isSelected("authorizedvaluename", selectedProperties)) {
						rangesJsonArray.addFieldInJSONObject("Name", authValue );
				    }
				    if (IPLMDicoUtils.isSelected("authorizedvaluenls", selectedProperties)) {
						// Translations from the filter pass are reused by index; otherwise each
						// value is translated here.
						if (authorizedValueNlss.isEmpty()) {
							authValue = translateRangeValue(context,att,authValue,new Locale(language), false);
						} else {
							authValue = authorizedValueNlss.get(i);
						}
						rangesJsonArray.addFieldInJSONObject("NLS", authValue);
				    }
					rangesJsonArray.addFieldInArray(rangesJsonArray.finalizeJSONObject(),true);
				}
				attProperties.addFieldInJSONObject("AuthorizedValues", rangesJsonArray.finalizeArray(), true );
			} 
		}
			
		if (IPLMDicoUtils.isSelected("defaultvalue", selectedProperties)) {
			if (defaultValue.isEmpty()) {
				defaultValue = att.getDefaultValue(context);
				if (!hasRangeDefined) {
					hasRangeDefined = att.hasRangeDefined(context);
					hasRangeDefinedStr = hasRangeDefined ? "Yes" : "No";
				}
				// A ranged default is shown translated, as in the filter pass.
				if (hasRangeDefined)
					defaultValue = translateRangeValue(context,att,defaultValue, new Locale(language), false);
			}
			attProperties.addFieldInJSONObject("DefaultValue", defaultValue);

		}
		if (IPLMDicoUtils.isSelected("maxlength", selectedProperties)) {
			if (!isMaxLengthLoaded) {
				maxLength = att.getMaxLength(context);
				isMaxLengthLoaded = true;
			}
			attProperties.addFieldInJSONObject ("MaxLength", maxLength);
		}

		if (IPLMDicoUtils.isSelected("magnitude", selectedProperties)) {
			if (magnitude.isEmpty())
				magnitude = att.getDimension(context);
			attProperties.addFieldInJSONObject ("Magnitude", magnitude);
		}
		
		if (IPLMDicoUtils.isSelected("manipulationunit", selectedProperties)) {
			if (manipulationUnit.isEmpty())
				manipulationUnit = att.getPreferredUnit(context);
			attProperties.addFieldInJSONObject ("ManipulationUnit", manipulationUnit);
		}
		
		if (IPLMDicoUtils.isSelected("multiline", selectedProperties)) {
			if (multiLineStr.isEmpty()) {
				if (!isMaxLengthLoaded) {
					maxLength = att.getMaxLength(context);
					isMaxLengthLoaded = true;
				}
				// Same multiline rule as the filter pass: a non-zero multiple of 256 means Yes.
				if (maxLength != 0 && maxLength % 256 == 0)
					multiLineStr = "Yes";
				else {
					multiLineStr = att.isMultiline(context) ? "Yes" : "No";
				}
			}
			attProperties.addFieldInJSONObject ("MultiLine", multiLineStr);
		}
		
		if (IPLMDicoUtils.isSelected("uiaccess", selectedProperties)) {
			if (uiAccess.isEmpty())
				uiAccess = att.getUIAccess(context);
			if (uiAccess == null) {
				uiAccess = "";
			}
			attProperties.addFieldInJSONObject ("UIAccess", uiAccess);
		}
		
		if (IPLMDicoUtils.isSelected("hasdefault", selectedProperties)) {
			if (!hasDefault)
				hasDefault = att.hasDefault(context);
			hasDefaultStr = hasDefault ? "Yes" : "No";
			attProperties.addFieldInJSONObject ("HasDefault", hasDefaultStr);
		}

		return attProperties;
	}

	/**
	 * @param context ENOVIA context
	 */
	private String translateRangeValue(matrix.db.Context context, IPLMDictionaryPublicAttributeItf aAttribute, String aRangeValue, Locale aLocale, boolean isEnum) throws Exception {
		// A null range value gives null, which callers then write or compare as null.
		if (aRangeValue == null) {
			return null;
		}
		String dictionaryRangeValue = aRangeValue;
	
		String metamodelName = aAttribute.getPropertyValue(context,"RangeAsEnumName");
		if (metamodelName == null || metamodelName.isEmpty() ) {
			metamodelName = aAttribute.getFullName(context);
			// A full name such as ".Color" becomes "Color".
			if (metamodelName.startsWith(".")){
				metamodelName = metamodelName.substring(1, metamodelName.length());
			}
		} else 
		if (isEnum)
			dictionaryRangeValue = getEnum(context, aAttribute, aRangeValue);
		else
			dictionaryRangeValue = aRangeValue;

		String rangeKey = "emxFramework.Range." + metamodelName + "." + dictionaryRangeValue;
		String result = EnoviaResourceBundle.getRangeI18NString(context,metamodelName, dictionaryRangeValue, aLocale.getLanguage());
		if (result.startsWith("emxFramework.")) {
			rangeKey = "x3DSpaceNlsResources.Range." + metamodelName + "." + dictionaryRangeValue;
			result = EnoviaResourceBundle.getProperty(context, "x3DSpaceNlsResources", aLocale, rangeKey);
		}
		
		// Only the second lookup's key is compared here, so an untranslated value comes back
		// unchanged.
		result =  result.equals(rangeKey) ? dictionaryRangeValue:result;
		return result;
	}
 
	private String getEnum(matrix.db.Context context, IPLMDictionaryPublicAttributeItf aAttribute, String aRangeValue) throws Exception {
		// "2" gives the second authorized value; "0" or a value past the end throws.
		int rangeIndex = Integer.parseInt(aRangeValue);
		List<String> rangeValues = aAttribute.getAuthorizedValues(context);
		return rangeValues.get(rangeIndex - 1);
	}

	/**
	 * Answers one JSON object keyed by type name: each requested type and each of its non-abstract
	 * derived types gets an entry of reported properties, and derived types can carry a "parent"
	 * field with the requested type's name. The object is rebuilt immutably through
	 * IPLMDicoUtils.enrich on each addition.
	 */
	private Response getTypeInfo(matrix.db.Context context, JsonBuilderFactory factory, List<String> types_list, String theSelect, String theFilter, boolean includeDeprecated, boolean parentInfo) {

		IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();
		List<String> selectedProperties = IPLMDicoUtils.getSelectList(theSelect);
		HashMap<String,List<String>> filterMap = IPLMDicoUtils.getFilterMap(theFilter);
		JsonObject json = factory.createObjectBuilder().build();

		try {
			// Maps each requested name to the set of its derived, non-abstract type names.
			HashMap<String, HashSet<String>> allSubs = getDerivedTypesInternal2(context, types_list, includeDeprecated);
			for (String type_str : allSubs.keySet()) {
				// The requested type itself is added with no parent.
				json= getJsonProperties(context, factory, json, dico, null, type_str, selectedProperties, filterMap, parentInfo);

				for (String sub_type_str : allSubs.get(type_str)) {
					// Derived types get the requested type as parent; the parent field is written
					// only with parentInfo.
					json = getJsonProperties(context, factory, json, dico, type_str, sub_type_str, selectedProperties, filterMap, parentInfo);
				}
			}

		}
		catch (MatrixException e) {
			e.printStackTrace();
			// Dictionary errors return the exception text as the body with a JSON media type and
			// status 500.
			return Response.status(500).entity(e.toString()).type(MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			e.printStackTrace();
			return IPLMDicoUtils.returnError("Error during response construction", e.getMessage(), "Exception", e,500);
		}     
		return Response.ok(json.toString()).build();
	}

	/**
	 * Resolves name as a class, else an interface, else a relation class, and adds its reported
	 * properties to jsonRes under that name. A name that resolves to nothing leaves custoEntityItf
	 * null and fails at getProperties. An entry rejected by a filter is not added.
	 */
	private JsonObject getJsonProperties(matrix.db.Context ctx, JsonBuilderFactory factory, JsonObject jsonRes, IPLMDictionaryPublicItf itf, String parent, String name,
			List<String> selectList, HashMap<String, List<String>> fitersMap, boolean includeParent) throws MatrixException, Exception {
		IPLMDictionaryPublicPropertyItf propItf = null;
		String value = null;
		String propertyName = null;
		HashMap<String, String> propertiesMap = new HashMap<>();
		boolean filtered = false;
		IPLMDictionaryPublicEntityItf custoEntityItf = itf.getClass(ctx, name);
		if (custoEntityItf == null) {
			custoEntityItf = itf.getInterface(ctx, name);
			if (custoEntityItf == null)
				custoEntityItf = itf.getRelationClass(ctx, name);
		}
		List<IPLMDictionaryPublicPropertyItf> propitf = custoEntityItf.getProperties(ctx);
		Iterator<IPLMDictionaryPublicPropertyItf> iterProp = propitf.iterator();
		while (iterProp.hasNext()) {
			propItf = iterProp.next();

			propertyName = propItf.getPropertyName();
			// A prefixed property name drops its first five characters, so "IPML.IconName" is
			// handled as "IconName".
			if (propertyName.startsWith("IPML"))
				propertyName = propertyName.substring(5);
			value = propItf.getPropertyValue();
			// Only these properties are reported
			switch (propertyName) {
				case "IconName":
				case "3DIconName":
				case "Newable":
				case "isOOTB":
					if (IPLMDicoUtils.isFiltered(propertyName.toLowerCase(), value, fitersMap)) {
						filtered = true;
						// This break leaves the switch, not the loop, so the remaining properties
						// are still read.
						break;
					}
					if (IPLMDicoUtils.isSelected(propertyName.toLowerCase(), selectList))
						propertiesMap.put(propertyName, value);
			}
		}
		if (includeParent && parent != null && !parent.isEmpty()) {
			propertiesMap.put("parent", parent);
		}
		// add isOOTB
		boolean isOOTB = custoEntityItf.isOOTB(ctx);
		if (IPLMDicoUtils.isFiltered("isootb", String.valueOf(isOOTB), fitersMap)) {
			filtered = true;
		}
		if (!filtered) {
			if (IPLMDicoUtils.isSelected("isootb", selectList)) {
				propertiesMap.put("isOOTB", String.valueOf(isOOTB));
			}
			JsonObject subJsonObject = factory.createObjectBuilder().build();
			Iterator<String> iter = propertiesMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				// The entity's sub-object is grown one key at a time from the collected map.
				subJsonObject = IPLMDicoUtils.enrich(factory, subJsonObject, key, propertiesMap.get(key));
			}
			jsonRes = IPLMDicoUtils.enrich(factory, jsonRes, name, subJsonObject);
		}
		return jsonRes;
	}

	private HashMap<String, HashSet<String>> getDerivedTypesInternal2(matrix.db.Context ctx, List<String> types, boolean includeDeprecated) throws MatrixException {
		List<String> derivedTypes = null;
		HashMap<String, HashSet<String>> subRes = new HashMap<>();
		// A null list gives an empty map, and therefore an empty answer.
		if (types == null) {
			return subRes;
		}
		Iterator<String> iterType = types.iterator();
		String cleType = null;
		while (iterType.hasNext()) {
			cleType = iterType.next();
			// A name listed twice is looked up twice and keeps one map entry.
			derivedTypes = getDerivedTypesInternal(ctx, cleType, includeDeprecated);
			HashSet<String> set = new HashSet<>();
			set.addAll(derivedTypes);
			subRes.put(cleType, set);
		}
		return subRes;
	}

	/**
	 * Return the names of the non-abstract derived types (subtypes) of the class or
	 * interface passed in argument
	 * 
	 * @param ctx
	 *            the matrix context
	 * @param object
	 *            name of the class or interface
	 * @param includeDeprecated
	 *            when false, deprecated subtypes are left out
	 * @return the names of the derived types, empty if the type is unknown
	 * @throws MatrixException
	 */
	private List<String> getDerivedTypesInternal(matrix.db.Context ctx, String object, boolean includeDeprecated) throws MatrixException {
		IPLMDictionaryPublicEntityItf entity = null;
		IPLMDictionaryPublicClassItf cle = null;
		IPLMDictionaryPublicInterfaceItf intf = null;
		ArrayList<String> derivedTypeNames = new ArrayList<>();
		List<IPLMDictionaryPublicEntityItf> subTypes = null;
		IPLMDictionaryPublicFactory factory = new IPLMDictionaryPublicFactory();
		IPLMDictionaryPublicItf dicoFacto = factory.getDictionary();
		// The name is looked up as a class, then as an interface; relation classes are not looked
		// up here.
		cle = dicoFacto.getClass(ctx, object);
		if (cle != null)
			subTypes = cle.getChildren(ctx);
		else {
			intf = dicoFacto.getInterface(ctx, object);
			if (intf != null)
				subTypes = intf.getChildren(ctx);
			else {
				System.out.println("+++++++++++++ Unknown class or interface: " + object);
				return derivedTypeNames;
			}
		}
		Iterator<IPLMDictionaryPublicEntityItf> it = subTypes.iterator();
		String name = null;
		String deprecated = null;
		while (it.hasNext()) {
			entity = it.next();
			name = entity.getName();
			if (!entity.isAbstract(ctx)) {
				deprecated = null;
				if (!includeDeprecated) {
					// "IPML.Deprecated" is read first; "Deprecated" is consulted when the first is
					// null or empty.
					deprecated = entity.getPropertyValue(ctx, "IPML.Deprecated");
					if (deprecated == null || deprecated.isEmpty())
						deprecated = entity.getPropertyValue(ctx, "Deprecated");
				}
				// Kept when the flag is null, empty or exactly "No"; "Yes" or any other value,
				// lowercase "yes" included, leaves the type out.
				if (deprecated == null || deprecated.isEmpty() || "No".equals(deprecated))
					derivedTypeNames.add(name);
			}
		}

		return derivedTypeNames;
	}

	/**
	 * Serializes every magnitude of the knowledge dictionary as a JSON array. Each magnitude goes
	 * through a filter pass that loads only the values needed, then a select pass that writes
	 * Name, NLS, MKSUnit and a Units array. The dimension NLS falls back to the raw name when the
	 * lookup result contains "Dimension."; a unit NLS falls back to the symbol when it starts with
	 * "emxFramework".
	 */
	private String getDimensions(matrix.db.Context ctx, String locale, String selects, String filters) throws MatrixException {
		/* Get the list of selects and convert to Array */
		List<String> selectsList = IPLMDicoUtils.getSelectList(selects);
		/* Parse filters and create map */
		HashMap<String, List<String>> filtersMap = IPLMDicoUtils.getFilterMap(filters);

		IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
		IKweMagnitude magnitude = null;
		IKweUnit[] unitsArray = null;
		String dimensionName = "";
		String dimensionNLS = "";
		String mksUnitName = "";

		Map<String, IKweMagnitude> magnitudesMap = kweDico.getMagnitudes(ctx);
		JSONBuilder jsonMainBuilder = new JSONBuilder();
		JSONBuilder jsonSubBuilder = new JSONBuilder();
		// A new set of locals per magnitude keeps cached values from leaking into the next one.
		for (Map.Entry<String, IKweMagnitude> magnitudeObj : magnitudesMap.entrySet()) {
			dimensionName = "";
			mksUnitName = "";
			dimensionNLS = "";
			magnitude = null;
			unitsArray = null;
			boolean filtered = false;

			if (filtersMap != null) {
				for (String filter : filtersMap.keySet()) {

					switch (filter) {

						// Filter on the dimension name
						case "dimensionname":
							if (magnitude == null)
								magnitude = magnitudeObj.getValue();
							dimensionName = magnitude.getName();
							if (IPLMDicoUtils.isFiltered("dimensionname", dimensionName, filtersMap))
								filtered = true;

							break;

						// Filter on the dimension NLS name
						case "dimnlsname":
							if (dimensionName.isEmpty()) {
								if (magnitude == null)
									magnitude = magnitudeObj.getValue();
								dimensionName = magnitude.getName();
							}
							// The NLS key is "DSDim_" plus the dimension name, read from the
							// "Dimension" resource.
							dimensionNLS = EnoviaResourceBundle.getMXI18NString(ctx, "DSDim_" + dimensionName, "", locale, "Dimension");
							if (dimensionNLS.contains("Dimension."))
								dimensionNLS = dimensionName;
							if (IPLMDicoUtils.isFiltered("dimnlsname", dimensionNLS, filtersMap))
								filtered = true;

							break;

						// Filter on the MKS unit name
						case "mksunit":
							if (magnitude == null)
								magnitude = magnitudeObj.getValue();
							mksUnitName = magnitude.getMKSUnit().getName();
							if (IPLMDicoUtils.isFiltered("mksunit", mksUnitName, filtersMap))
								filtered = true;
							break;

						// Filter on the name, symbol or NLS name of the units
						case "unitname":
						// The three unit keys share one check: whichever of them is present, every
						// unit is tested against the name, label and NLS filters, and one rejected
						// unit drops the whole dimension.
						case "label":
						case "unitnlsname":
							if (magnitude == null)
								magnitude = magnitudeObj.getValue();
							if (unitsArray == null)
								unitsArray = magnitude.getUnits();

							boolean unitFiltered = false;
							for (IKweUnit unitObj : unitsArray) {
								if (IPLMDicoUtils.isFiltered("unitname", unitObj.getName(), filtersMap)) {
									unitFiltered = true;
									break;
								}

								if (IPLMDicoUtils.isFiltered("label", unitObj.getSymbol(), filtersMap)) {
									unitFiltered = true;
									break;
								}

								String unitNLS = unitObj.getNLSName(ctx);
								if (unitNLS.startsWith("emxFramework"))
									unitNLS = unitObj.getSymbol();
								if (IPLMDicoUtils.isFiltered("unitnlsname", unitNLS, filtersMap)) {
									unitFiltered = true;
									break;
								}
							}
							// No unit was rejected, so this filter key keeps the dimension.
							if (!unitFiltered)
								break;
							filtered = true;
							break;

						default:
							// Unknown filter keys are printed and ignored.
							System.out.println("Invalid filter parameter :" + filter);
							break;
					}
				}
			}

			if (filtered)
				continue;

			if (IPLMDicoUtils.isSelected("dimensionname", selectsList)) {
				if (dimensionName.isEmpty()) {
					if (magnitude == null)
						magnitude = magnitudeObj.getValue();
					dimensionName = magnitude.getName();
				}
				jsonMainBuilder.addFieldInJSONObject("Name", dimensionName);
			}

			if (IPLMDicoUtils.isSelected("dimnlsname", selectsList)) {
				if (dimensionNLS.isEmpty()) {
					if (dimensionName.isEmpty()) {
						if (magnitude == null)
							magnitude = magnitudeObj.getValue();
						dimensionName = magnitude.getName();
					}
					dimensionNLS = EnoviaResourceBundle.getMXI18NString(ctx, "DSDim_" + dimensionName, "", locale, "Dimension");
					if (dimensionNLS.contains("Dimension."))
						dimensionNLS = dimensionName;
				}
				jsonMainBuilder.addFieldInJSONObject("NLS", dimensionNLS);
			}

			if (IPLMDicoUtils.isSelected("mksunit", selectsList)) {
				if (mksUnitName.isEmpty()) {
					if (magnitude == null)
						magnitude = magnitudeObj.getValue();
					mksUnitName = magnitude.getMKSUnit().getName();
				}
				jsonMainBuilder.addFieldInJSONObject("MKSUnit", mksUnitName);
			}

			// Units are listed when any unit field is selected; the select key for symbols is
			// "unitlabel", while the matching filter key is "label".
			if (IPLMDicoUtils.isSelected("unitname", selectsList) || IPLMDicoUtils.isSelected("unitlabel", selectsList)
					|| IPLMDicoUtils.isSelected("unitnlsname", selectsList)) {
				if (magnitude == null)
					magnitude = magnitudeObj.getValue();
				if (unitsArray == null)
					unitsArray = magnitude.getUnits();
				for (IKweUnit unitObj : unitsArray) {
					if (IPLMDicoUtils.isSelected("unitname", selectsList))
						jsonSubBuilder.addFieldInJSONObject("Name", unitObj.getName());

					if (IPLMDicoUtils.isSelected("unitlabel", selectsList))
						jsonSubBuilder.addFieldInJSONObject("label", unitObj.getSymbol());

					if (IPLMDicoUtils.isSelected("unitnlsname", selectsList)) {
						String unitNLS = unitObj.getNLSName(ctx);
						if (unitNLS.startsWith("emxFramework"))
							unitNLS = unitObj.getSymbol();
						jsonSubBuilder.addFieldInJSONObject("NLSName", unitNLS);
					}
					// Add unit object in the array
					jsonSubBuilder.addFieldInArray(jsonSubBuilder.finalizeJSONObject(), true);
				}
				// The units array is attached to the current dimension, which is then appended to
				// the main array.
				jsonMainBuilder.addFieldInJSONObject("Units", jsonSubBuilder.finalizeArray(), true);
			}

			// Add dimension object in the array
			jsonMainBuilder.addFieldInArray(jsonMainBuilder.finalizeJSONObject(), true);
		} // for

		return jsonMainBuilder.finalizeArray();
	}

	/**
	 * Builds the JSON result listing each class with its interfaces.
	 *
	 * @param ctx
	 *            the matrix context
	 * @param interfaceListMap
	 *            the interfaces of each class, keyed by class name
	 * @param locale
	 *            the language of the NLS names
	 * @param request
	 *            the HTTP request
	 * @param selects
	 *            the fields to report
	 * @param filters
	 *            the filters to apply on the interfaces
	 * @return the JSON result as a string
	 * @throws MatrixException
	 */
	private String getClassesInterfaces(matrix.db.Context ctx, Map<String, List<IPLMDictionaryPublicInterfaceItf>> interfaceListMap, String locale,
			HttpServletRequest request, String selects, String filters) throws MatrixException {
		String interfaceElement = "";
		String className = "";

		JSONBuilder jsonBuilder = new JSONBuilder();
		JSONBuilder interfacesJsonBuilder = new JSONBuilder();

		/* Get all classes with their relative interface map */
		for (Map.Entry<String, List<IPLMDictionaryPublicInterfaceItf>> interfaceClassEntry : interfaceListMap.entrySet()) {
			className = interfaceClassEntry.getKey();
			List<IPLMDictionaryPublicInterfaceItf> interfaceList = interfaceClassEntry.getValue();
			/* Get the list of selects and convert to Array */
			List<String> selectsList = IPLMDicoUtils.getSelectList(selects);
			/* Parse filters and create map */
			HashMap<String, List<String>> filtersMap = IPLMDicoUtils.getFilterMap(filters);

			/* Get all the interfaces of a class */
			for (IPLMDictionaryPublicInterfaceItf iplmInterfaceObj : interfaceList) {
				String interfaceName = "";
				String interfaceNLSName = "";
				String automaticDeploymentInterface = "";
				boolean filtered = false;

				if (filtersMap != null) {
					for (String filter : filtersMap.keySet()) {

						switch (filter) {

							// Filter on the interface name
							case "name":
								if (interfaceName.isEmpty())
									interfaceName = iplmInterfaceObj.getName();
								if (IPLMDicoUtils.isFiltered("name", interfaceName, filtersMap))
									filtered = true;

								break;

							// Filter on the interface NLS name
							case "nlsname":
								if (interfaceNLSName.isEmpty())
									interfaceNLSName = iplmInterfaceObj.getNLSValue(ctx, locale, true);
								if (IPLMDicoUtils.isFiltered("nlsname", interfaceNLSName, filtersMap))
									filtered = true;

								break;

							// Filter on the language
							case "lang":
								// The lang filter tests the request language, so it keeps or drops
								// every interface of the class together.
								if (IPLMDicoUtils.isFiltered("lang", locale, filtersMap))
									filtered = true;
								break;

							// Filter on the automatic deployment flag
							case "automatic":
								if (automaticDeploymentInterface.isEmpty())
									automaticDeploymentInterface = iplmInterfaceObj.isAutomaticDeploymentInterface(ctx) ? "Yes" : "No";
								if (IPLMDicoUtils.isFiltered("automatic", automaticDeploymentInterface, filtersMap))
									filtered = true;
								break;

							default:
								System.out.println("Invalid filter parameter :" + filter);
								break;
						}
					}
				}

				if (filtered)
					continue;

				boolean interfaceEmpty = true;

				if (IPLMDicoUtils.isSelected("name", selectsList)) {
					if (interfaceName.isEmpty())
						interfaceName = iplmInterfaceObj.getName();
					interfacesJsonBuilder.addFieldInJSONObject("name", interfaceName);
					interfaceEmpty = false;
				}

				if (IPLMDicoUtils.isSelected("nlsname", selectsList)) {
					if (interfaceNLSName.isEmpty())
						interfaceNLSName = iplmInterfaceObj.getNLSValue(ctx, locale, true);
					interfacesJsonBuilder.addFieldInJSONObject("nlsname", interfaceNLSName);
					interfaceEmpty = false;
				}

				if (IPLMDicoUtils.isSelected("lang", selectsList)) {
					// An empty locale is replaced by "en"; since locale is reassigned, later
					// interfaces and classes also see "en".
					if (locale.isEmpty())
						locale = "en";
					interfacesJsonBuilder.addFieldInJSONObject("lang", locale);
					interfaceEmpty = false;
				}

				if (IPLMDicoUtils.isSelected("automatic", selectsList)) {
					if (automaticDeploymentInterface.isEmpty())
						automaticDeploymentInterface = iplmInterfaceObj.isAutomaticDeploymentInterface(ctx) ? "Yes" : "No";
					interfacesJsonBuilder.addFieldInJSONObject("automatic", automaticDeploymentInterface);
					interfaceEmpty = false;
				}

				if (!interfaceEmpty)
					interfacesJsonBuilder.addFieldInArray(interfacesJsonBuilder.finalizeJSONObject(), true);
			}
			// interfacesJsonBuilder's array is closed per class and reused for the next one.
			interfaceElement = interfacesJsonBuilder.finalizeArray();

			// Add class object in the main array.
			jsonBuilder.addFieldInJSONObject("name", className);
			jsonBuilder.addFieldInJSONObject("type", "Class");
			jsonBuilder.addFieldInJSONObject("interfaces", interfaceElement, true);

			// Add class object in the array
			jsonBuilder.addFieldInArray(jsonBuilder.finalizeJSONObject(), true);
		}
		// The outer object is built on interfacesJsonBuilder, whose array has just been emptied by
		// finalizeArray.
		interfacesJsonBuilder.addFieldInJSONObject("Result", jsonBuilder.finalizeArray());

		return interfacesJsonBuilder.finalizeJSONObject();
	}

	/**
	 * A null or blank body gives an empty JSON object instead of a parse error; other input must
	 * be a single JSON object.
	 */
	protected JsonObject myJsonPayload(HttpServletRequest request, String payload) {
		if (payload == null || payload.isBlank())
			return myJsonObjectFactory(request).createObjectBuilder().build();

		// The reader is closed by try-with-resources; a top-level array or a malformed text makes
		// readObject throw.
		try (JsonReader jsonReader = myJsonReaderFactory(request).createReader(new StringReader(payload))) {
			return jsonReader.readObject();
		}
	}

	protected JsonArray myJsonPayloads(HttpServletRequest request, String payloads) {
		// The text must be a top-level JSON array; callers check for null and empty bodies first.
		try (JsonReader jsonReader = myJsonReaderFactory(request).createReader(new StringReader(payloads))) {
			return jsonReader.readArray();
		}
	}

	protected JsonReaderFactory myJsonReaderFactory(HttpServletRequest request) {
		// Factories are created with empty configuration from the provider cached on the request.
		return myJsonProvider(request).createReaderFactory(Collections.emptyMap());
	}

	protected JsonWriterFactory myJsonWriterFactory(HttpServletRequest request) {
		return myJsonProvider(request).createWriterFactory(Collections.emptyMap());
	}

	protected JsonBuilderFactory myJsonObjectFactory(HttpServletRequest request) {
		return myJsonProvider(request).createBuilderFactory(Collections.emptyMap());
	}

	protected JsonProvider myJsonProvider(HttpServletRequest request) {
		// Without a request, a new provider is obtained on each call.
		if (request == null)
			return JsonUtilities.jsonProvider();

		// The provider is cached on the request
		String key = JsonProvider.class.getCanonicalName();
		// Cached under the provider's class name as a request attribute, so every factory made
		// during one request shares a provider.
		JsonProvider cachedProvider = (JsonProvider) request.getAttribute(key);
		if (cachedProvider == null)
			request.setAttribute(key, cachedProvider = JsonUtilities.jsonProvider());
		return cachedProvider;
	}

	protected IPLMDictionaryJson myNewIPLMDictionaryJson(HttpServletRequest request) throws MatrixException {
		// Each call authenticates again and builds a new IPLMDictionaryJson around the resulting
		// context.
		return new IPLMDictionaryJson(myNewAuthenticate(request), myJsonProvider(request));
	}

	/**
	 * Logs the caller and then returns a context: from the request through
	 * getAuthenticatedContext, or, when the ADL_ODT_UUID environment variable is set, a new
	 * connection built from environment variables.
	 */
	protected matrix.db.Context myNewAuthenticate(HttpServletRequest request) throws MatrixException {

		if (request != null) {
			Calendar myCal = Calendar.getInstance();
			// When IPLMDictionaryWsFullLog is "true" (case-insensitive), every request header is
			// logged; otherwise only a hex hash of the JSESSION_ID header is logged, and a missing
			// header hashes the text "null".
			if (Boolean.parseBoolean(System.getenv("IPLMDictionaryWsFullLog"))) {
				Map<String, List<String>> headers = Collections.list(request.getHeaderNames()).stream()
						.collect(Collectors.toMap(Function.identity(), name -> Collections.list(request.getHeaders(name))));
				System.out.format("<<IPLMDictionaryServices>> [%tD-%tl:%tM%tp][%d] %s calls %s?%s with Headers = %s%n", myCal, myCal, myCal, myCal,
						Thread.currentThread().getId(), request.getRemoteUser(), request.getRequestURI(), request.getQueryString(), headers.toString());
			} else
				System.out.format("<<IPLMDictionaryServices>> [%tD-%tl:%tM%tp][%d] %s calls %s?%s with JSessionHash = %s%n", myCal, myCal, myCal,
						myCal, Thread.currentThread().getId(), request.getRemoteUser(), request.getRequestURI(), request.getQueryString(),
						Integer.toHexString(String.valueOf(request.getHeader("JSESSION_ID")).hashCode()));
		}

		matrix.db.Context ctx = null;
		String ODTEnoviaServer = null, ODTEnoviaContext = null, ODTEnoviaRootURI = null, ODTEnoviaUser = null, ODTEnoviaPasswd = null;
		String ODTEnoviaModelerURl = null;

		// Outside of an ODT run, the context comes from the request
		if (System.getenv("ADL_ODT_UUID") == null)
			ctx = getAuthenticatedContext(request, false);
		else {
			ODTEnoviaServer = System.getenv("ODTEnoviaServer");
			ODTEnoviaRootURI = System.getenv("ODTEnoviaRootURI");
			ODTEnoviaUser = System.getenv("ODTEnoviaUser");
			ODTEnoviaPasswd = System.getenv("ODTEnoviaPasswd");
			ODTEnoviaContext = System.getenv("ODTEnoviaContext");
			ODTEnoviaModelerURl = "http://" + ODTEnoviaServer + "/" + ODTEnoviaRootURI;
			ctx = new matrix.db.Context(ODTEnoviaModelerURl);
			ctx.setUser(ODTEnoviaUser);
			// The role is the ODTEnoviaContext value with the "ctx::" prefix.
			ctx.setRole("ctx::" + ODTEnoviaContext);
			ctx.setPassword(ODTEnoviaPasswd);
			ctx.setLocale(new Locale("en", "US"));
			ctx.connect();
		}
		return ctx;
	}

	/**
	 * Picks the language from Accept-Language when there is a request: each comma-separated tag,
	 * with any ";q=" weight removed, is tried whole and then by its first two letters, and the
	 * first recognised tag of a header line wins, whatever its weight. Without a match it falls
	 * back to the context language, and finally to "en".
	 */
	private static String getLanguage(matrix.db.Context ctx, HttpServletRequest request, boolean full) {
		String language = "";
		if (request != null) {
			Enumeration<String> enuHeader = request.getHeaders("Accept-Language");
			// Every Accept-Language header line is read; a later line with a recognised tag
			// replaces the language found in an earlier one.
			while (enuHeader.hasMoreElements()) {
				String strLang = enuHeader.nextElement();
				String strLangs[] = strLang.split(",");
				for (int i = 0; i < strLangs.length; i++) {
					String strLangs2[] = strLangs[i].split(";");
					String langTag = strLangs2[0].trim();

					IPLMDicoUtils.language ipmlLangValue = IPLMDicoUtils.language.fromString(langTag);
					if (ipmlLangValue != null) {
						language = ipmlLangValue.toString();
						break;
					} else { // We try with iso code only
						String isoCode = "";
						if (langTag.length() >= 2)
							isoCode = langTag.substring(0, 2);
						ipmlLangValue = IPLMDicoUtils.language.fromString(isoCode);
						if (ipmlLangValue != null) {
							language = ipmlLangValue.toString();
							break;
						}
					}
				}
				// With full = false the result is cut to its first two letters after each header
				// line.
				if (!full && language.length() >= 2)
					language = language.substring(0, 2);
			}
			// The context language is used only when the headers gave nothing.
			if ((language == null || language.isEmpty()) && ctx != null) {
				language = IPLMDicoUtils.getLanguageFromContext(ctx);
			}
		} else if (ctx != null) {
			// Without a request, the context language is normalised the same way but not cut to
			// two letters, even when full is false.
			language = IPLMDicoUtils.getLanguageFromContext(ctx);

			// We check if we can extract a valid language from Context
			// language (sort of normalization)
			IPLMDicoUtils.language ipmlLangValue = IPLMDicoUtils.language.fromString(language);
			if (ipmlLangValue != null) {
				language = ipmlLangValue.toString();
			} else { // We try with iso code only
				String isoCode = "";
				if (language.length() >= 2)
					isoCode = language.substring(0, 2);
				ipmlLangValue = IPLMDicoUtils.language.fromString(isoCode);
				if (ipmlLangValue != null)
					language = ipmlLangValue.toString();
			}
		}
		// The final fallback is "en".
		if ((language == null || language.isEmpty()))
			language = "en";

		return language;
	}

	/**
	 * The path accepts "Dictionary" alone or followed by one of the listed suffixes. A suffix
	 * ending in NLS asks for NLS output only, and the remaining part picks the dictionary to read.
	 */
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
			// Each lang value may hold several languages separated by semicolons:
			// ?lang=en;fr&lang=de gives {en, fr, de}.
			Collection<String> filtering = langs.stream().flatMap(s -> Arrays.stream(s.split(";"))).collect(Collectors.toSet());
			
			// The trailing "NLS" is removed and an empty name becomes MERGE: "DictionaryOOTBNLS"
			// reads OOTB, while "Dictionary" and "DictionaryNLS" both read MERGE.
			final String dicToRead = iDicRequested.replaceFirst("NLS$", "").replaceFirst("^$", "MERGE");
			IPLMDictionaryJson iplmDicoJson = myNewIPLMDictionaryJson(iHttpServiceRequest);

			CacheControl cacheControlHeaderForDicoResponses = new CacheControl();
			// A negative maxAge falls back to 300 seconds; no-cache still makes clients revalidate
			// with the ETag.
			cacheControlHeaderForDicoResponses.setMaxAge(maxAge < 0 ? 300 : maxAge);
			cacheControlHeaderForDicoResponses.setNoCache(true);
			cacheControlHeaderForDicoResponses.setPrivate(false);
			
			String inm = iHttpServiceRequest == null ? null : iHttpServiceRequest.getHeader(HttpHeaders.IF_NONE_MATCH);

			// Load dynamic dico only if needed...
			String currentTimeStamp = iplmDicoJson.getDynamicDictionaryTimeStamp();
			// The dynamic dictionary timestamp is the ETag, so a changed dictionary changes the
			// tag.
			EntityTag currentETag = new EntityTag(currentTimeStamp);
			
			// A client tag containing "-gzip" is compared against the timestamp with that suffix
			// appended.
			EntityTag inmet = inm!=null && inm.contains("-gzip") ? new EntityTag(currentTimeStamp + "-gzip") : currentETag;

			// A matching tag yields a ready builder, answered with the cache headers and without
			// rebuilding the dictionary.
			Response.ResponseBuilder rsb = request == null ? null : request.evaluatePreconditions(inmet);
			if (rsb != null)
				return rsb
						.cacheControl(cacheControlHeaderForDicoResponses)
						.tag(currentETag)
						.build();

			// With nlsResolution, NLS values come from the NLS builder over the language set;
			// otherwise from the dictionary's own extractor for dicToRead.
			final IPLMDictionaryJsonVisitor<? extends Map<String, ? extends JsonValue>> dicoExtractor = nlsResolution
					? IPLMDictionaryJsonBPSNlsifier.build(iplmDicoJson.context(), myJsonObjectFactory(iHttpServiceRequest), filtering)
					: iplmDicoJson.dictionaryNlsExtractor(true, dicToRead, currentTimeStamp, filtering);

			// One visitor forwards each callback to both the NLS extractor and the dictionary
			// generator, so a single pass feeds both; filterPackages restricts the visit to the
			// requested packages.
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
						
						// For a non-NLS request naming an existing top-level key, only that
						// sub-object of the generated dictionary is returned.
						if (!iDicRequested.endsWith("NLS") && iJsonKeyToRead != null && jDico.containsKey(iJsonKeyToRead)) {
							// return the specified sub-json object of the requested dictionary
							return jDico.getJsonObject(iJsonKeyToRead);
						}
						
						final JsonObjectBuilder jSchemaDico = myJsonObjectFactory(iHttpServiceRequest).createObjectBuilder();

						// NLS-only requests omit the "Dictionary" part.
						if (!iDicRequested.endsWith("NLS"))
							jSchemaDico.add("Dictionary", dicoGenerator.done(schema));
						
						final Map<String, ? extends JsonValue> nlsDico = dicoExtractor.done(schema);
						// A single language is written as "DictionaryNLS"; several are written as
						// "DictionaryNLS_<key>" each.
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
			// Failures are answered through IPLMDictionaryJsonException.reply with the request's
			// provider.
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
			// The parsed body and the package list are handed to createDbAttribute, whose result
			// becomes the JSON answer.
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
		try {
			logger.trace("modifyAttribute started");
			// The parsed body and the package list are handed to modifyDbAttribute, whose result
			// becomes the JSON answer.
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
			// The parsed body and the package list are handed to deleteDbAttribute, whose result
			// becomes the JSON answer.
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
		// The body is parsed outside the try, and "Name" is required; a missing name ends in an
		// exception leaving the method rather than the reply below.
		final JsonObject jCreate = myJsonPayload(iHttpServiceRequest, iCreateAggregatorInJson);
		String name = jCreate.getString("Name") ;
		try {
			IPLMDictionaryJson iplmDicoJson = myNewIPLMDictionaryJson(iHttpServiceRequest);
			logger.trace("createAggregator {} {} started", iNature, name);
			final JsonObject jResult = iplmDicoJson.createDbAggregator(jCreate, iNature, packages);
			// For a UniqueKey, the returned dictionary must list the new key under
			// Dictionary.UniqueKeys; otherwise a forbidden error is raised with a message saying
			// the key will be deleted.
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
		// Parsed outside the try, with "Name" required, as in the create variant.
		final JsonObject jCreate = myJsonPayload(iHttpServiceRequest, iModifyAggregatorInJson);
		String name = jCreate.getString("Name") ;
		try {
			logger.trace("modifyAggregator {} {} started", iNature, name);
			// nature selects the kind of aggregator that modifyDbAggregator changes.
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
		// Parsed outside the try, with "Name" required, as in the create variant.
		final JsonObject jDelete = myJsonPayload(iHttpServiceRequest, iDeleteAggregatorInJson);
		String name = jDelete.getString("Name") ;
		try {
			logger.trace("deleteAggregator {} {} started", iNature, name);
			// nature selects the kind of aggregator that deleteDbAggregator removes.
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
		// The request's character encoding decodes part headers and the multipart boundary; an
		// unsupported name falls back to UTF-8.
		final String charsetName = Framework.getCharacterEncoding(iHttpServiceRequest);
		final String contentType = iHttpServiceRequest.getContentType();

		Charset charset;
		try {
			charset = Charset.forName(charsetName);
		} catch (UnsupportedCharsetException e1) {
			logger.error("parseMultipartZip>> Unsupported charset = {}", charsetName, e1);
			charset = StandardCharsets.UTF_8;
		}

		final String mpBoundary;
		try {
			final MediaType mt = MediaType.valueOf(contentType);
			// Only a type compatible with multipart/form-data is accepted; anything else is
			// answered as not acceptable.
			if (!mt.isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE)) {
				logger.error("parseMultipartZip>> Unsupported contentType = {}", contentType);
				throw IPLMDictionaryJsonException.notAcceptable(myJsonProvider(iHttpServiceRequest), "Unsupported Content Type.");
			}
			// The boundary parameter of the Content-Type splits the body into parts.
			mpBoundary = mt.getParameters().get("boundary");
			logger.debug("parseMultipartZip>> contentType = {}", contentType);
		} catch ( IllegalArgumentException e) {
			logger.error("parseMultipartZip>> Invalid contentType = {}", contentType);
			throw IPLMDictionaryJsonException.notAcceptable(myJsonProvider(iHttpServiceRequest), "Invalid Content Type.");
		}

		logger.debug("parseMultipartZip>> parse multipart/form-data content with boundary {}", mpBoundary);

		final MultipartInput mpInput = MultipartInput.builder().setInputStream(iHttpServiceRequest.getInputStream()).setBoundary(mpBoundary.getBytes(charset)).get();
		mpInput.setHeaderCharset(charset);
		
		final ParameterParser parser = new ParameterParser();
		parser.setLowerCaseNames(true);
		// Parts are read in order; the loop ends at the last boundary.
		for (boolean next = mpInput.skipPreamble(); next; next = mpInput.readBoundary()) {
			// Header lines are joined with ";" so ParameterParser can read the filename parameter.
			final String headers = mpInput.readHeaders().replaceAll("[\\n\\r]+", ";");
			logger.debug("parseMultipartZip>> new path with header = {}", headers);

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Each part is read fully into memory before its first bytes are checked.
			mpInput.readBodyData(baos);
			final ByteArrayInputStream stream = new ByteArrayInputStream(baos.toByteArray());

			final int magic;
			try {
				// The first four bytes are combined big-endian: bytes 50 4b 03 04 give 0x504b0304.
				// A part shorter than four bytes gives a negative sum and matches nothing.
				magic = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0);
			}
			finally {
				// reset returns to the start, since a ByteArrayInputStream marks position 0 by
				// default.
				stream.reset();
			}

			// A part counts as ZIP when it starts with one of the three listed signatures, all
			// beginning with 'PK'.
			if (magic == 0x504b0304 || magic == 0x504b0506 || magic == 0x504b0708 /* starts with 'PK' */) {
				if (tempdir != null) try {
					// if requested, keep zipfile content as a file into folder 'tempdir':
					Files.createDirectories(tempdir);

					// only the base name of the posted file is kept, so that the copy stays inside 'tempdir'
					final java.nio.file.Path zipTempFile = tempdir.resolve(parser.parse(headers, ';').get("filename").replaceFirst("^\"", "").replaceAll(".*[/\\\\]", "").replaceFirst(".zip\"?$", "") + "_" + System.currentTimeMillis() + ".zip");
					// Write failures are only logged; the parse continues with the in-memory copy.
					Files.copy(stream, zipTempFile);
					logger.info("Keep customization import zip file into {}", zipTempFile);
				}
				catch (Exception e) {
					// just trace exception.
					logger.error("Cannot write temporary file to disk", e);
				}
				finally {
					// Reset again because the copy consumed the stream.
					stream.reset();
				}
				
				// The first ZIP part wins; later parts are not read.
				return new ZipInputStream(stream, charset);
			}
		}
		// No part started with a ZIP signature.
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
		// The callback maps an unknown population to Long.MAX_VALUE and records only keys starting
		// with "Type." or "Relationship." in the caller's map.
		return IPLMDicoUtils.indexDatabasePopulationEstimator(context, (k, v) -> {
			if (v == null) return Long.MAX_VALUE; // unknown population.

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
		// Updates the "ImportSchema" job through IPLMDicoUtils.updateJobStatus; importData passes
		// its start time as the objectId.
		return IPLMDicoUtils.updateJobStatus(myJsonProvider(iHttpServiceRequest), context, "ImportSchema", objectId, status, message, total);
	}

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
    // A missing option list is replaced by an empty one and the call is redone.
    if (importOptions == null) {
      // No import option given: run with an empty option list
      return this.importData(iServRequest, Collections.emptyList(), maxUpgradeOperationCount);
    }
    try {
      Map<String, Long> estimations = new HashMap<>();
      Map<String, Long> inputPopulationCount = new HashMap<>();
      // Authenticates once; this object's context is used for estimates, the import and the
      // follow-up steps.
      IPLMDictionaryJson dicJson = this.myNewIPLMDictionaryJson(iServRequest);
      // Getting DB population
      Function<String, Long> populationEstimator = importDatabasePopulationEstimator(dicJson.context(), estimations);
      // Unzipping input stream
      Map<String, JsonObject> importedFiles = new LinkedHashMap<>();
      // When a ZIP part is found, a copy of the upload is kept under the dictionary directory's
      // "DMSExports" folder.
      try (ZipInputStream importData = parseMultipartZip(iServRequest,
          dicJson.getDictionaryDirectory(true).resolve("DMSExports"))) {
        ZipEntry zipEntry = null;
        while ((zipEntry = importData.getNextEntry()) != null) {
          logger.info("importData>> Extracting: " + zipEntry);
          // Any entry not ending in ".json" rejects the whole import.
          if (!zipEntry.getName().endsWith(".json")) {
            throw dicJson.badRequest(">>ERROR<< Invalid file to import '" + zipEntry.getName() + "'");
          }
          try (JsonReader reader = this.myJsonReaderFactory(iServRequest).createReader(new FilterInputStream(importData) {

            // A no-op close keeps the ZIP stream open when the JsonReader for one entry is closed.
            @Override
            public void close() throws IOException {
              // Keep the zip stream open for the next entries
            }
          })) {
            JsonObject dictionaryPart = reader.readObject();
            if (dictionaryPart != null && !dictionaryPart.isEmpty()) {
              // The key is the entry name without ".json"; empty objects are skipped, and the
              // LinkedHashMap keeps the order of the zip entries.
              importedFiles.put(zipEntry.getName().replaceAll(".json$", ""), dictionaryPart);
            }
          }
        }
        // An archive of only empty objects is rejected as invalid content.
        if (importedFiles.isEmpty()) {
          throw dicJson.badRequest(">>ERROR<< Invalid file content for import.");
        }
      }
      // Imported db upgrade, index upgrade, and cache reload
      long startTime = System.currentTimeMillis();
      // A negative maximum skips job tracking; it also makes the upgrade count exceed the maximum,
      // so the follow-up steps below are skipped.
      if (maxUpgradeOperationCount >= 0l) {
        updateImportJobStatus(iServRequest, dicJson.context(), startTime, "OnGoing", "", 0l);
      }
      // Runs the import and returns the impacted admin objects as nested sorted maps, filling
      // inputPopulationCount on the way.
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
      // The report is streamed first; propagation, index update and cache reload then run inside
      // write, after the body has been written.
      return Response.ok(new StreamingOutput() {

        @Override
        public void write(OutputStream outputStream) throws IOException, WebApplicationException {
          long timer = System.currentTimeMillis();
          // Closing the JsonWriter also closes the response stream, so the client gets the full
          // report before the slower steps start.
          try (JsonWriter writer = IPLMDictionaryServices.this.myJsonWriterFactory(iServRequest).createWriter(outputStream)) {
            // Write the upgrade status
            writer.writeObject(jsonReport);
          }
          // With the default maximum 0, any needed upgrade operation marks the import "Failed" and
          // skips the steps below.
          String importStatus = (upgradeOperationCount <= maxUpgradeOperationCount) ? "Ended" : "Failed";
          // Attribute group propagation
          Set<String> impactedPackages = IPLMDictionaryJsonImpact
              .evaluateImpacts(impactedAdminObjects, "Package", new IPLMDictionaryJsonImpact[] {IPLMDictionaryJsonImpact.ATTRGROUP_UPGRADE})
              .collect(Collectors.toSet());
          // Propagation runs only within the allowed count, without "noPropagation", and when some
          // package has an attribute-group impact.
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
              // Maps each impacted type or relationship name to the impacted interfaces that pass
              // that predicate; names unknown to impactedInterfaces are dropped.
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
              // Collects the physical ids changed in the current batch; it is cleared after each
              // batch.
              List<String> impactedObjectIds = new ArrayList<>(1000);
              for (Entry<String, List<BusinessInterface>> evaluationType : evaluatedTypeInterface.entrySet()) {
                // Every object of the type, with any name and revision, is queried with id,
                // interface and physicalid selected, 1000 at a time.
                Query typeTracker = new Query();
                typeTracker.setBusinessObjectType(evaluationType.getKey());
                typeTracker.setBusinessObjectRevision("*");
                typeTracker.setBusinessObjectName("*");
                long binCount = 0l, succesCount = 0l;
                try (QueryIterator queryIterator = typeTracker.getIterator(dicJson.context(),
                    StringList.asList("id", "interface", "physicalid"), (short) 1000)) {
                  while (queryIterator.hasNext()) {
                    // Each batch of up to 1000 objects runs in its own frame context and
                    // transaction, closed by try-with-resources.
                    try (matrix.db.Context updateContext = dicJson.context().getFrameContext()) {
                      updateContext.start(true);
                      // Changes are made under the pushed context
                      ContextUtil.pushContext(updateContext);
                      for (int binIndex = 0; binIndex < 1000 && queryIterator.hasNext(); binIndex++) {
                        BusinessObjectWithSelect updateTracker = queryIterator.next();
                        StringList possibleInterfaces = updateTracker.getSelectHolder().getSelectDataList("interface");
                        for (BusinessInterface interfaceToAdd : evaluationType.getValue()) {
                          // Interfaces already present on the object are not added again.
                          if (possibleInterfaces != null && possibleInterfaces.contains(interfaceToAdd.getName())) {
                            continue;
                          }
                          try {
                            // A single object that refuses an interface is logged and does not
                            // stop the batch.
                            updateTracker.addBusinessInterface(updateContext, interfaceToAdd);
                            impactedObjectIds
                                .add(updateTracker.getSelectHolder().getSelectData("physicalid"));
                          } catch (MatrixException e) {
                            logger.error("importData>>propagation>>{}>> Can't add interface on {}", evaluationType.getKey(),
                                updateTracker.getName());
                          }
                        }
                      }
                      // A committed batch adds its changed ids to the success count.
                      updateContext.commit();
                      succesCount += impactedObjectIds.size();
                      logger.trace("importData>>propagation>>{}>> Transaction failed for {} objects over {}", evaluationType.getKey(),
                          impactedObjectIds.size(), succesCount);
                    } catch (MatrixException failTransaction) {
                      logger.error("importData>>propagation>>{}>> Transaction failed for objects {}", evaluationType.getKey(),
                          impactedObjectIds.stream().collect(Collectors.joining(",")), failTransaction);
                      // A failed batch adds its ids to the failure count; later batches still run.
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
                // Every relationship of the type, with any name, is queried with the same selects
                // and page size.
                RelationshipQuery relTracker = new RelationshipQuery();
                relTracker.setRelationshipType(evaluationRel.getKey());
                relTracker.setName("*");
                long binCount = 0l, succesCount = 0l;
                try (RelationshipQueryIterator queryIterator = relTracker.getIterator(dicJson.context(),
                    StringList.asList("id", "interface", "physicalid"), (short) 1000)) {
                  while (queryIterator.hasNext()) {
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
              // Any failure in the propagation step marks the import "Failed" without stopping the
              // later steps.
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
          // Index update runs within the allowed count, without "noIndexUpdate", and when a
          // package has an index schema or index upgrade impact.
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
          // Cache reload runs within the allowed count, without "noCacheReload", and when a
          // package has icon or NLS changes.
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
            // Records the final status; with a negative maximum no job is tracked.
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
    // GET exports with a default filter body of {"Dictionary": {}}.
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
      // The last flag is true when a single file is requested.
      dicJson.exportData(packageNames, jsonPayload, outputFiles, fileFlavor != null);
      if (fileFlavor != null) {
        // A filename not produced by the export gives a 200 with no entity.
        return Response.ok().entity(outputFiles.get(fileFlavor)).type("application/json").build();

      }
      return Response.ok(new StreamingOutput() {

        @Override
        public void write(OutputStream outputStream) throws IOException, WebApplicationException {
          // Without a filename, every exported file except DMSReference is written to a zip named
          // DMSExportData.zip.
          try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
            for (Entry<String, JsonObject> dataArtifact : outputFiles.entrySet()) {
              if (dataArtifact.getKey().equals("DMSReference")) {
                continue;
              }
              // Storing dump in zip
              zos.putNextEntry(new ZipEntry(dataArtifact.getKey() + ".json"));
              try (JsonWriter writer = IPLMDictionaryServices.this.myJsonWriterFactory(iServRequest)
                  .createWriter(new FilterOutputStream(zos) {

                    // Closing the JsonWriter only closes the current zip entry, so the
                    // ZipOutputStream stays open for the next file.
                    @Override
                    public void close() throws IOException {
                      this.flush();
                      zos.closeEntry();
                    }
                  })) {
                writer.writeObject(dataArtifact.getValue());
              }
            }
            // finish completes the archive before try-with-resources closes the stream.
            zos.finish();
          }
          // After streaming, the reference dictionary, if exported, is stored in the database as
          // "REFERENCE"; a storage failure is only logged.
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

	@POST
	@Path("/UpdateIndex")
	public Response UpdateIndex(@Context final HttpServletRequest iServRequest, @DefaultValue("true") @QueryParam("cloudviewCommit") boolean iCvCommit, @QueryParam("package") List<String> packages ) 
	{
		
		try {
			IPLMDictionaryJson dict = myNewIPLMDictionaryJson(iServRequest);

			// Updates the index configuration for the given packages; the status returned is read
			// before any commit.
			ConfigModeler config = dict.updateIndex(packages);
			JsonObject result = ConfigModeler.getIndexModelStatus(dict.context());
			
			// The status is streamed first; the index model is pushed afterwards, only when
			// cloudviewCommit is true and a configuration was returned.
			return Response.ok((StreamingOutput) output -> {
				try (JsonWriter writer = myJsonWriterFactory(iServRequest).createWriter(output)) {
					writer.writeObject(result);
				}
			
				// the index model is committed after the status has been streamed
				long t0 = System.currentTimeMillis();
				if( iCvCommit && config!=null) {
					try {
						// Committed under the "Manual" label with an empty target map; failures
						// are only logged.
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
		// A status counts as running when its "status" field equals "OnGoing", ignoring case.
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
			if( result!=null && !result.isEmpty() ) {
				return Response.ok( result).type("application/json").build();
			}
			// Neither status applies, so the answer is 204.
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
			// Defaults used if the environment lookups below are not reached.
			boolean staging = true;
			boolean authoring = true;
			boolean ignoreOrangeLock = true;
			boolean hasDefault = true;
			boolean addAttributeOnOrangeLock = false;
			long iNumberOfTypesLimit = 0; // Value will be returned in result
			JsonBuilderFactory factory = myJsonObjectFactory(request);

			// Environment flags are read one by one; any MatrixException among them is answered
			// with 501 and code "100".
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

			// Flags are reported as "Yes"/"No" strings; the ImportSchema job status is read with
			// 3000000 ms and the UpdateIndexModel job status with 1800000 ms.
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
			// Any other failure, including authentication, is answered with 401.
			return IPLMDicoUtils.returnError("You have to authenticate", e.getMessage(), "IOException", e, 401);
		}
	}
	@POST
	@Path("/canBeModified")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response canBeModified(@Context HttpServletRequest request, String iJsonPayloadString) 
	{
		// Replaced by the answer of canBeModified, or by a 500 error with the message of the
		// exception it throws.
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

		String adminName = null;
		String adminType = null;
		String operation = null;
		JSONBuilder simpleBuilder = new JSONBuilder();

		// The payload is read outside the try blocks, so a missing adminType, adminName or
		// operation escapes this method rather than producing the error answers below.
		JsonObject payload = myJsonPayload(request, iJsonPayloadString);
		// getString requires each of the three keys to be present as a string.
		adminType = payload.getString( "adminType");
		adminName = payload.getString( "adminName");
		operation = payload.getString( "operation");

		boolean modifiable = true;

		try {

			// The modifiability check itself is delegated to IPLMDicoUtils.canBeModified.
			modifiable = IPLMDicoUtils.canBeModified(ctx, adminType, adminName, operation);
			simpleBuilder.addFieldInJSONObject("canBeModified", Boolean.toString(modifiable));
			// The first object, {"canBeModified": "true"} for instance, is closed and then nested,
			// giving {"result": {"canBeModified": "true"}}; the flag is a quoted string.
			simpleBuilder.addFieldInJSONObject("result", simpleBuilder.finalizeJSONObject(), true);
			resp = Response.ok(simpleBuilder.finalizeJSONObject()).build();

		} catch (HTTPException e) {
			e.printStackTrace();
			resp = IPLMDicoUtils.returnError("Error in canBeModified", e.getMessage(), "HTTPException", e, 500);
		} catch (IOException e) {
			e.printStackTrace();
			resp = IPLMDicoUtils.returnError("Error in canBeModified", e.getMessage(), "IOException", e, 500);
		} catch (SAXException e) {
			e.printStackTrace();
			resp = IPLMDicoUtils.returnError("Error in canBeModified", e.getMessage(), "SAXException", e, 500);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			resp = IPLMDicoUtils.returnError("Error in canBeModified", e.getMessage(), "ParserConfigurationException", e, 500);
		} catch(Exception e) {
			e.printStackTrace();
			resp = IPLMDicoUtils.returnError("Error in canBeModified", e.getMessage(), "Exception", e, 500);
		}
		return resp;
	}

	/**
	 * A generic contract for adding an interface to an admin object of type T and setting
	 * attribute values on it.
	 */
	interface AddInterfaceUtilities<T>{
		BusinessInterface addBusinessInterface(matrix.db.Context ctx, T adminObject, String interfaceName) throws MatrixException;
		void setAttributeValues(matrix.db.Context ctx, T newObject, AttributeList attributeList) throws MatrixException;
		
	}

}
