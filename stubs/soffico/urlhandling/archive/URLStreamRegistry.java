// Stand-in for the outside URL handling library: URLs whose protocol is a registered prefix. A URL
// made here carries its handler; one parsed from text finds the handler through the Provider
// (java.net.spi), which opens it with the prefix's factory method createURLConnection(URL).
package soffico.urlhandling.archive;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class URLStreamRegistry {

    private static final Map<String, Object> factories = new ConcurrentHashMap<String, Object>();

    public static void registerHandler(String prefix, Object factory) {
        factories.put(prefix.toLowerCase(), factory);
    }

    public static URL makeURL(String prefix, String host, int port, String file, URLStreamHandler handler)
            throws MalformedURLException {
        return new URL(prefix, host, port, file, handler);
    }

    public static String extractPathFromURL(URL url) {
        return url.getPath();
    }

    public static class Provider extends URLStreamHandlerProvider {

        public URLStreamHandler createURLStreamHandler(String protocol) {
            final Object factory = factories.get(protocol.toLowerCase());
            if (factory == null) {
                return null;
            }
            return new URLStreamHandler() {
                protected URLConnection openConnection(URL url) throws IOException {
                    try {
                        return (URLConnection) factory.getClass().getMethod("createURLConnection", URL.class).invoke(factory, url);
                    } catch (ReflectiveOperationException e) {
                        throw new IOException("Failed to open " + url, e.getCause() == null ? e : e.getCause());
                    }
                }
            };
        }
    }
}
