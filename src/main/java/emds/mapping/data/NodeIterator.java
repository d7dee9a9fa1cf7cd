package emds.mapping.data;

/**
 * Walks structured nodes once; closed when done.
 */
public interface NodeIterator {

    boolean hasNext() throws Exception;

    StructuredNode next() throws Exception;

    void close() throws Exception;
}
