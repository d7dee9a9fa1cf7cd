package emds.epi.decl.server.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;

import javax.xml.stream.XMLStreamWriter;

/**
 * Adds what is particular to one element type to the element's documentation page
 * ({@code <typeEmitter class=".."/>} of the DocumentationService).
 */
public interface DocuTypeEmitter {

    void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter,
            ScenarioElement element) throws Exception;

    /**
     * @return the element type name this emitter is used for
     */
    String getSupportedType();
}
