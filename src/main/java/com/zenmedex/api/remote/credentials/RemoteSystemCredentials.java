package com.zenmedex.api.remote.credentials;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Credentials of a remote system. Their type names the subclass that JSON is read into.
 */
@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = LDAPRemoteSystemCredentials.class, name = "LDAP_CREDENTIALS")})
public abstract class RemoteSystemCredentials {

    public enum RemoteSystemCredentialsType {
        LDAP_CREDENTIALS
    }

    private RemoteSystemCredentialsType type;
}
