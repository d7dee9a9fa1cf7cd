package emds.epi.impl.landscapedirectory;

/**
 * One queued request to free the resources of a connection factory.
 */
public class DelayedCleanupJob {

    private ManagedConnectionFactory connectionFactory;
    private long creationTime;

    public DelayedCleanupJob(ManagedConnectionFactory connectionFactory) {
        super();
        this.connectionFactory = connectionFactory;
        // Set when the job is queued. A thread's blocking age therefore includes time spent
        // waiting in the queue.
        this.creationTime = System.currentTimeMillis();
    }

    public long getCreationTime() {
        return creationTime;
    }

    public ManagedConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
