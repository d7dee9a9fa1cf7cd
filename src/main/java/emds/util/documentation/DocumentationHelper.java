package emds.util.documentation;

/**
 * The documentation's namespace; the class also anchors the page resources under
 * /config/scenariodocu/.
 */
public class DocumentationHelper {

    /** Namespace of the documentation's XML files. */
    public static final String XML_NAMESPACE_DOC = "urn:emds:docu";
}
