/*
 * Builds the server-wide index of all stored scenarios in a container. It copies the static HTML
 * and XSLT resources, then writes overall_dictonary.xml with one scenario.entry per scenario from
 * the persistence service, sorted by name. The XML's stylesheet instruction names the copied
 * server_dictionary.xslt, so both must stay in the same container.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.util.documentation.DocumentationHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

public class MasterIndexDocumentationEmitter {

    private DocuContainer workingDirectory;

    /**
     * constructs an index emitter for the given container
     */
    public MasterIndexDocumentationEmitter(DocuContainer workingDirectory) throws Exception {

        this.workingDirectory = workingDirectory;
    }

    public void emitIndex() throws Exception {
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);

        // The HTML template is stored as index.html, while server_dictionary.xslt keeps its name
        // because the processing instruction below refers to it by that name.
        DocumentationRessourceHelper.copyResource("index_dictonary.html",workingDirectory,"index.html");
        DocumentationRessourceHelper.copyResource("server_dictionary.xslt", workingDirectory);
        DocumentationRessourceHelper.copyResource("empty.html", workingDirectory);

        OutputStream out = workingDirectory.createDocuEntry("overall_dictonary.xml").getOutputStream();

        XMLStreamWriter streamWriter = DocumentationRessourceHelper.createStreamWriter(out);

        streamWriter.writeProcessingInstruction("xml-stylesheet type=\"text/xsl\" href=\"server_dictionary.xslt\"");

        streamWriter.writeStartElement("overall.index");
        streamWriter.writeAttribute("xmlns", DocumentationHelper.XML_NAMESPACE_DOC);
        streamWriter.writeAttribute("xmlns:docu", DocumentationHelper.XML_NAMESPACE_DOC);

        streamWriter.writeStartElement("scenario.entries");

        // The scenarios are copied into a new list, so sorting does not reorder the collection
        // returned by the service.
        List<ScenarioInfo> infoList = new ArrayList<ScenarioInfo>(persistenceService.getScenarios());

        Collections.sort(infoList,new Comparator<ScenarioInfo>() {

            public int compare(ScenarioInfo first, ScenarioInfo second) {
                // String.compareTo sorts case-sensitively, so "Zeta" comes before "alpha".
                return first.getName().compareTo(second.getName());
            }
        });

        for (ScenarioInfo scenario : infoList ) {
            streamWriter.writeStartElement("scenario.entry");

            streamWriter.writeAttribute("name", scenario.getName());

            // Description and version are optional attributes that are omitted when null;
            // identifier and user are written for every scenario.
            if (scenario.getDescription() != null) {
                streamWriter.writeAttribute("description", scenario.getDescription());
            }
            if (scenario.getVersion() != null) {
            streamWriter.writeAttribute("version", scenario.getVersion());
            }
            streamWriter.writeAttribute("identifier", scenario.getScenarioIdentifier());
            streamWriter.writeAttribute("user", scenario.getUserID());
            streamWriter.writeEndElement();
        } // end for

        streamWriter.writeEndElement();

        streamWriter.writeEndElement();
        streamWriter.writeEndDocument();
        streamWriter.flush();
        // The writer is closed before the stream because closing an XMLStreamWriter does not close
        // the underlying output stream.
        streamWriter.close();
        out.close();
    }
}
