/*
 * Declares the documentation service's operations on deployed scenarios. Two of them, getResource
 * and exportAllScenarios, come in pairs: one form streams into a caller's ResourceHandler and the
 * other returns the whole result in memory as a ResourceData.
 */
package emds.epi.decl.server.documentation;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.util.swing.ProgressIndicator;

import java.util.zip.ZipOutputStream;

/**
 * Service "DocumentationService": the documentation of the deployed scenarios.
 */
public interface DocumentationService extends ManagedService {

    /**
     * Handler form: the result goes to the handler the caller supplies instead of being returned.
     */
    void getResource(String uriLocator, ResourceHandler resourceHandler) throws EpiBaseException;

    ResourceData getResource(String resource) throws EpiBaseException;

    void exportAllScenarios(ResourceHandler resourceHandler) throws EpiBaseException;

    ResourceData exportAllScenarios() throws EpiBaseException;

    /**
     * Writes one scenario's documentation into a zip stream that the caller supplies, with a
     * progress indicator passed in alongside.
     */
    void exportDocumentationAsZip(ZipOutputStream outputStream, ProcessScenario scenario,
            ProgressIndicator progressIndicator) throws EpiBaseException;

    byte[] renderImageOfScenarioElement(Reference<?> scenarioElement, String targetFormat) throws EpiBaseException;
}
