/*
 * Documents a message type as a type.description table of type.row elements. A type imported from
 * an XML schema gets a single row naming the schema root and whether it is an element or a type. A
 * locally defined type is flattened by MessageTypeDeflator into one row per element or attribute.
 * Both paths write the same element names.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.mapping.type.RootElementDef;
import emds.util.type.MessageTypeDeflator;
import emds.util.type.MessageTypeInfo;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Emits the structure of a message type
 */
public class MessageTypeEmitter implements DocuTypeEmitter {

    public MessageTypeEmitter() {
    }

    public void emitTypeInfo(DocuContainer directory, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {
        MessageType messageType = (MessageType) element;

        // Imported types are described by reference only; the content tree is read only for
        // locally defined types.
        if (messageType.isTypeImported()) {
            writeSchemaRef(scenario, streamWriter, messageType);

        } else {
            writeMessagTree(streamWriter, messageType.getContentTree(scenario));
        } // end if
    }

    private void writeSchemaRef(ProcessScenario scenario, XMLStreamWriter streamWriter, MessageType messageType) throws XMLStreamException {
        streamWriter.writeStartElement("type.description");

        streamWriter.writeStartElement("type.row");

        QName rootName = messageType.getMessageTypeRootName();

        EmitterBase.emitDataString(streamWriter, "localName", rootName.getLocalPart());
        EmitterBase.emitDataString(streamWriter, "namespace", rootName.getNamespaceURI());

        // For an imported element the row has no typeName field, while for an imported type the
        // schema type name is added.
        if (messageType.isElementImported())
            EmitterBase.emitDataString(streamWriter,"documentation","references element in XML schema");
        else {
            EmitterBase.emitDataString(streamWriter,"documentation","references type in XML schema");

            String typeName = messageType.getMessageTypeTypeName();
            EmitterBase.emitDataString(streamWriter,"typeName",typeName);

        } // end if

        streamWriter.writeEndElement();

        streamWriter.writeEndElement();
    }

    /**
     * One type.description element wraps all rows and is closed after the loop, so a tree yielding
     * no rows gives an empty table.
     */
    private void writeMessagTree(XMLStreamWriter streamWriter, RootElementDef rootElement) throws XMLStreamException {
        MessageTypeDeflator deflator = new MessageTypeDeflator();
        streamWriter.writeStartElement("type.description");

        // Rows follow the order of the list the deflator returns, one type.row each.
        for (MessageTypeInfo info : deflator.createTypeInfo(rootElement) ) {
            streamWriter.writeStartElement("type.row");
            // Attributes are marked by prefixing their local name with "@"; e.g. an attribute id
            // appears as "@id".
            if (info.isElement())
                EmitterBase.emitDataString(streamWriter, "localName", info.getLocalName());
            else
                EmitterBase.emitDataString(streamWriter,"localName","@"+info.getLocalName());

            EmitterBase.emitDataString(streamWriter, "namespace", info.getNamespace());
            EmitterBase.emitDataString(streamWriter,"documentation", info.getDescription());
            EmitterBase.emitDataString(streamWriter,"cardinality",info.getCardinality());
            EmitterBase.emitDataString(streamWriter,"typeName",info.getTypeName());
            EmitterBase.emitDataString(streamWriter,"ident", info.getIdent());

            streamWriter.writeEndElement();
        }
        streamWriter.writeEndElement();
    }

    /**
     * Names the element type this emitter handles.
     */
    public String getSupportedType() {
        return "MessageType";
    }
}
