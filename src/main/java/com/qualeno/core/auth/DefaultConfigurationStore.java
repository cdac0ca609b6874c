/*
 * Keeps every value in plain fields of this object, so stored credentials, devices and schedules
 * last only as long as the instance and are not shared between instances. Each store and delete
 * call reports success unconditionally.
 */
package com.qualeno.core.auth;

public class DefaultConfigurationStore implements CloudConfigurationStore {

    private final String endpoint;
    /**
     * A relative path, so it is resolved against the process's working directory.
     */
    private static final String KEY_STORE_PATH = "./key_store";
    private TokenCredentials mCredentials;
    private String mDevices;
    private String mSchedules;

    public DefaultConfigurationStore(String cloudEndpoint){
        endpoint = cloudEndpoint;
    }

    @Override
    public String getEndpoint(){
        return endpoint;
    }

    @Override
    public boolean storeCredentials(TokenCredentials credentials) {
        // Storing null has the same effect as deleteCredentials.
        mCredentials = credentials;
        return true;
    }

    @Override
    public boolean deleteCredentials() {
        mCredentials = null;
        return true;
    }

    @Override
    public TokenCredentials retrieveCredentials() {
        return mCredentials;
    }

    @Override
    public String retrieveUserDevices() {
        return mDevices;
    }

    @Override
    public boolean storeUserDevices(String devices) {
        mDevices = devices;
        return true;
    }

    @Override
    public String retrieveUserSchedules() {
        return mSchedules;
    }

    @Override
    public boolean storeUserSchedules(String  schedules) {
        mSchedules = schedules;
        return true;
    }

    @Override
    public String getUserAgent() {
        // A fixed string that does not depend on the endpoint or the stored credentials.
        return "Java Http Client";
    }

    @Override
    public String getKeyStorePath() {
        return KEY_STORE_PATH;
    }
}
