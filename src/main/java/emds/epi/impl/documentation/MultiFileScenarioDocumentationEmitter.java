/*
 * Documents a scenario as many XML files. After the shared scenario dictionary, each element gets
 * its own file named from its reference and styled by basetemplate.xslt. The constructor hands
 * docu_mult.xslt to the base class and copies the multi-file variants of the reference manager and
 * index page under the generic names reference_manager.xslt and index.html.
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
 * this implementation of the ScenarioDocumnetationEmitter utilizes a seperate
 * xml file for each element of the scenario.
 * 
 */
public class MultiFileScenarioDocumentationEmitter extends ScenarioDocumentationEmitterBase {

    public MultiFileScenarioDocumentationEmitter(DocuContainer workingDirectory, ProcessScenario scenario)
            throws Exception {
        super(workingDirectory, scenario, "docu_mult.xslt");

        DocumentationRessourceHelper.copyResource("reference_manager_mult.xslt", workingDirectory,
                "reference_manager.xslt");
        DocumentationRessourceHelper.copyResource("index_mult.html", workingDirectory, "index.html");
    }

    @Override
    public void emitProcessScenario() throws Exception {
        XMLStreamWriter streamWriter = null;

        emitScenarioDictonary();

        for (ScenarioElement element : scenario) {
            // Each element's stream is opened and closed within one iteration, so only one file is
            // open at a time.
            OutputStream out = workingDirectory.createDocuEntry(
                    EmitterBase.makeImageNameString(element.getReference()) + ".xml").getOutputStream();

            streamWriter = DocumentationRessourceHelper.createStreamWriter(out);

            streamWriter.writeProcessingInstruction("xml-stylesheet type=\"text/xsl\" href=\"basetemplate.xslt\"");

            // Each file has an element.docu root whose default and docu prefixes both map to the
            // documentation namespace, and emitScenarioElement writes the element body inside it.
            streamWriter.writeStartElement("element.docu");
            streamWriter.writeAttribute("xmlns", DocumentationHelper.XML_NAMESPACE_DOC);
            streamWriter.writeAttribute("xmlns:docu", DocumentationHelper.XML_NAMESPACE_DOC);
            emitScenarioElement(streamWriter, element);
            streamWriter.writeEndElement();

            // No start document was written, so the file begins directly with the stylesheet
            // instruction and has no XML declaration.
            streamWriter.writeEndDocument();
            streamWriter.flush();
            streamWriter.close();
            out.close();
        } // end for
    }

    /**
     * Writes the file for a single element exactly as one loop iteration of emitProcessScenario
     * does, without rewriting the dictionary or the other element files.
     */
    public void emitScenarioElement(ScenarioElement element) throws Exception {
        XMLStreamWriter streamWriter = null;

        OutputStream out = workingDirectory.createDocuEntry(
                EmitterBase.makeImageNameString(element.getReference()) + ".xml").getOutputStream();

        streamWriter = DocumentationRessourceHelper.createStreamWriter(out);

        streamWriter.writeProcessingInstruction("xml-stylesheet type=\"text/xsl\" href=\"basetemplate.xslt\"");

        streamWriter.writeStartElement("element.docu");
        streamWriter.writeAttribute("xmlns", DocumentationHelper.XML_NAMESPACE_DOC);
        streamWriter.writeAttribute("xmlns:docu", DocumentationHelper.XML_NAMESPACE_DOC);
        emitScenarioElement(streamWriter, element);
        streamWriter.writeEndElement();

        streamWriter.writeEndDocument();
        streamWriter.flush();
        streamWriter.close();
        out.close();
    }

}//end class
