/*
 * Writes the HTML/XML documentation of a process scenario into a DocuContainer and is the shared
 * base for concrete scenario emitters. The constructor fills refMap from the scenario's media
 * elements, then copies the stylesheets, images and frame pages into the container, so it must run
 * before any emit call. emitScenarioElement writes one element's XML (properties, references,
 * referrers, linked documentation) and hands off to a type-specific DocuTypeEmitter from the
 * DocumentationService. emitScenarioDictonary writes the index of all elements, and subclasses
 * supply emitProcessScenario.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.MediaElement;
import emds.epi.decl.modell.MediaLink;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.util.FileHelper;
import emds.util.StreamHelper;
import emds.util.documentation.DocumentationHelper;
import emds.util.swing.ProgressIndicator;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamWriter;

public abstract class ScenarioDocumentationEmitterBase {

    /**
     * The process scenario.
     */
    protected ProcessScenario scenario;

    /**
     * Keyed by the referenced scenario element; each list holds links back to the media elements
     * that point at that key, with the original link role. It is filled once by buildMediaMap and
     * only read afterwards.
     */
    protected Map<Reference<?>, List<MediaLink>> refMap = new HashMap<Reference<?>, List<MediaLink>>();

    /**
     * The container.
     */
    protected DocuContainer workingDirectory;

    /**
     * Optional; when null no progress events are sent. Each emit method sends one onProgressStart
     * and a matching onProgressEnd(1).
     */
    protected ProgressIndicator progressIndicator;

    /**
     * Constructor.
     * 
     * @param workingDirectory
     * @param scenario
     * @param xsltName
     * @throws Exception 
     */
    public ScenarioDocumentationEmitterBase(DocuContainer workingDirectory, ProcessScenario scenario,
            String xsltName) throws Exception {
        this.workingDirectory = workingDirectory;
        this.scenario = scenario;

        // With a null scenario the constructor stops here, so refMap stays empty and no resources
        // or top.html are written to the container.
        if (scenario == null) {
            return;
        }

        // Must run before any emit call, because emitScenarioElement looks up documentation links
        // in refMap by target reference.
        buildMediaMap();

        // The resources go into the container root because the generated files name them by bare
        // file name, e.g. the dictionary's processing instruction points at dictionary.xslt.
        DocumentationRessourceHelper.copyResource("basetemplate.xslt", workingDirectory);
        DocumentationRessourceHelper.copyResource("dictionary.xslt", workingDirectory);

        // Default xslt:
        DocumentationRessourceHelper.copyResource("docu.xslt", workingDirectory);

        // Copy images:
        DocumentationRessourceHelper.copyResource("emds_logo.png", workingDirectory);
        DocumentationRessourceHelper.copyResource("header_repeat.png", workingDirectory);

        // html main frame
        DocumentationRessourceHelper.copyResource("main.html", workingDirectory);

        // top.html is read and written back with the same ISO-8859-1 charset.
        InputStream in = getClass().getResourceAsStream("/config/scenariodocu/top.html");
        String topFileContent = StreamHelper.readTextContent(in, "ISO-8859-1");

        // String.replace changes every occurrence; if the phrase is absent the content is written
        // unchanged.
        topFileContent = topFileContent.replace("generated with Orchestra Release", "generated with Orchestra ");

        FileHelper.writeTextContent(workingDirectory.createDocuEntry("top.html").getOutputStream(), topFileContent,
                "ISO-8859-1");
    }

    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        this.progressIndicator = progressIndicator;
    }

    /**
     * Emit ScenarioElement.
     * 
     * @param streamWriter
     * @param element
     * @throws Exception
     */
    public void emitScenarioElement(XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {
        // The progress label joins type and name with a slash, e.g. type XMLSchema and name Order
        // give "XMLSchema/Order".
        if (progressIndicator != null) {
            progressIndicator.onProgressStart(element.getType() + "/" + element.getName());
        }

        streamWriter.writeStartElement("element");
        // The id attribute and the id child hold the same string built from the reference;
        // XMLSchemaEmitter builds its .xsd file name the same way.
        streamWriter.writeAttribute("id", EmitterBase.makeImageNameString(element.getReference()));

        EmitterBase.emitDataString(streamWriter, "name", element.getName());
        EmitterBase.emitDataString(streamWriter, "description", element.getDescription());
        EmitterBase.emitDataString(streamWriter, "id", EmitterBase.makeImageNameString(element.getReference()));
        EmitterBase.emitDataString(streamWriter, "type", element.getType());

        // info is used without a null check, so the element's reference must be known to the
        // scenario; a null properties map still yields an empty properties element.
        ScenarioElementInfo<?> info = scenario.getElementInfo(element.getReference());

        streamWriter.writeStartElement("properties");

        if (info.getProperties() != null) {
            for (Map.Entry<String, String> entry : info.getProperties().entrySet()) {
                streamWriter.writeStartElement("property");
                EmitterBase.emitDataString(streamWriter, "name", entry.getKey());
                EmitterBase.emitDataString(streamWriter, "value", entry.getValue());
                streamWriter.writeEndElement();
            }
        }
        streamWriter.writeEndElement(); // properties

        // getReferenceElements fills the list, and the HashSet then drops duplicates, so each
        // target appears once and in HashSet iteration order rather than model order.
        List<Reference<?>> refList = new ArrayList<Reference<?>>();
        element.getReferenceElements(scenario, refList);
        Set<Reference<?>> referenceSet = new HashSet<Reference<?>>(refList);
        streamWriter.writeStartElement("references");

        for (Reference<?> refererence : referenceSet) {
            EmitterBase.emitReference(streamWriter, scenario, refererence, null);
        }
        streamWriter.writeEndElement();

        streamWriter.writeStartElement("referrers");
        // Referrers are the element infos that refer to this element, deduplicated the same way as
        // the outgoing references.
        Set<ScenarioElementInfo<?>> refererSet = new HashSet<ScenarioElementInfo<?>>(scenario.getReferrers(element.getReference()));

        for (ScenarioElementInfo<?> referer : refererSet) {
            EmitterBase.emitReference(streamWriter, scenario, referer.getReference(), null);
        }

        streamWriter.writeEndElement();

        /**
         * Documentation:
         */
        List<MediaLink> links = refMap.get(element.getReference());

        // The documentation section is written only when some media element links here; each entry
        // names the media element and the link role.
        if (links != null) {
            streamWriter.writeStartElement("documentation");

            for (MediaLink link : links) {
                EmitterBase.emitReference(streamWriter, scenario, link.getScenarioElement(), link.getLinkRole());
            }
            streamWriter.writeEndElement();
        }

        // The type emitter is looked up on each call by the element's type string, e.g. an element
        // of type "ServiceProvider" uses the emitter registered under that key; a type with no
        // entry gets no extra output. It writes while the element tag is still open, so its output
        // lands inside it.
        DocumentationServiceImpl documentationService = ServiceRegistry
                .getServiceInstance("DocumentationService", DocumentationServiceImpl.class);

        Map<String, DocuTypeEmitter> typeEmitter = documentationService.getTypeEmitterMap();

        if (typeEmitter.containsKey(element.getType())) {
            typeEmitter.get(element.getType()).emitTypeInfo(workingDirectory, scenario, streamWriter, element);
        }

        streamWriter.writeEndElement();

        if (progressIndicator != null) {
            progressIndicator.onProgressEnd(1);
        }
    }

    protected void buildMediaMap() {
        // Inverts the media links: a link on media element M to element E with role R becomes an
        // entry (M, R) in the list under E. Media elements without a link list and links without a
        // target are skipped.
        for (ScenarioElementInfo<MediaElement> info : scenario.getInfos(MediaElement.class)) {
            MediaElement mediaElement = scenario.load(info.getReference());

            List<MediaLink> linkList = mediaElement.getMediaLinks();

            if (linkList == null) {
                continue;
            }

            for (MediaLink link : linkList) {
                Reference<?> ref = link.getScenarioElement();

                if (ref == null) {
                    continue;
                }

                if (!refMap.containsKey(ref)) {
                    refMap.put(ref, new ArrayList<MediaLink>());
                }
                refMap.get(ref).add(new MediaLink(info.getReference(), link.getLinkRole()));
            }
        }
    }

    /**
     * Emit scenario dictonary.
     * 
     * @throws Exception
     */
    public void emitScenarioDictonary() throws Exception {
        if (progressIndicator != null) {
            progressIndicator.onProgressStart("Exporting scenario dictionary");
        }

        DocuEntry index = workingDirectory.createDocuEntry("scenario_dictonary.xml");

        OutputStream out = index.getOutputStream();

        XMLStreamWriter streamWriter = DocumentationRessourceHelper.createStreamWriter(out);

        streamWriter.writeStartDocument("UTF-8", "1.0");
        // The processing instruction makes the file render through dictionary.xslt, which the
        // constructor copied into the same container.
        streamWriter.writeProcessingInstruction("xml-stylesheet type=\"text/xsl\" href=\"dictionary.xslt\"");

        streamWriter.writeStartElement("scenario");
        // The default namespace and the docu prefix are written as plain attributes, both bound to
        // the same namespace URI.
        streamWriter.writeAttribute("xmlns", DocumentationHelper.XML_NAMESPACE_DOC);
        streamWriter.writeAttribute("xmlns:docu", DocumentationHelper.XML_NAMESPACE_DOC);
        streamWriter.writeStartElement("scenarioinfo");
        EmitterBase.emitDataString(streamWriter, "name", scenario.getName());
        EmitterBase.emitDataString(streamWriter, "description", scenario.getDescription());
        streamWriter.writeEndElement(); // scenarioinfo

        // One scenarioelementinfo per element in the scenario's iteration order, with the same id
        // value that emitScenarioElement writes for that element.
        for (ScenarioElement element : scenario) {
            streamWriter.writeStartElement("scenarioelementinfo");
            EmitterBase.emitDataString(streamWriter, "name", element.getName());
            EmitterBase.emitDataString(streamWriter, "id", EmitterBase.makeImageNameString(element.getReference()));
            EmitterBase.emitDataString(streamWriter, "description", element.getDescription());
            EmitterBase.emitDataString(streamWriter, "type", element.getType());
            streamWriter.writeEndElement();
        }

        streamWriter.writeEndElement();

        streamWriter.writeEndDocument();

        streamWriter.flush();
        // Under the StAX contract, closing an XMLStreamWriter does not close the underlying
        // stream, so out is closed separately below; for a ZipDocuEntry that close is what writes
        // the bytes into the zip.
        streamWriter.close();

        if (progressIndicator != null) {
            progressIndicator.onProgressEnd(1);
        }
        out.close();
    }

    /**
     * Emit Process scenario.
     * 
     * @throws Exception
     */
    public abstract void emitProcessScenario() throws Exception;
}
