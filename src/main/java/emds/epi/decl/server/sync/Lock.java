package emds.epi.decl.server.sync;

/**
 * A lock held on a name within a namespace (the scenario).
 */
public interface Lock {

    String getLockName();

    String getScenarioName();

    boolean isGlobalLock();

    boolean isExclusiveLock();
}
