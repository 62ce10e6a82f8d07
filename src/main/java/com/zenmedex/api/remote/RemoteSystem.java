package com.zenmedex.api.remote;

import com.zenmedex.api.remote.credentials.RemoteSystemCredentials;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A system outside the cloud that tasks reach. JSON is read into the subclass whose fields it
 * carries.
 */
@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(LDAPRemoteSystem.class)})
public abstract class RemoteSystem {
    private RemoteSystemCredentials remoteSystemCredentials;
}
