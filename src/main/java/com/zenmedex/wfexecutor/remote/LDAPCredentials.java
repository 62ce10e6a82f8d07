/*
 * Immutable LDAP connection data built with the builder: server URL, search base, bind DN,
 * password.
 */
package com.zenmedex.wfexecutor.remote;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class LDAPCredentials implements RemoteCredentials {
    String url;
    String base;
    String userDn;
    String password;
}
