package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Makes references from their text forms. A qualified name's namespace is the scenario's id.
 */
public class ReferenceFactory {

    /**
     * @param qualifiedName {scenario}type.number, or {scenario}name for a reference by name
     */
    public static <T extends ScenarioElement> Reference<T> createReferenceFromQName(QName qualifiedName, Class<T> type) {
        String local = qualifiedName.getLocalPart();
        int dot = local.lastIndexOf('.');
        if (dot > 0 && local.substring(dot + 1).matches("\\d+")) {
            return new Reference<T>(qualifiedName.getNamespaceURI(), local.substring(0, dot),
                    Long.parseLong(local.substring(dot + 1)));
        }
        return new Reference<T>(qualifiedName.getNamespaceURI(), type.getSimpleName(), -1, local);
    }

    /**
     * @return true for the text form {scenario}local of a scenario element's reference
     */
    public static boolean isValidScenarioReference(String reference) {
        return reference != null && reference.startsWith("{") && reference.indexOf('}') > 1
                && reference.indexOf('}') < reference.length() - 1;
    }

    /**
     * @param uniqueName "scenario:alias"
     */
    public static <T> NamedReference<T> createNamedReferenceUniqueName(String uniqueName, Class<T> type) {
        int index = uniqueName.indexOf(':');
        return new NamedReference<T>(uniqueName.substring(0, index), uniqueName.substring(index + 1));
    }

    /**
     * @param id the element's number, or its name
     */
    public static <T extends ScenarioElement> Reference<T> createReferenceFromParameters(String scenarioId, String typeName,
            String id, Class<T> type) {
        return id.matches("\\d+") ? new Reference<T>(scenarioId, typeName, Long.parseLong(id))
                : new Reference<T>(scenarioId, typeName, -1, id);
    }
}
