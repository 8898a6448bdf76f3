package com.lanvebex.iPLMDictionary_ws;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JSONBuilder;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import matrix.util.MatrixException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST services on the dictionary.
 */
@Path("/")
public class IPLMDictionaryServices extends RestService
{
    private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryServices.class);

    /**
     * Collects timings per service instance. It is not static, so values are not shared between
     * instances.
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
        Response responseEgg = null;

        JsonBuilderFactory factory = null;

        // A missing body is answered with 204 before any authentication is attempted.
        if (classesJson == null || classesJson.isEmpty())
            return IPLMDicoUtils.returnError("No classes", 204);

        ArrayList<String> classList = IPLMDicoUtils.getItems(classesJson, "classes");

        try
        {
            matrix.db.Context context = myNewAuthenticate(request);
            // The language comes from the context and the request. It sets the locale for the
            // returned labels and the Content-Language header.
            String lang = getLanguage(context, request, false);
            Locale uLang = new Locale(lang);
            // When authentication yields no context, responseEgg stays null and null is returned.
            if (context != null)
            {
                boolean empty = true;

                factory = myJsonObjectFactory(request);
                JsonObjectBuilder finalResults = factory.createObjectBuilder();
                JsonArrayBuilder classArrayBuilder = factory.createArrayBuilder();
                JsonObjectBuilder oneClassObjBuilder = null;
                IPLMDictionaryPublicItf dictionary = null;
                IPLMDictionaryPublicEntityItf classItf = null;

                dictionary = new IPLMDictionaryPublicFactory().getDictionary();

                // aggregation of all properties information in a JSon string
                for (String classname : classList)
                {
                    oneClassObjBuilder = factory.createObjectBuilder();
                    // Lookup order is class, then interface, then relation class. The first kind
                    // that resolves the name decides the reported "type".
                    classItf = dictionary.getClass(context, classname, info);
                    if (null != classItf)
                    {
                        oneClassObjBuilder.add("type", IPLMDicoUtils.IPLMDicoTypes.Class.name());
                    }
                    else
                    {
                        classItf = dictionary.getInterface(context, classname);
                        if (null != classItf)
                        {
                            oneClassObjBuilder.add("type", IPLMDicoUtils.IPLMDicoTypes.Interface.name());
                        }
                        else
                        {
                            classItf = dictionary.getRelationClass(context, classname);
                            if (null != classItf)
                            {
                                oneClassObjBuilder.add("type", IPLMDicoUtils.IPLMDicoTypes.RelationClass.name());
                            }
                        }
                    }

                    // Names that resolve to none of the three kinds are skipped silently. They do
                    // not produce an error entry.
                    if (null != classItf)
                    {
                        empty = false;
                        oneClassObjBuilder.add("name", classname);

                        List propertiesList = classItf.getAttributes(context, true);

                        JsonArrayBuilder propertiesArray = factory.createArrayBuilder();
                        IPLMDicoUtils.fillDictionaryAttrInfo(context, factory, propertiesArray, propertiesList, uLang,
                                select, filter, info, sixw);

                        oneClassObjBuilder.add("properties", propertiesArray);

                        classArrayBuilder.add(oneClassObjBuilder);
                    }
                }

                finalResults.add("results", classArrayBuilder);
                // 501 is returned only when none of the requested names resolved. Otherwise the
                // response holds just the names that did resolve.
                if (empty)
                    responseEgg = IPLMDicoUtils.returnError("100", "Response is empty", 501);
                else
                    responseEgg = Response.ok(finalResults.build().toString()).header(HttpHeaders.CONTENT_LANGUAGE,
                            uLang.getLanguage()).build();
            }
            return responseEgg;
        }
        catch (JsonWebApplicationException jwae)
        {
            return jwae.getResponse();
        }
        catch (MatrixException e)
        {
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
        if (null != className && !className.isEmpty())
        {
            // Builds the same body that getClassesProperties expects. An empty or null name leaves
            // the payload empty, which gives the 204 "No classes" answer.
            payload = "{\"classes\":[\"" + className + "\"]}";
        }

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
            context = myNewAuthenticate(request);
        }
        catch (JsonWebApplicationException jwae)
        {
            return jwae.getResponse();
        }
        catch (Exception e)
        {
            // Any failure other than JsonWebApplicationException during authentication is reported
            // as 401.
            return IPLMDicoUtils.returnError("You have to authenticate", e.getMessage(), "IOException", e, 401);
        }
        String payload = "";
        // The language is resolved after authentication, so the context passed in is never from a
        // failed login.
        String lang = getLanguage(context, request, false);
        JSONBuilder finalResult = new JSONBuilder();
        try
        {
            payload = getDimensions(context, lang, select, filter);
        }
        catch (MatrixException e)
        {
            return IPLMDicoUtils.returnError("Problem with the recuperation of the dimension nls", e.getMessage(),
                    "Exception", e, 500);
        }

        // The dimensions payload is already JSON text. The true flag inserts it as-is rather than
        // as a quoted string.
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

        return convertValues(request, payload, debugMode);
    }

    @POST
    @Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
    @Produces( { MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "application/ds-json" })
    @Path("/dimensions/convertValue")
    @Deprecated
    public Response convertUnit(@Context HttpServletRequest request, String payload,
            @QueryParam("debugMode") String debugMode)
    {
        matrix.db.Context context = null;

        // A missing body is answered with 204 before any authentication is attempted.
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
            // This endpoint only reads the singular "Value" key, unlike convertValues, which also
            // accepts "Values".
            if (!(jObj.containsKey("UnitFrom") && jObj.containsKey("UnitTo") && jObj.containsKey("Dimension")
                    && jObj.containsKey("Value")))
                throw new Exception("Each convertion must contain : UnitFrom, UnitTo, Dimension and Value");

            String unitFrom = jObj.getString("UnitFrom").replaceAll("\\s+", "");
            String unitTo = jObj.getString("UnitTo").replaceAll("\\s+", "");
            String dimension = jObj.getString("Dimension").replaceAll("\\s+", "");
            /**
             * remark : use of multiple values for Value. format is X,X;X1,X1; .... XN,XN
             */
            String Value = jObj.getString("Value");
            // ';' separates values, and a comma, when present, is taken as the decimal mark.
            // Mixing both marks would be ambiguous, so it is rejected. For example, "2,5;3" means
            // 2.5 and 3.
            if (Value.contains(",") && Value.contains("."))
                throw new Exception("Values can only have one format : X,X or X.X");

            // A comma anywhere in the input switches both parsing and output to the comma decimal
            // mark.
            boolean comaDecimalSeparator = false;
            if (Value.contains(","))
                comaDecimalSeparator = true;

            String[] values = Value.split(";");

            IKweUnit[] units = KweInterfacesServices.getKweDictionary().findMagnitude(context, dimension).getUnits();
            IKweUnit fromUnit = null;
            IKweUnit toUnit = null;

            double V = 0.0;

            // Units match on either their name or their symbol, after whitespace was stripped from
            // the request. The loop stops early once both ends are found.
            for (IKweUnit u : units)
            {
                if (unitFrom.equals(u.getName()) || unitFrom.equals(u.getSymbol()))
                {
                    fromUnit = u;
                }
                else if (unitTo.equals(u.getName()) || unitTo.equals(u.getSymbol()))
                {
                    toUnit = u;
                }
                if (null != toUnit && null != fromUnit)
                    break;
            }

            String convertValue = "";

            for (int i = 0; i < values.length; i++)
            {
                String Vi = values[i].replaceAll("\\s+", "");
                // Blank slots such as in "2;;3" are skipped. The output then has fewer values than
                // the input has ';'-separated slots.
                if (Vi.isEmpty() || Vi.equals("")) // Verification if a not empty value is written. If it is empty, no conversion is done
                    continue;

                if (comaDecimalSeparator)
                    Vi = Vi.replace(",", ".");

                double Vfinal = Double.parseDouble(Vi);

                // Converts through the unit's internal form: fromUnit.convert maps the input into
                // it and toUnit.value maps it out. If either unit name was not found in the
                // dimension, the reference is null. The exception is then caught by the generic
                // handler below.
                V = toUnit.value(fromUnit.convert(Vfinal));
                // String.format uses the JVM default locale, so the decimal mark may come out as a
                // comma. The replace below normalises it to the separator the caller used. For
                // example, 2.5 formats as "2.500000".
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

            // Drops the trailing ';' appended by the loop. This needs at least one non-empty
            // value. Otherwise the string is empty and substring(0, -1) throws, which ends up in
            // the generic error response.
            convertValue = convertValue.substring(0, convertValue.length() - 1);
            answer.addFieldInJSONObject("UnitFrom", unitFrom);
            answer.addFieldInJSONObject("UnitTo", unitTo);
            answer.addFieldInJSONObject("ValueToConvert", Value);
            answer.addFieldInJSONObject("ConvertValue", convertValue);
            // debug mode: performance profile of this service
            Class<?>[] classesInput = { HttpServletRequest.class, String.class, String.class };
            // Parameter types and values match the convertValue signature. The debugMode argument
            // is null.
            Object[] valuesInput = { request, payload, null };
            // Returns profiling text only when debugMode asks for it. When there is text, it is
            // added to the answer as a raw JSON field.
            String performances = perfTestOfAFunction("convertValue", debugMode, classesInput, valuesInput);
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

        // A missing body is answered with 204 before any authentication is attempted.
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
        JSONBuilder item = new JSONBuilder();
        boolean composedResponse = false;

        try
        {
            // Getting the json body post request corresponding of input
            // parameter
            JsonObject jObj = myJsonPayload(request, payload);
            if (!jObj.containsKey("Data"))
                throw new Exception("The keys contained on the JSON are not good. The array with all the conversions must be contained in a Data variable");

            JsonArray ar = jObj.getJsonArray("Data");
            int i = 0;
            // Each Data entry is processed independently. A failure in one entry is written into
            // the array rather than aborting the whole request.
            while (i < ar.size())
            {
                try
                {
                    JsonObject jDataObj = ar.getJsonObject(i);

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

                    try
                    {
                        // The current key is "Values". An entry that only has the older "Value"
                        // key makes getString throw, and this falls back to that key.
                        Value = jDataObj.getString("Values");
                    }
                    catch (Exception e)
                    {
                        System.out.println("WARNING : Value instead of Values -> former version");
                        Value = jDataObj.getString("Value");
                    }

                    // ';' separates values, and a comma, when present, is taken as the decimal
                    // mark. Mixing both marks is rejected. For example, "2,5;3" means 2.5 and 3,
                    // while "2,5;3.1" fails.
                    if (Value.contains(",") && Value.contains("."))
                        throw new Exception("Values can only have one format : X,X or X.X");

                    // A comma anywhere in this entry's values switches both parsing and output to
                    // the comma decimal mark, for this entry only.
                    boolean comaDecimalSeparator = false;
                    if (Value.contains(","))
                        comaDecimalSeparator = true;

                    String[] values = Value.split(";");

                    IKweUnit[] units = KweInterfacesServices.getKweDictionary().findMagnitude(context, dimension)
                            .getUnits();
                    IKweUnit fromUnit = null;
                    IKweUnit toUnit = null;

                    double V = 0.0;

                    // Units match on either their name or their symbol, after whitespace was
                    // stripped from the request. The loop stops early once both ends are found.
                    for (IKweUnit u : units)
                    {
                        if (unitFrom.equals(u.getName()) || unitFrom.equals(u.getSymbol()))
                        {
                            fromUnit = u;
                        }
                        else if (unitTo.equals(u.getName()) || unitTo.equals(u.getSymbol()))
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
                        // Blank slots such as in "2;;3" are skipped. The output then has fewer
                        // values than the input has ';'-separated slots.
                        if (Vi.isEmpty() || Vi.equals("")) // Verification if a not empty value is written. If it is empty, no conversion is done
                            continue;

                        if (comaDecimalSeparator)
                            Vi = Vi.replace(",", ".");

                        double Vfinal = Double.parseDouble(Vi);

                        // Converts through the unit's internal form: fromUnit.convert maps in and
                        // toUnit.value maps out. An unknown unit name leaves a null reference. The
                        // exception is caught per item, so only this entry gets an ERROR and the
                        // others still convert.
                        V = toUnit.value(fromUnit.convert(Vfinal));
                        // String.format uses the JVM default locale, so the decimal mark may come
                        // out as a comma. The branches below bring it back to the caller's own
                        // separator. For example, "2,5" in gives "x,xxxxxx" out.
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

                    // Drops the trailing ';'. If every value was blank, the string is empty and
                    // substring(0, -1) throws. That turns this entry into an ERROR item.
                    convertValue = convertValue.substring(0, convertValue.length() - 1);
                    item.addFieldInJSONObject("UnitFrom", unitFrom);
                    item.addFieldInJSONObject("UnitTo", unitTo);
                    item.addFieldInJSONObject("ValuesToConvert", Value);
                    item.addFieldInJSONObject("ConvertedValues", convertValue);
                    // Closes the current entry object and appends it to the array that is returned
                    // under "Response".
                    item.addFieldInArray(item.finalizeJSONObject(), true);
                }
                catch (Exception e)
                {
                    // The error message takes the place of the converted values for this entry.
                    // The loop then continues with the next index.
                    item.addFieldInJSONObject("ERROR", e.getMessage(), false);
                    item.addFieldInArray(item.finalizeJSONObject(), true);
                    // Records that at least one entry failed. The whole answer is then sent with
                    // status 206 instead of 200.
                    composedResponse = true;
                    e.printStackTrace();
                }
                i++;
            }
            answer.addFieldInJSONObject("Response", item.finalizeArray(), true);

            // debug mode: performance profile of this service
            Class<?>[] classesInput = { HttpServletRequest.class, String.class, String.class };
            // Parameter types and values match convertValues's signature. The debugMode argument
            // is null.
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
        // 206 Partial Content signals that some entries in "Response" hold an ERROR field instead
        // of converted values.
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
        // Delegates to the current endpoint. metaType is not forwarded.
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
        // A missing body is answered with 204 before any authentication is attempted.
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

        String lang = getLanguage(context, request, false);
        Map<String, List> wtInterfaces = new HashMap<String, List>();
        try
        {
            JsonObject jsObj = myJsonPayload(request, payload);
            // Accepts either "class" or "classes" as the key for the class list. When both are
            // present, "class" wins.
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
                    List lst = getClassInterfaces(context, c, "class");
                    // The type prefix keeps a class, an interface and a relation class with the
                    // same name as separate entries.
                    wtInterfaces.put("Class:" + c, lst);
                }
            }

            JsonArray interfaces = jsObj.getJsonArray("interfaces");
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

            JsonArray relationClasses = jsObj.getJsonArray("relationclass");
            if (relationClasses != null)
            {
                String rel = null;
                for (int j = 0; j < relationClasses.size(); j++)
                {
                    rel = relationClasses.getString(j);
                    List lst = getClassInterfaces(context, rel, "relationclass");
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

        // HashMap iteration order is unspecified, so the results do not follow the payload order.
        // A name repeated under the same type yields one entry, because the later put replaces the
        // earlier one.
        for (String key : wtInterfaces.keySet())
        {
            lst = wtInterfaces.get(key);
            // The key was built as "<Type>:<name>". Splitting on ':' recovers the type label
            // reported to the caller and the name.
            String[] keys = key.split(":");
            String keyType = keys[0];
            String keyName = keys[1];
            String JSONofInterfaces = createJSONObjectOfInterfaces(context, lang, lst, request, select, filter, isCustomerOnly,
                    displayAttributes, noDeprecated, noAbstract);

            listOfClassesInterfaces.addFieldInJSONObject("name", keyName);
            listOfClassesInterfaces.addFieldInJSONObject("type", keyType);
            // The interfaces JSON is already serialised. The true flag embeds it without quoting.
            listOfClassesInterfaces.addFieldInJSONObject("interfaces", JSONofInterfaces, true);

            // Each finished object is appended to the array, and the builder is reused for the
            // next key.
            listOfClassesInterfaces.addFieldInArray(listOfClassesInterfaces.finalizeJSONObject(), true);
        }

        // Serialisation of multiple classes-interfaces
        JSONBuilder finalResult = new JSONBuilder();
        finalResult.addFieldInJSONObject("results", listOfClassesInterfaces.finalizeArray(), true);

        // debug mode: performance profile of this service
        Class<?> classesInput[] = new Class<?>[]
        { HttpServletRequest.class, String.class, String.class, String.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class };
        Object[] valuesInput = new Object[]
        { request, select, filter, payload, null, false, false, false, false };
        String performances = null;
        try
        {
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
            finalResult.addFieldInJSONObject("Performances", performances, true);
            return Response.ok(finalResult.finalizeJSONObject()).build();
        }

        return Response.ok(finalResult.finalizeJSONObject()).build();
    }

}
