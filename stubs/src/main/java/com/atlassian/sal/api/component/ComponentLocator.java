// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.component;

import host.Services;

import java.util.function.Function;

/** Static component lookup: the host's service registry first, then the lookup the host sets at start. */
public final class ComponentLocator {

    private static volatile Function<Class<?>, Object> lookup;

    private ComponentLocator() {
    }

    /** Set by the host at start (e.g. a Spring context's getBean by type). */
    public static void setLookup(Function<Class<?>, Object> componentLookup) {
        lookup = componentLookup;
    }

    public static <T> T getComponent(Class<T> type) {
        if (Services.all().containsKey(type)) {
            return Services.get(type);
        }
        Function<Class<?>, Object> current = lookup;
        return current == null ? null : type.cast(current.apply(type));
    }
}
