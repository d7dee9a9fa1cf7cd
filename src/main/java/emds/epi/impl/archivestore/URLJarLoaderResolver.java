/*
 * Keeps one static, process-wide map from identifier to JarLoader. Every access synchronizes on
 * that map, so lookups, registrations and removals from different threads do not interleave.
 * Registering an identifier that already exists replaces the earlier loader.
 */
package emds.epi.impl.archivestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class URLJarLoaderResolver {

	static private Map<String, JarLoader> resolverMap = new HashMap<String, JarLoader>();
	
	static public JarLoader resolveJarLoader(String ownerIdentifier) {
		synchronized (resolverMap) {
			return resolverMap.get(ownerIdentifier);
		}
	}
	
	static public void registerJarLoader(String ident, JarLoader loader) {
		synchronized (resolverMap) {
			resolverMap.put(ident, loader);
		}
	}
	
	static public void unregisterAll(String prefix) {
		synchronized (resolverMap) {
			// Keys are collected first and removed afterwards, because removing from the HashMap
			// while iterating its key set would throw ConcurrentModificationException.
			List<String> delEntries = new ArrayList<String>();
			for(String key:resolverMap.keySet())
			{
				if(key.startsWith(prefix))
				{
					delEntries.add(key);
				}
			}
			
			for (String key : delEntries) {
				resolverMap.remove(key);
			}
				
		}
	}
}
