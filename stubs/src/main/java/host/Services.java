// Stand-in for the host application: the registry of host services that the plug-in imports
// (OsgiServices.importOsgiService and the host's own wiring look them up here by interface).
package host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Services {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private Services() {
    }

    public static <T> void put(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T get(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("No host service registered for " + type.getName());
        }
        return type.cast(service);
    }

    public static Map<Class<?>, Object> all() {
        return SERVICES;
    }
}
