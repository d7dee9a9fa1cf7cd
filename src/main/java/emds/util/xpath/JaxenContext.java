/*
 * Builds a jaxen context from the given variables and navigator, the standard XPath function
 * library, and a fresh prefix table filled from the namespace declarations.
 */
package emds.util.xpath;

import emds.epi.decl.modell.process.NamespaceDeclaration;

import java.util.List;

import org.jaxen.ContextSupport;
import org.jaxen.Navigator;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;

/**
 * The context of a jaxen expression: its variables, the standard functions and the declared
 * namespace prefixes.
 */
public class JaxenContext extends ContextSupport {

    private static final long serialVersionUID = 1L;

    public JaxenContext(VariableContext variables, Navigator navigator, List<NamespaceDeclaration> namespaces) {
        super(new SimpleNamespaceContext(), XPathFunctionContext.getInstance(), variables, navigator);
        // The cast holds because the constructor itself passed a SimpleNamespaceContext to super.
        SimpleNamespaceContext prefixes = (SimpleNamespaceContext) getNamespaceContext();
        // A null list leaves the prefix table empty.
        if (namespaces != null) {
            for (NamespaceDeclaration declaration : namespaces) {
                prefixes.addNamespace(declaration.getPrefix(), declaration.getNamespaceURI());
            }
        }
    }
}
