// Stand-in for the Atlassian host API (Confluence/Crowd): only the members this plug-in calls.
package com.atlassian.crowd.directory.ssl;

/**
 * Crowd's LDAP SSL socket factory. The plug-in only takes its class loader; the stand-in host has no
 * LDAP directory, so the class carries no members.
 */
public class LdapHostnameVerificationSSLSocketFactory {
}
