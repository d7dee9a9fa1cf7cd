package emds.epi.decl.server.expression;

import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.processengine.VariableContainer;

import java.util.List;

/**
 * What an expression sees of its evaluation (the variable _CTXT_ of Java expressions): the
 * namespace declarations and all variables.
 */
public class ExpressionContext {

    private final List<NamespaceDeclaration> namespaces;
    private final VariableContainer variables;

    public ExpressionContext(List<NamespaceDeclaration> namespaces, VariableContainer variables) {
        this.namespaces = namespaces;
        this.variables = variables;
    }

    public List<NamespaceDeclaration> getNamespaces() {
        return namespaces;
    }

    public VariableContainer getVariables() {
        return variables;
    }
}
