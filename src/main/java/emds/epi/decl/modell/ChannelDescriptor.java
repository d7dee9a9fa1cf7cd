package emds.epi.decl.modell;

/**
 * A channel type: its adapter class, with a public no-argument constructor, and whether its
 * channels are inbound.
 */
public class ChannelDescriptor {

    private final String name;
    private final String adapterClass;
    private final boolean ingoingChannel;
    private final ClassLoader owningClassLoader;

    public ChannelDescriptor(String name, String adapterClass, boolean ingoingChannel, ClassLoader owningClassLoader) {
        this.name = name;
        this.adapterClass = adapterClass;
        this.ingoingChannel = ingoingChannel;
        this.owningClassLoader = owningClassLoader;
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
}
