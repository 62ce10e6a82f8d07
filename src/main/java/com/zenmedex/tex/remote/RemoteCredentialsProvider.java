/*
 * Turns a remote system's configured credentials into a RemoteCredentials object for connecting to
 * it, and handles only LDAP systems. The public entry point dispatches on the credentials type,
 * and the LDAP path builds the result from the system URL plus base, user DN and password. Those
 * three values come either straight from the configuration or from a properties file that
 * getProperties loads from disk. Unsupported types and unreadable files both surface as
 * WorkflowRunException.
 */
package com.zenmedex.tex.remote;

import com.zenmedex.WorkflowRunException;
import com.zenmedex.api.remote.LDAPRemoteSystem;
import com.zenmedex.api.remote.RemoteSystem;
import com.zenmedex.api.remote.credentials.CredentialsSource;
import com.zenmedex.api.remote.credentials.LDAPRemoteSystemCredentials;
import com.zenmedex.api.remote.credentials.PropertiesFileCredsSource;
import com.zenmedex.wfexecutor.remote.LDAPCredentials;
import com.zenmedex.wfexecutor.remote.RemoteCredentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteCredentialsProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(RemoteCredentialsProvider.class);

  public RemoteCredentials getCredentialsForRemoteSystem(RemoteSystem remoteSystem)
      throws WorkflowRunException {
    // Any credentials type without a case here falls out of the switch to the
    // REMOTE_SYSTEM_NOT_SUPPORTED exception below.
    switch (remoteSystem.getRemoteSystemCredentials().getType()) {
      case LDAP_CREDENTIALS:
        // The cast assumes an LDAP_CREDENTIALS system is an LDAPRemoteSystem; any other class
        // raises ClassCastException.
        return getLdapCredentials((LDAPRemoteSystem) remoteSystem);
    }
    throw new WorkflowRunException(WorkflowRunException.WFRunExceptionType.REMOTE_SYSTEM_NOT_SUPPORTED,
        "Tex does not yet support remote system type: "
            + remoteSystem.getRemoteSystemCredentials().getType());
  }

  private RemoteCredentials getLdapCredentials(LDAPRemoteSystem ldapSystem) throws WorkflowRunException {
    LDAPRemoteSystemCredentials ldapCreds =
        (LDAPRemoteSystemCredentials) ldapSystem.getRemoteSystemCredentials();
    LDAPCredentials.LDAPCredentialsBuilder ldapCredentials =
        LDAPCredentials.builder().url(ldapSystem.getRemoteUrl());
    // In the properties-file case the configured base, userDn and password hold property keys
    // rather than values; for example a base of ldap.base is replaced by whatever ldap.base maps
    // to in the file, and a key missing from the file yields null.
    if (ldapCreds.getCredentialsSource().getSourceType() == CredentialsSource.CredentialsSourceType.PROPERTIES_FILE) {
      Properties properties = getProperties((PropertiesFileCredsSource) ldapCreds.getCredentialsSource());
      ldapCredentials.base(properties.getProperty(ldapCreds.getBase()))
          .userDn(properties.getProperty(ldapCreds.getUserDn()))
          .password(properties.getProperty(ldapCreds.getPassword()));
    } else if (ldapCreds.getCredentialsSource().getSourceType() == CredentialsSource.CredentialsSourceType.DIRECT) {
      ldapCredentials.base(ldapCreds.getBase()).userDn(ldapCreds.getUserDn())
          .password(ldapCreds.getPassword());
    }
    // With any other source type, only the URL is set on the builder.
    return ldapCredentials.build();
  }

  private Properties getProperties(PropertiesFileCredsSource propertiesFileSource) throws WorkflowRunException {
    Properties properties;
    File configFile = new File(propertiesFileSource.getPropertiesFilePath());
    // Checked before opening, so a missing path or a directory gives CREDENTIALS_NOT_FOUND with a
    // clear message instead of a FileNotFoundException.
    if(!configFile.exists() || configFile.isDirectory()){
      String error = propertiesFileSource.getPropertiesFilePath() + " does not exist or is a directory";
      LOGGER.error("Property file lookup failed, file: {}, exists: {}, isDirectory: {}",
        propertiesFileSource.getPropertiesFilePath(), configFile.exists(), configFile.isDirectory());
      throw new WorkflowRunException(WorkflowRunException.WFRunExceptionType.CREDENTIALS_NOT_FOUND, error);
    }

    try (FileInputStream inputStream = new FileInputStream(configFile)) {
      properties = new Properties();
      properties.load(inputStream);
    } catch (IOException e) {
      // Read failures are wrapped in the same CREDENTIALS_NOT_FOUND type with the cause kept, so
      // callers see one failure kind for any unusable file.
      LOGGER.error("Failed to read credentials source properties file", e);
      throw new WorkflowRunException(WorkflowRunException.WFRunExceptionType.CREDENTIALS_NOT_FOUND,
          "Failed to read credentials source properties file", e);
    }
    return properties;
  }

}
