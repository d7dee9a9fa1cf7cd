package emds.epi.decl.modell;

/**
 * A key and its value in a lookup table.
 */
public class LookupElement {

    private final String source;
    private final String target;

    public LookupElement(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }
}
