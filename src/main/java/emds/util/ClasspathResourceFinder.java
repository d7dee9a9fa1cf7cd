package emds.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds every resource of a name on the class path.
 */
public class ClasspathResourceFinder {

    private static final Logger logger = Logger.getLogger("emds.runtime");

    public interface RessourceHook {

        /**
         * Called once for each resource found, with the open stream; the finder closes it.
         */
        void onRessuourceFound(ClassLoader classLoader, URL resourceURL, InputStream input);
    }

    /**
     * Hands each resource of the name, seen by the thread's class loader, to the hook. A resource
     * that cannot be opened is logged and skipped.
     */
    public static void findRessources(String name, RessourceHook hook) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClasspathResourceFinder.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream input = url.openStream()) {
                    hook.onRessuourceFound(loader, url, input);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "failed to read resource " + url, e);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "failed to find resources " + name, e);
        }
    }
}
