/*
 * Handles the URLs that JarLoader builds under the JarScenarioLoader prefix: register installs an
 * instance in URLStreamRegistry, makeURL creates such URLs, and createURLConnection maps one back
 * to content from a registered JarLoader.
 */
package emds.epi.impl.archivestore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;

import soffico.urlhandling.archive.URLStreamRegistry;

public class JarScenarioLoaderConnectionFactory {

	final static String FACTORY_PREFIX = "JarScenarioLoader";

	public static void register() {
		URLStreamRegistry.registerHandler(FACTORY_PREFIX,
				new JarScenarioLoaderConnectionFactory());
	}

	public static URL makeURL(final String host, final int port,
			final String file, URLStreamHandler handler)
			throws MalformedURLException {
		return URLStreamRegistry.makeURL(FACTORY_PREFIX, host, port, file,
				handler);
	}

	/**
	 * Drops the leading slash, then splits at the first "!/". Q/x.jar!/a/b.txt looks up the loader
	 * registered as Q/x.jar and serves its entry a/b.txt. Without "!/", the whole path names a
	 * loader, and its full jar bytes are served. An ident with no registered loader raises
	 * IOException.
	 */
	public URLConnection createURLConnection(final URL url) throws IOException {
		String path = URLStreamRegistry.extractPathFromURL(url).substring(1);
		int indexLast = path.indexOf("!/");
		if (indexLast > 0) {
			String owner = path.substring(0, indexLast);
			String ref = path.substring(indexLast + 2);
			JarLoader loader = URLJarLoaderResolver.resolveJarLoader(owner);
			if (loader == null) {
				throw new IOException("Failed to open resource for: "
						+ url.toExternalForm());
			}
			return new ArchiveURLConnection(url,
					loader.getByteBufferForResource(ref));
		} else {
			JarLoader loader = URLJarLoaderResolver.resolveJarLoader(path);
			if (loader == null) {
				throw new IOException("Failed to open resource for: "
						+ url.toExternalForm());
			}
			return new ArchiveURLConnection(url, ByteBuffer.wrap(loader.getJarContent()));
		}

	}

}
