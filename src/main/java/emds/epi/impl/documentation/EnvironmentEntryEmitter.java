/*
 * Writes an environment entry's type name and then one enventry element per property, each with
 * name, value and description, to the XML stream. A property whose name contains "password" in any
 * letter case gets asterisks instead of its value. The emitter reports the type
 * "EnvironmentEntry".
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;

import javax.xml.stream.XMLStreamWriter;

/**
 * Documentation Emitter for environment entries
 */
public class EnvironmentEntryEmitter implements DocuTypeEmitter {
	
	public EnvironmentEntryEmitter() {
	}

    /**
     * The element must be an EnvironmentEntry; any other type fails the cast with a
     * ClassCastException.
     */
    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {
        EnvironmentEntry environmentEntry = (EnvironmentEntry)element;
        EmitterBase.emitDataString(streamWriter, "environmenttype", environmentEntry.getEntryTypeName());
        
        streamWriter.writeStartElement("environment");
        for(LandscapeEntryValue value : environmentEntry.getProperties()) {
            streamWriter.writeStartElement("enventry");
            EmitterBase.emitDataString(streamWriter, "name", value.getName());
            // toUpperCase makes the match case-insensitive, so "dbPassword" is masked. The mask is
            // a fixed seven asterisks, which also hides the value's length.
            if(value.getName().toUpperCase().contains("PASSWORD")) {
                EmitterBase.emitDataString(streamWriter, "value", "*******");
            } else {
                EmitterBase.emitDataString(streamWriter, "value", value.getValue());
            }
            EmitterBase.emitDataString(streamWriter, "description", value.getDescription());
            streamWriter.writeEndElement();
        }
        streamWriter.writeEndElement();    
    }
    
    /**
     * This string is the key under which loadConfiguration stores the emitter in the type emitter
     * map.
     */
    public String getSupportedType() {
        return "EnvironmentEntry";
    }
    
}
