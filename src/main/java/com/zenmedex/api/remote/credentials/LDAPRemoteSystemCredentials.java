package com.zenmedex.api.remote.credentials;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * With a PROPERTIES_FILE source, base, userDn and password are keys of that file; with DIRECT,
 * the values themselves.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class LDAPRemoteSystemCredentials extends RemoteSystemCredentials {
    private String base;
    private String userDn;
    private String password;
    private CredentialsSource credentialsSource;
}
