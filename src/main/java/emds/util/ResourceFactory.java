package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates and frees the resources of a {@link ResourcePoolImpl}.
 *
 * @param <R> the resource
 * @param <K> the key the pool's resources are created for
 */
public interface ResourceFactory<R, K> {

	/**
	 * @param isInit true when the pool is initialized, false when it grows on demand
	 */
	R createResource(K key, boolean isInit) throws EpiBaseException;

	void freeResource(R resource);
}
