package emds.epi.impl.serverstate;

/**
 * Marks the server's own class loader: resources of the container are read through it.
 */
public class ContainerState {
}
