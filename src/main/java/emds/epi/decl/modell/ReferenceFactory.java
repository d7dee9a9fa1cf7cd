package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Makes references from their text forms.
 */
public class ReferenceFactory {

    /**
     * @param qualifiedName a reference's qualified name, {scenario}type.number
     * @throws IllegalArgumentException when the name is not of that form
     */
    public static <T extends ScenarioElement> Reference<T> createReferenceFromQName(QName qualifiedName, Class<T> type) {
        String local = qualifiedName.getLocalPart();
        int dot = local.lastIndexOf('.');
        if (dot < 1 || qualifiedName.getNamespaceURI().length() == 0) {
            throw new IllegalArgumentException("Not a scenario element reference: " + qualifiedName);
        }
        return new Reference<T>(qualifiedName.getNamespaceURI(), local.substring(0, dot),
                Long.parseLong(local.substring(dot + 1)));
    }
}
