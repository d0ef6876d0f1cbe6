// Stand-in for the Atlassian host API (OSGi java config): only the members this plug-in calls.
package com.atlassian.plugins.osgi.javaconfig;

import host.Services;

public final class OsgiServices {

    private OsgiServices() {
    }

    /** The host service registered under the interface. */
    public static <T> T importOsgiService(Class<T> serviceInterface) {
        return Services.get(serviceInterface);
    }
}
