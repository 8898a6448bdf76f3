package com.lanvebex.iPLMDictionary_ws;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.lanvebex.platform.restServices.JsonWebApplicationException;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import matrix.db.JPO;
import matrix.util.MatrixException;
import org.xml.sax.SAXException;

@Path("/")
public class IPLMDictionaryServices extends RestService {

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
        HashMap<String, String[]> attributesMap = new HashMap<>();

        if (payload != null && !payload.isEmpty()) {
            try {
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
            Response resp = getAttributesInfo(ctx, attributesMap, select, filter);
            System.out.println("DicoRestService.getAttributesInfo END");
            return resp;
        }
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
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy hh:mm:ss");
        Date startDate = new Date();
        System.out.println(startDate.toString() + " :>> Starting webservice /typesExtensions?indexURL=" + indexURL);
        if (System.getenv("ADL_ODT_UUID") != null) {
            Date beginDate = new Date();
            System.out.println("/typesExtensions begin at " + sdf.format(beginDate));
        }
        Response resp = Response.status(204).build();

        matrix.db.Context ctx;
        Date authDate;
        try {
            ctx = myNewAuthenticate(request);
            authDate = new Date();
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
            resp = Response.ok((String) ((HashMap) IPLMDicoUtils.getTypesExt(ctx,
                    getLanguage(ctx, request, false), true, IPLMDicoUtils.getFTSURL(ctx), null)).get("Result"))
                    .build();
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
        Response resp = Response.status(204).build();
        boolean contextPushed = false;

        try {
            JsonArray properties = myJsonPayloads(request, payload);
            ctx = myNewAuthenticate(request);
            Date authDate = new Date();
            System.out.println(authDate.toString() + " [ThreadID=" + Thread.currentThread().getId()
                    + ",tenantID=" + ctx.getTenant() + " -- " + ctx.getTenantUid() + ",userID="
                    + ctx.getUser() + ",role=" + ctx.getRole() + "]:>> Authenticated");
            resp = Response.ok((String) ((HashMap) IPLMDicoUtils.propagateAttributes(ctx,
                    properties, true, mode, isAdmin)).get("Result")).build();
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
            resp = Response.ok(Integer.toString(IPLMDicoUtils.getNoChangeTypesAccessObj(
                    IPLMDicoUtils.myWidgetAuthenticate(myNewAuthenticate(request), false)))).build();
            Date endDate = new Date();
            System.out.println("/getNoChangeType end at " + sdf.format(endDate) + " or an execution of "
                    + (endDate.getTime() - startDate.getTime()) + "ms long");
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
        
        if (payload != null && !payload.isEmpty()) {

        matrix.db.Context ctx;
        try {
            ctx = myNewAuthenticate(request);
        }catch (JsonWebApplicationException e) {
            return e.getResponse();
        }catch (Exception e) {
            return IPLMDicoUtils.returnError("100", "You have to authenticate", e.getMessage(), "Exception", e, 401);
        }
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
        try {
            JsonObject jobjPayload = myJsonPayload(request, payload);
            JsonArray objects = jobjPayload.getJsonArray("objects");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            
            lng = getLanguage(ctx, request, false);
            
            JsonObject response = getObjectInterfaces(ctx, myJsonObjectFactory(request), listObjets , lng , customerOnly);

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
            JsonArray connections = jobjPayload.getJsonArray("connections");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< connections.size(); i++){
                listObjets.add(connections.getString(i));
            }
            
            lng = getLanguage(ctx, request, false);
            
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
            JsonObject jobjPayload = myJsonPayload(request, payload);
            JsonObject interfaces = jobjPayload.getJsonObject("interfaces");
            JsonArray objects = jobjPayload.getJsonArray("phyIDS");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            matrix.db.Context ctx;
            ctx = myNewAuthenticate(request);
            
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
            JsonObject jobjPayload = myJsonPayload(request, payload);
            JsonObject interfaces = jobjPayload.getJsonObject("interfaces");
            JsonArray objects = jobjPayload.getJsonArray("phyIDS");
            List<String> listObjets = new ArrayList();
            for (int i = 0 ;i< objects.size(); i++){
                listObjets.add(objects.getString(i));
            }
            matrix.db.Context ctx;
            ctx = myNewAuthenticate(request);
            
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
}
