/*
 * Holds one request to free the resources of a connection factory, together with the time the
 * request was made.
 */
package emds.epi.impl.landscapedirectory;

public class DelayedCleanupJob {

    private ManagedConnectionFactory connectionFactory;
    private long creationTime;

    public DelayedCleanupJob(ManagedConnectionFactory connectionFactory) {
        super();
        this.connectionFactory = connectionFactory;
        // Set when the job is queued.
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Epoch milliseconds from System.currentTimeMillis, taken in the constructor.
     */
    public long getCreationTime() {
        return creationTime;
    }

    public ManagedConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
