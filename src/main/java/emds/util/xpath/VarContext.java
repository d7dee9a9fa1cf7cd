package emds.util.xpath;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.landscapedirectory.globalvar.LookupVar;
import emds.mapping.data.StructuredNodeDom;

import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;

/**
 * The variables of a jaxen expression: the global variables of the owner's scenario in the
 * namespace urn:emds:globalvar, the others from the container set for the evaluation. A message
 * is seen as its document element.
 */
public class VarContext implements VariableContext {

    private static final String GLOBAL_VARIABLES = "urn:emds:globalvar";

    private final ScenarioElement ownerElement;

    private VariableContainer variables;

    public VarContext(ScenarioElement ownerElement) {
        this.ownerElement = ownerElement;
    }

    /**
     * @param variables the variables of the next evaluation, null after it
     */
    public void setVariables(VariableContainer variables) {
        this.variables = variables;
    }

    public Object getVariableValue(String namespaceURI, String prefix, String localName)
            throws UnresolvableException {
        try {
            if (GLOBAL_VARIABLES.equals(namespaceURI)) {
                return LookupVar.getValue(localName, ownerElement != null ? ownerElement.getProcessScenarioID() : "");
            }
            Object value = variables != null ? variables.getVariable(localName) : null;
            if (value instanceof Message) {
                return ((Message) value).getContent(DOMRepresentation.class).getDocument().getDocumentElement();
            }
            if (value instanceof StructuredNodeDom) {
                return ((StructuredNodeDom) value).getElement();
            }
            if (value instanceof Number && !(value instanceof Double)) {
                return ((Number) value).doubleValue();
            }
            if (value == null) {
                throw new UnresolvableException("Variable " + localName + " is not set");
            }
            return value;
        } catch (EpiBaseException e) {
            throw new UnresolvableException(e.getMessage());
        }
    }
}
