package emds.epi.decl.modell;

/**
 * A channel type: its adapter class, with a public no-argument constructor, whether its channels are
 * inbound, and the class of the documentation emitter the type adds, null when none.
 */
public class ChannelDescriptor {

    private final String name;
    private final String adapterClass;
    private final boolean ingoingChannel;
    private final ClassLoader owningClassLoader;
    private final String documentationClass;

    public ChannelDescriptor(String name, String adapterClass, boolean ingoingChannel, ClassLoader owningClassLoader,
            String documentationClass) {
        this.name = name;
        this.adapterClass = adapterClass;
        this.ingoingChannel = ingoingChannel;
        this.owningClassLoader = owningClassLoader;
        this.documentationClass = documentationClass;
    }

    public String getName() {
        return name;
    }

    public String getAdapterClass() {
        return adapterClass;
    }

    public boolean isIngoingChannel() {
        return ingoingChannel;
    }

    public ClassLoader getOwningClassLoader() {
        return owningClassLoader;
    }

    public String getDocumentationClass() {
        return documentationClass;
    }
}
