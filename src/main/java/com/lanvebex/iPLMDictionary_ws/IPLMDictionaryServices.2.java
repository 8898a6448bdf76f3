package com.lanvebex.iPLMDictionary_ws;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.iPLMDictionaryUnification.util.JSONBuilder;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweMagnitude;
import com.lanvebex.knowledge_itfs.IKweUnit;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import matrix.util.MatrixException;

@Path("/")
public class IPLMDictionaryServices extends RestService
{
        List<Double> timesTakenForTheAllTest = new ArrayList<Double>();

        private String perfTestOfAFunction(String nameOfFunction, String debug, Class<?>[] paramsClass,
                Object[] params) throws NoSuchMethodException, SecurityException
        {
                JSONBuilder json;
                if (debug != null)
                {
                        Method method = this.getClass().getMethod(nameOfFunction, paramsClass);
                        long nbrOfIteration = 0;
                        long timeA, timeB, fullTest = 0, average = 0;
                        long occurence = 50;

                        if (Integer.parseInt(debug) > 0) occurence = Integer.parseInt(debug);

                        timesTakenForTheAllTest.clear();
                        while (nbrOfIteration < occurence)
                        {
                                try
                                {
                                        timeA = System.nanoTime();
                                        method.invoke(this, (Object[]) params);
                                        timeB = System.nanoTime();
                                        fullTest += timeB - timeA;
                                        timesTakenForTheAllTest.add((double) (timeB - timeA) / 1e9);
                                        nbrOfIteration++;
                                }
                                catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
                                {
                                        e.printStackTrace();
                                        return "An error occured in the perfTestOfAFunction, please try without the debug mode";
                                }
                        }

                        average = fullTest / occurence;
                        json = new JSONBuilder();
                        json.addFieldInJSONObject("Full time of the test", Long.toString(fullTest));
                        json.addFieldInJSONObject("average time", Long.toString(average));
                        json.addFieldInJSONObject("occurence", Long.toString(occurence));
                        json.addFieldInJSONObject("Time for each tests", timesTakenForTheAllTest.toString());
                        return json.finalizeJSONObject();
                }
                return "";
        }

        private String createJSONObjectOfInterfaces(matrix.db.Context myNewContext, String language,
                List<IPLMDictionaryPublicInterfaceItf> interfacesList, HttpServletRequest req, String select,
                String filter, boolean cutomerOnly, boolean attributes, boolean noDeprecated, boolean noAbstract)
                throws MatrixException
        {
                JSONBuilder json = new JSONBuilder();
                JSONBuilder attributesJSON = new JSONBuilder();

                List<String> selectedCriterias = IPLMDicoUtils.getSelectList(select);
                HashMap<String, String> filters = IPLMDicoUtils.getFilterMap(filter);
                boolean isFiltered = false;

                IKweDictionary dictionary = KweInterfacesServices.getKweDictionary();

                for (IPLMDictionaryPublicInterfaceItf inter : interfacesList)
                {
                        isFiltered = false;
                        String name = "";
                        String nlsName = "";
                        String automatic = "";
                        if ((noAbstract && inter.isAbstract(myNewContext)) || (cutomerOnly && !inter.isCustomerInterface(myNewContext))) continue;

                        if (noDeprecated)
                        {
                                String attrDeprecated = inter.getPropertyValue(myNewContext, "IPML.Deprecated");
                                if (attrDeprecated == null) attrDeprecated = inter.getPropertyValue(myNewContext, "Deprecated");
                                if (attrDeprecated != null && attrDeprecated.equals("Yes")) continue;
                        }

                        if (filters != null)
                        {
                                for (String key : filters.keySet())
                                {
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

                                List<IPLMDictionaryPublicAttributeItf> attrs = inter.getAttributes(myNewContext, true);

                                for (IPLMDictionaryPublicAttributeItf attr : attrs)
                                {
                                        if (noDeprecated)
                                        {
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
                                        if (defaultValue != null)
                                                attributesJSON.addFieldInJSONObject("default", defaultValue);
                                        else
                                                attributesJSON.addFieldInJSONObject("default", defaultValue, true);
                                        attributesJSON.addFieldInJSONObject("Primitive", attr.getPrimitive(myNewContext));
                                        attributesJSON.addFieldInJSONObject("multiLine", attr.isMultiline(myNewContext) ? "true" : "false", true);
                                        attributesJSON.addFieldInJSONObject("multiValue", attr.isMultiValuated(myNewContext) ? "true" : "false", true);
                                        String dimension = attr.getDimension(myNewContext);
                                        String dimensionTypePlaceholder = "";
                                        IKweUnit symbol = null;
                                        IKweMagnitude kweMagnitude = null;
                                        if (dimension != null && !dimension.equals(""))
                                        {
                                                dimensionTypePlaceholder = "DSDim_" + dimension;
                                                String unitName = attr.getPreferredUnit(myNewContext);
                                                attributesJSON.addFieldInJSONObject("UnitName", unitName);
                                                if (unitName.isEmpty())
                                                {
                                                        kweMagnitude = dictionary.findMagnitude(myNewContext, dimension);
                                                        symbol = kweMagnitude.getMKSUnit();
                                                }
                                                else symbol = dictionary.findUnit(myNewContext, unitName);
                                                attributesJSON.addFieldInJSONObject("Dimension", symbol.getSymbol());
                                        }
                                        attributesJSON.addFieldInJSONObject("DimensionType", dimensionTypePlaceholder);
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
                                                        if (null == kweMagnitude)
                                                                kweMagnitude = dictionary.findMagnitude(myNewContext,
                                                                        dimension);
                                                        IKweUnit fromSymbol = kweMagnitude.getMKSUnit();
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
                                                        for (String range : ranges)
                                                                ranges2JSON.addFieldInArray(attr.getNLSValueForRange(
                                                                        myNewContext, range, language));
                                                        attributesJSON.addFieldInJSONObject("rangesNls", ranges2JSON
                                                                .finalizeArray(), true);
                                                }
                                        }
                                        attributesJSON.addFieldInJSONObject("HasDefault", attr.hasDefault(myNewContext)
                                                ? "Yes" : "No");
                                        attributesJSON.addFieldInArray(attributesJSON.finalizeJSONObject(), true);
                                }
                                json.addFieldInJSONObject("attributes", attributesJSON.finalizeArray(), true);
                        }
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
                        List<IPLMDictionaryPublicInterfaceItf> interfacesList = getClassInterfaces(myNewContext,
                                className, "class");
                        String test = createJSONObjectOfInterfaces(myNewContext, language, interfacesList, request,
                                select, filter, cutomerOnly, attributes, noDeprecated, noAbstract);
                        JSONBuilder json = new JSONBuilder();
                        json.addFieldInJSONObject("name", className);
                        json.addFieldInJSONObject("type", "Class");
                        json.addFieldInJSONObject("interfaces", test, true);
                        res = Response.ok(json.finalizeJSONObject()).build();
                }
                catch (MatrixException e)
                {
                        e.printStackTrace();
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
                @QueryParam("$filter") String filter, @QueryParam("CustomerOnly") boolean cutomerOnly,
                @QueryParam("displayAttributes") boolean attributes, @QueryParam("noDeprecated") boolean noDeprecated,
                @QueryParam("noAbstract") boolean noAbstract)
        {
                String ids = "";
                if (null != className && !className.isEmpty())
                        ids = "{\"" + metatype.toLowerCase() + "\":[\"" + className + "\"]}";
                try
                {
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
                        res = getAttributesOfMetaType(myNewContext, request, metaType, typeName, select, filter, info,
                                inherited, noFormat, debugMode, noDeprecated);
                }
                catch (JsonWebApplicationException e)
                {
                        return e.getResponse();
                }
                catch (MatrixException e)
                {
                        return IPLMDicoUtils.returnError("100", "Server Error", e.getMessage(), "Matrix", e, 500);
                }
                catch (Exception e)
                {
                        e.printStackTrace();
                        return IPLMDicoUtils.returnError("200", "You have to authenticate", e.getMessage(), "Exception",
                                e, 401);
                }
                return res;
        }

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
                        switch (metaType.toLowerCase())
                        {
                        case "class":
                                IPLMDictionaryPublicEntityItf classes = dictionary.getClass(myNewContext, typeName);
                                if (classes == null)
                                {
                                        throw new MatrixException("No class with this name");
                                }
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
                                return IPLMDicoUtils.returnError("Type" + metaType + " not recognized", 501);
                        }
                }
                catch (MatrixException e)
                {
                        return IPLMDicoUtils.returnError("101",
                                "The " + metaType + " " + typeName + " has not been found.", e.getMessage(),
                                "MatrixException", e, 501);
                }

                String language = getLanguage(myNewContext, req, true);
                String nlsNameOfTypes = types.getNLSValue(myNewContext, language, true);
                List<String> selectCriterias = IPLMDicoUtils.getSelectList(select);
                HashMap<String, String> filters = IPLMDicoUtils.getFilterMap(filter);

                IPLMDictionaryPublicAttributeItf attr;

                for (Iterator<IPLMDictionaryPublicAttributeItf> iter = attrsList.iterator(); iter.hasNext();)
                {
                        attr = iter.next();

                        try
                        {
                                if (noDeprecated)
                                {
                                        String attrDeprecated = attr.getPropertyValue(myNewContext, "IPML.Deprecated");
                                        if (attrDeprecated == null) attrDeprecated = attr.getPropertyValue(
                                                myNewContext, "Deprecated");
                                        if (attrDeprecated != null && attrDeprecated.equals("Yes")) continue;
                                }
                                if (info)
                                {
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
                                                if (atLeastName)
                                                        arrayAttrs.addFieldInArray(arrayAttrs.finalizeJSONObject(),
                                                                true);
                                        }
                                        else
                                        {
                                                if (!IPLMDicoUtils.isFiltered("name", attr.getName(), filters))
                                                {
                                                        if (select == null || selectCriterias.contains("name"))
                                                                arrayAttrs.addFieldInArray(attr.getName());
                                                }
                                        }

                                }
                        }

                        catch (MatrixException e)
                        {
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

        private List<IPLMDictionaryPublicInterfaceItf> getClassInterfaces(matrix.db.Context myNewContext, String typeName,
                String type) throws MatrixException
        {
                IPLMDictionaryPublicEntityItf interfacess = null;
                IPLMDictionaryPublicItf dictionary = new IPLMDictionaryPublicFactory().getDictionary();
                List<IPLMDictionaryPublicInterfaceItf> superInterfaces = new ArrayList<>();

                switch (type.toLowerCase())
                {
                case "class":
                        interfacess = dictionary.getClass(myNewContext, typeName);
                        if (interfacess == null)
                        {
                                throw new MatrixException("No class with this name : " + typeName);
                        }
                        break;
                case "interface":
                        interfacess = dictionary.getInterface(myNewContext, typeName);
                        if (interfacess == null)
                        {
                                throw new MatrixException("No interface with this name : " + typeName);
                        }
                        break;
                case "relationclass":
                        interfacess = dictionary.getRelationClass(myNewContext, typeName);
                        if (interfacess == null)
                        {
                                throw new MatrixException("No relationclass with this name : " + typeName);
                        }
                        break;
                }
                if (interfacess != null) superInterfaces.addAll(interfacess.getExtendingInterfaces(myNewContext, true,
                        true, true, 1));

                // Drop interfaces whose name was already seen
                Set<String> duplicateToFindDuplicates = new HashSet<>();
                for (Iterator<IPLMDictionaryPublicInterfaceItf> iter = superInterfaces.iterator(); iter.hasNext();)
                {
                        if (!duplicateToFindDuplicates.add(iter.next().getName())) iter.remove();
                }
                return superInterfaces;
        }

}
