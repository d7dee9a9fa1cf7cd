package emds.epi.decl.server.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.util.FileHelper;

import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * What the documentation emitters write alike: element ids, data strings, references and
 * parameters.
 */
public class EmitterBase {

    /**
     * @return the element's id within its scenario, usable as a file name: the base of its
     *         documentation files
     */
    public static String makeImageNameString(Reference<?> reference) {
        return FileHelper.normalizeName(reference.getQualifiedName().getLocalPart());
    }

    /**
     * Writes {@code <elem>value</elem>}; nothing for a null value.
     */
    public static void emitDataString(XMLStreamWriter streamWriter, String elem, String value) throws XMLStreamException {
        if (value != null) {
            streamWriter.writeStartElement(elem);
            streamWriter.writeCharacters(value);
            streamWriter.writeEndElement();
        }
    }

    /**
     * Writes {@code <reference><id/><name/><type/><role/></reference>} for the referenced element;
     * the name is left out when the scenario does not hold it, the role when it is null.
     */
    public static void emitReference(XMLStreamWriter streamWriter, ProcessScenario scenario, Reference<?> reference,
            String linkRole) throws XMLStreamException {
        ScenarioElement element = scenario.load(reference);
        streamWriter.writeStartElement("reference");
        emitDataString(streamWriter, "id", makeImageNameString(reference));
        emitDataString(streamWriter, "name", element == null ? null : element.getName());
        emitDataString(streamWriter, "type", reference.getTypeName());
        emitDataString(streamWriter, "role", linkRole);
        streamWriter.writeEndElement();
    }

    /**
     * Writes {@code <parameters><parameter><name/><type/></parameter>*</parameters>}.
     */
    public static void emitParameters(XMLStreamWriter streamWriter, Map<String, String> parameters)
            throws XMLStreamException {
        streamWriter.writeStartElement("parameters");
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            streamWriter.writeStartElement("parameter");
            emitDataString(streamWriter, "name", parameter.getKey());
            emitDataString(streamWriter, "type", parameter.getValue());
            streamWriter.writeEndElement();
        }
        streamWriter.writeEndElement();
    }
}
