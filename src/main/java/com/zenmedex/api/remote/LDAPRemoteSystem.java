/*
 * LDAP remote system: adds the server URL to the credentials every remote system carries.
 */
package com.zenmedex.api.remote;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class LDAPRemoteSystem extends RemoteSystem {
    private String remoteUrl;
}
