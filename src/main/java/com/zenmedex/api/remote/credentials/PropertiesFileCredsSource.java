/*
 * Credential source that names the properties file whose keys the credentials refer to.
 */
package com.zenmedex.api.remote.credentials;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class PropertiesFileCredsSource extends CredentialsSource {
    private String propertiesFilePath;
}
