package emds.epi.decl.modell;

/**
 * A landscape entry type: the class of its entries and the classes of its connection factories,
 * each with a public constructor taking the entry.
 */
public class EntryDescriptor {

    private final String name;
    private final String entryClass;
    private final String connectionFactoryClass;
    private final String connectionFactoryXAClass;
    private final ClassLoader owningClassLoader;

    /**
     * @param connectionFactoryXAClass the factory used inside a transaction, null when the type has none
     */
    public EntryDescriptor(String name, String entryClass, String connectionFactoryClass, String connectionFactoryXAClass,
            ClassLoader owningClassLoader) {
        this.name = name;
        this.entryClass = entryClass;
        this.connectionFactoryClass = connectionFactoryClass;
        this.connectionFactoryXAClass = connectionFactoryXAClass;
        this.owningClassLoader = owningClassLoader;
    }

    public String getName() {
        return name;
    }

    public String getEntryClass() {
        return entryClass;
    }

    public String getConnectionFactoryClass() {
        return connectionFactoryClass;
    }

    public boolean isXAEnabled() {
        return connectionFactoryXAClass != null;
    }

    public String getConnectionFactoryXAClass() {
        return connectionFactoryXAClass;
    }

    public ClassLoader getOwningClassLoader() {
        return owningClassLoader;
    }
}
