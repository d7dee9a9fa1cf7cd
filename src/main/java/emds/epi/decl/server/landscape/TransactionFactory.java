package emds.epi.decl.server.landscape;

/**
 * Tells the transaction of the calling thread.
 */
public interface TransactionFactory {

    /**
     * @return the transaction active on the calling thread, null when there is none
     */
    Object getActiveTransaction();
}
