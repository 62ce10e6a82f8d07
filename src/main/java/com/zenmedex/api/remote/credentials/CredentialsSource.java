/*
 * Base class for credential sources; sourceType picks the JSON subtype, and because the property
 * is visible it is also kept in the field after reading.
 */
package com.zenmedex.api.remote.credentials;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where credential values come from. A PROPERTIES_FILE source is read into its subclass.
 */
@Data
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "sourceType", visible = true)
@JsonSubTypes({
        // DIRECT maps to this class itself, so a direct source carries nothing but its type.
        @JsonSubTypes.Type(value = CredentialsSource.class, name = "DIRECT"),
        @JsonSubTypes.Type(value = PropertiesFileCredsSource.class, name = "PROPERTIES_FILE")
})
public class CredentialsSource {

    public enum CredentialsSourceType {
        PROPERTIES_FILE,
        DIRECT
    }

    private CredentialsSourceType sourceType;
}
