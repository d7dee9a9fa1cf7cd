package emds.epi.decl.modell;

/**
 * Builds references from their string forms.
 */
public class ReferenceFactory {

    /**
     * @param uniqueName "scenario:alias"
     */
    public static <T> NamedReference<T> createNamedReferenceUniqueName(String uniqueName, Class<T> type) {
        int index = uniqueName.indexOf(':');
        return new NamedReference<T>(uniqueName.substring(0, index), uniqueName.substring(index + 1));
    }
}
