package emds.epi.decl.server.communicationengine;

/**
 * A channel instance that wraps the adapter's own instance.
 */
public interface DecoratedChannelInstance {

	ChannelInstance getInnerChannelInsatnce();
}
