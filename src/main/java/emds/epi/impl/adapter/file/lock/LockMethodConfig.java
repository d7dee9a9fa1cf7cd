package emds.epi.impl.adapter.file.lock;

/**
 * How the file adapter locks a file; the lock managers of the file systems are handed it.
 */
public class LockMethodConfig {
}
