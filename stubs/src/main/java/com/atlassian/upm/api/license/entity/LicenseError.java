// Stand-in for the Atlassian host API (UPM): only the members this plug-in calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
}
