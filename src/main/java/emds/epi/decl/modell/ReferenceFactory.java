package emds.epi.decl.modell;

import javax.xml.namespace.QName;

/**
 * Creates references to scenario elements. A qualified name's namespace is the scenario's id.
 */
public class ReferenceFactory {

    public static <T> Reference<T> createReferenceFromQName(final QName name, Class<T> type) {
        return new Reference<T>() {
            public String getProcessScenarioID() {
                return name.getNamespaceURI();
            }

            public QName getQualifiedName() {
                return name;
            }

            @Override
            public String toString() {
                return name.toString();
            }
        };
    }

    /**
     * @param uniqueName "scenario:alias"
     */
    public static <T> NamedReference<T> createNamedReferenceUniqueName(String uniqueName, Class<T> type) {
        int index = uniqueName.indexOf(':');
        return new NamedReference<T>(uniqueName.substring(0, index), uniqueName.substring(index + 1));
    }
}
