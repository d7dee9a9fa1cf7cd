/*
 * Servlet that serves the XML schemas deployed for one scenario in answer to GET requests for
 * paths ending in ".xsd". The constructor fetches the XMLSchema persistence provider once; doGet
 * compares the name derived from the request path with the name derived from each deployed
 * element's name and writes the first match that can be loaded. No match gives 404, a persistence
 * error gives 500, and other paths fall through to HttpServlet's default GET handling.
 */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SchemaHandler extends HttpServlet {
    
    private static final long serialVersionUID = 1L;

    private String scenarioId;
    
    private PersistenceProvider<XMLSchema> schemaProvider;

    public SchemaHandler(String scenarioId) {
        this.scenarioId = scenarioId;
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        schemaProvider = persistenceService.getPersistenceProvider(XMLSchema.class);
    }
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo();
        // The extension test ignores case, so ".XSD" is served too.
        if (path.toLowerCase().endsWith(".xsd")) {
        	String searchedName = ScenarioSchemaResolver.getNameFromLocation(path);
            try {
            	List<ScenarioElementInfo<XMLSchema>> infos = schemaProvider.listDeployedScenarioElementsWithInfo(scenarioId);
            	boolean found = false;
            	for(ScenarioElementInfo<XMLSchema> info : infos) {
            		String name = ScenarioSchemaResolver.getNameFromLocation(info.getName());
            		// Matching is on the names getNameFromLocation derives, so differing locations
            		// with the same derived name match.
            		if(!name.equals(searchedName)) continue;
            		XMLSchema schema = schemaProvider.loadElementByID(info.getReference());
            		// An element that loads as null is skipped and the search goes on to later
            		// entries with the same name.
            		if(schema == null) continue;
            		byte[] content = schema.getContentBytes();
            		// The length is set before the body is written; the loop stops after the first
            		// schema written.
            		response.setContentLength(content.length);
                	OutputStream out = response.getOutputStream();
                	out.write(content);
                	out.close();
                	found = true;
                	break;
            	}
            	if(!found) {
            		response.sendError(HttpServletResponse.SC_NOT_FOUND, "schema " + searchedName + " not found");
            	}
            } catch(EpiBaseException e) {
            	// Persistence failures answer 500 naming the requested path rather than the
            	// derived schema name.
            	int code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            	response.sendError(code, "failed to get schema " + path);
            }
        } else {
            super.doGet(request, response);
        }
    }

}
