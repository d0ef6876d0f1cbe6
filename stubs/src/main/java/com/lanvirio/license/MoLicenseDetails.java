// Stand-in for the maker's licence library: only the members this plug-in calls; it refuses every key.
package com.lanvirio.license;

/** Details of a verified key; the stand-in never verifies one, so none is ever made. */
public interface MoLicenseDetails {

    int getUserTier();

    /** Formatted "yyyy-MM-dd HH:mm:ss.SSS". */
    String getExpiryDate();
}
