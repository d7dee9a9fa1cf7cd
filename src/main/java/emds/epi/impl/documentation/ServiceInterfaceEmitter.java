/*
 * Adds a ServiceInterface's message exchange pattern, when it has one, and its parameters to the
 * element's documentation XML; it writes no separate files.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;

import javax.xml.stream.XMLStreamWriter;

public class ServiceInterfaceEmitter implements DocuTypeEmitter {

    @Override
    public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter, ScenarioElement element) throws Exception {
        
        ServiceInterface serviceInterface = (ServiceInterface) element;
        ServiceExchangePattern exchangePattern = serviceInterface.getExchangePattern();

        // Without an exchange pattern, no MessagePattern element is written and only the
        // parameters are emitted.
        if(exchangePattern != null) {
            streamWriter.writeStartElement("MessagePattern");
            streamWriter.writeCharacters(exchangePattern.toString());
            streamWriter.writeEndElement();
        }
        
        // Parameters are emitted in both cases.
        EmitterBase.emitParameters(streamWriter, serviceInterface.getParameter());
    }

    @Override
    public String getSupportedType() {
        return "ServiceInterface";
    }
}
