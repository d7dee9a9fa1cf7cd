/*
 * Copies a media element's raw content bytes into a separate .html entry named from the element
 * reference. It then writes a file element holding that entry name into the documentation XML.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.MediaElement;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the content of a media element to a separate entry and references it
 */
public class MediaElementEmitter implements DocuTypeEmitter {

    public MediaElementEmitter() {
    }

    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {
        DocuEntry fOut = parent.createDocuEntry(EmitterBase.makeImageNameString(element.getReference())+".html");
        MediaElement media = (MediaElement) element;
        OutputStream output = fOut.getOutputStream();
        // Null content still leaves an empty entry, so the file reference written below names an
        // entry that was created.
        if (media.getContent() != null)
            output.write(media.getContent());

        output.flush();
        output.close();

        streamWriter.writeStartElement("file");
        streamWriter.writeCharacters(fOut.getName());

        streamWriter.writeEndElement();

    }

    /**
     * Names the element type this emitter handles.
     */
    public String getSupportedType() { return "MediaElement"; }
}
