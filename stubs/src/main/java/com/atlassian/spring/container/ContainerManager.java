// Stand-in for the Atlassian host API (Confluence container): only the members this plug-in calls.
package com.atlassian.spring.container;

import host.Services;

import java.beans.Introspector;
import java.util.Map;
import java.util.function.Function;

/** Static bean lookup by name: the lookup the host sets at start, else a host service whose interface has that bean name. */
public final class ContainerManager {

    private static volatile Function<String, Object> lookup;

    private ContainerManager() {
    }

    /** Set by the host at start (e.g. a Spring context's getBean by name). */
    public static void setLookup(Function<String, Object> beanLookup) {
        lookup = beanLookup;
    }

    public static Object getComponent(String key) {
        Function<String, Object> current = lookup;
        if (current != null) {
            try {
                Object component = current.apply(key);
                if (component != null) {
                    return component;
                }
            } catch (RuntimeException e) {
                // no bean of that name (Spring's getBean throws): fall through to the host services
            }
        }
        for (Map.Entry<Class<?>, Object> service : Services.all().entrySet()) {
            if (Introspector.decapitalize(service.getKey().getSimpleName()).equals(key)) {
                return service.getValue();
            }
        }
        return null;
    }
}
