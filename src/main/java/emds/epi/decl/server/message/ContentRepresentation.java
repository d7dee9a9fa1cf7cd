package emds.epi.decl.server.message;

/**
 * A view of a message's content; closed when no longer used.
 */
public interface ContentRepresentation extends AutoCloseable {

    void close();
}
