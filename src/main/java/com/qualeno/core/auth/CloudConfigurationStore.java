/*
 * Contract for where the cloud client keeps its endpoint, credentials, cached device and schedule
 * strings, user agent and key store path; store methods report success.
 */
package com.qualeno.core.auth;

public interface CloudConfigurationStore {
    public String getEndpoint();
    public boolean storeCredentials(TokenCredentials credentials);
    public boolean deleteCredentials();
    public TokenCredentials retrieveCredentials();
    public String retrieveUserDevices();
    public boolean storeUserDevices(String userDevices);
    public String retrieveUserSchedules();
    public boolean storeUserSchedules(String userSchedules);
    public String getUserAgent();
    public String getKeyStorePath();
}
