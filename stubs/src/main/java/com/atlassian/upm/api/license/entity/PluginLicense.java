// Stand-in for the Atlassian host API (UPM): only the members this plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    boolean isValid();

    boolean isEvaluation();

    boolean isSubscription();

    /** The licensed user count, none for an unlimited licence. */
    Option<Integer> getEdition();

    /** Why the licence is not valid, none when it is. */
    Option<LicenseError> getError();
}
