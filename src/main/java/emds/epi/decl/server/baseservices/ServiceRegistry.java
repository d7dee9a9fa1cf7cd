package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide directory of the running services, keyed by the name they are configured under.
 */
public class ServiceRegistry {

    private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    /**
     * @return the service registered under the name, seen as the given type, or null when no
     *         service has that name
     */
    public static <T> T getServiceInstance(String name, Class<T> type) {
        Object service = services.get(name);
        return service == null ? null : type.cast(service);
    }

    public static void registerService(String name, Object service) {
        services.put(name, service);
    }

    public static void unregisterService(String name) {
        services.remove(name);
    }
}
