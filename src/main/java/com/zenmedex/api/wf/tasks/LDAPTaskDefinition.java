package com.zenmedex.api.wf.tasks;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Reads the directory of the LDAP remote system it names.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class LDAPTaskDefinition extends TaskDefinition {
    private String ldapRemoteSystemId;
}
