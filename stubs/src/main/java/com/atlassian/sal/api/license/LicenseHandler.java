// Stand-in for the Atlassian host API (SAL): only the members this plug-in calls.
package com.atlassian.sal.api.license;

import java.util.Collection;

public interface LicenseHandler {

    String getServerId();

    Collection<MultiProductLicenseDetails> getAllProductLicenses();
}
