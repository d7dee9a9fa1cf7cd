/*
 * Stores an XMLSchema element's raw content as a .xsd file in the documentation container and
 * records that file's name in the element's XML.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuEntry;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamWriter;

public class XMLSchemaEmitter implements DocuTypeEmitter {

    @Override
    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter,
            ScenarioElement element) throws Exception {
        // The file name uses the same reference string as the element's id, e.g. id X gives X.xsd.
        DocuEntry fOut = parent.createDocuEntry(EmitterBase.makeImageNameString(element.getReference()) + ".xsd");
        XMLSchema media = (XMLSchema)element;

        OutputStream output = fOut.getOutputStream();

        // The content bytes are copied unchanged, with no parsing or re-encoding.
        output.write(media.getContentBytes());

        output.flush();
        output.close();

        streamWriter.writeStartElement("file");
        // The entry's name, not its full container path, is written into the XML.
        streamWriter.writeCharacters(fOut.getName());
        streamWriter.writeEndElement();
    }

    @Override
    public String getSupportedType() {
        return "XMLSchema";
    }
}
