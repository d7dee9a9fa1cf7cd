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
}
