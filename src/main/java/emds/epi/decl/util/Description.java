package emds.epi.decl.util;

/**
 * A text in several languages.
 */
public interface Description {

    /**
     * @return the text in the language, null when there is none
     */
    String getDescription(String lang);
}
