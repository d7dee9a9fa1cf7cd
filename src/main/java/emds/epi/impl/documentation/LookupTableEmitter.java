/*
 * Writes the settings of a lookup table element. Mode and default value are always written, then
 * the fields of the mode in use: inline key/value pairs, a database table with its key and value
 * columns, or a file with its reload flag.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.LookupElement;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;

import java.util.Iterator;

import javax.xml.stream.XMLStreamWriter;

public class LookupTableEmitter implements DocuTypeEmitter {

    public LookupTableEmitter() {

    }

    public void emitTypeInfo(DocuContainer parent,
            ProcessScenario scenario,
            XMLStreamWriter streamWriter,
            ScenarioElement element) throws Exception {

        LookupTable lookupTable = (LookupTable) element;

        EmitterBase.emitDataString(streamWriter, "mode", lookupTable.getModeAsString());
        EmitterBase.emitDataString(streamWriter, "defaultValue", lookupTable.getDefaultValue());

        // internal lookup entries
        if (lookupTable.getMode() == LookupTable.MODE_INTERNAL) {
            streamWriter.writeStartElement("lookup");
            Iterator<LookupElement> iterator = lookupTable.getInternalLookup().iterator();

            while (iterator.hasNext()) {
                LookupElement lookpuElement = iterator.next();
                streamWriter.writeStartElement("entry");
                EmitterBase.emitDataString(streamWriter, "key", lookpuElement.getSource());
                EmitterBase.emitDataString(streamWriter, "value", lookpuElement.getTarget());

                streamWriter.writeEndElement();
            }
            streamWriter.writeEndElement();
        }

        // database table lookup
        if (lookupTable.getMode() == LookupTable.MODE_DATABASE) {
            EmitterBase.emitDataString(streamWriter, "table", lookupTable.getTableName());
            EmitterBase.emitDataString(streamWriter, "keycolumn", lookupTable.getKeyColumn());
            EmitterBase.emitDataString(streamWriter, "valuecolumn", lookupTable.getValueColumn());
        }
        // file based lookup
        if (lookupTable.getMode() == LookupTable.MODE_FILE) {
            EmitterBase.emitDataString(streamWriter, "file", lookupTable.getFileName());
            // The boolean is written as the literal text "true" or "false".
            EmitterBase.emitDataString(streamWriter, "reload", lookupTable.isReloadDynamically() ? "true" : "false");

        }
    }

    /**
     * Returns the element type name this emitter handles.
     */
    public String getSupportedType() {
        return "LookupTable";
    }
} // end class
