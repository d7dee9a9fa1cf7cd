package emds.epi.decl.modell.process;

/**
 * A namespace prefix declared for the expressions of a process model.
 */
public class NamespaceDeclaration {

    private final String prefix;
    private final String namespaceURI;

    public NamespaceDeclaration(String prefix, String namespaceURI) {
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }
}
