/*
 * Documents a whole scenario in one scenario.xml file under a scenario root styled by docu.xslt.
 * After the shared dictionary, it writes a scenarioinfo block with name and description, then the
 * documentation of every element in the scenario's iteration order. The constructor copies the
 * single-file variants of the reference manager and index page under the generic names.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.util.documentation.DocumentationHelper;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamWriter;

/**
 * this class can be used to emitt a scenario as a single documentation
 * file containing the documentation for all elements of the scenario
 *
 */
public class ScenarioDocumentationEmitter extends ScenarioDocumentationEmitterBase {

    public ScenarioDocumentationEmitter(DocuContainer workingDirectory, ProcessScenario scenario)
            throws Exception {
        super(workingDirectory, scenario, "docu.xslt");

        DocumentationRessourceHelper.copyResource("reference_manager_single.xslt", workingDirectory,
                "reference_manager.xslt");
        DocumentationRessourceHelper.copyResource("index_single.html", workingDirectory, "index.html");
    }

    public void emitProcessScenario() throws Exception {
        emitScenarioDictonary();

        OutputStream out = workingDirectory.createDocuEntry("scenario.xml").getOutputStream();
        XMLStreamWriter streamWriter = DocumentationRessourceHelper.createStreamWriter(out);

        // Unlike the per-element files of the multi-file emitter, this file starts with an XML
        // declaration naming UTF-8.
        streamWriter.writeStartDocument("UTF-8", "1.0");
        streamWriter.writeProcessingInstruction("xml-stylesheet type=\"text/xsl\" href=\"docu.xslt\"");

        streamWriter.writeStartElement("scenario");
        streamWriter.writeAttribute("xmlns", DocumentationHelper.XML_NAMESPACE_DOC);
        streamWriter.writeAttribute("xmlns:docu", DocumentationHelper.XML_NAMESPACE_DOC);

        streamWriter.writeStartElement("scenarioinfo");
        EmitterBase.emitDataString(streamWriter, "name", scenario.getName());
        EmitterBase.emitDataString(streamWriter, "description", scenario.getDescription());
        streamWriter.writeEndElement();

        // All elements share this one writer, so each element's output is appended inside the
        // scenario root.
        for (ScenarioElement element : scenario) {
            emitScenarioElement(streamWriter, element);
        } // end for

        streamWriter.writeEndElement();

        // writeEndDocument closes any elements still open before the writer and then the stream
        // are closed.
        streamWriter.writeEndDocument();
        streamWriter.flush();
        streamWriter.close();
        out.close();
    }

} // end class
