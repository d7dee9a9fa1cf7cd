package emds.epi.decl.server.landscape;

/**
 * A connection factory that holds resources: released after its entry is, by the delayed cleanup.
 */
public interface LandscapeCleanup {

    void releaseAll();
}
