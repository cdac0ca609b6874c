/*
 * Wraps the authentication service so that a successful sign-in or sign-up is saved to the
 * configuration store and reported to the listener before the caller's own PendingResult
 * completes. The query methods read the store afresh on each call, so they reflect whatever
 * credentials were last stored or cleared. Password reset goes straight through to the service and
 * never touches stored credentials.
 */
package com.qualeno.core.auth;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.PendingResult;

public class CloudAuthenticationManager {

    /**
     * Called after the new credentials are already in the store, so an implementation can read
     * them back through this manager.
     */
    public interface CloudAuthenticationListener {
        public void userWasAuthenticated();
    }

    CloudConfigurationStore mTokenCredentialsStore;
    private CloudAuthenticationService mAuthenticationService;
    CloudAuthenticationListener mListener;

    public CloudAuthenticationManager(CloudConfigurationStore credentialStore, final CloudAuthenticationListener listener) {
        mTokenCredentialsStore = credentialStore;
        mAuthenticationService = new CloudAuthenticationService(mTokenCredentialsStore);
        this.mListener = listener;
    }

    /**
     * Both stored credentials and a non-null token are required; credentials without a token count
     * as not signed in.
     */
    public boolean isAuthenticated() {
        TokenCredentials credentials = mTokenCredentialsStore.retrieveCredentials();
        return (credentials != null && credentials.getToken() != null);
    }

    private boolean storeCredentials(TokenCredentials credentials) {
        return mTokenCredentialsStore.storeCredentials(credentials);
    }

    public boolean clearCredentials() {
        return mTokenCredentialsStore.deleteCredentials();
    }

    public PendingResult<CloudAuthenticationService.CredentialsResult> authenticate(final String email, final String password) {
        final PendingResult<CloudAuthenticationService.CredentialsResult> result = new PendingResult<CloudAuthenticationService.CredentialsResult>();
        mAuthenticationService.authenticate(email, password).setResultCallback(new PendingResult.ResultCallback<CloudAuthenticationService.CredentialsResult>() {
            @Override
            public void onResult(CloudAuthenticationService.CredentialsResult credentialsResult) {
                // Only a result that carries credentials is stored and announced, but either way
                // the same result object is passed on to the caller.
                if (credentialsResult.getCredentials() != null) {
                    mTokenCredentialsStore.storeCredentials(credentialsResult.getCredentials());
                    mListener.userWasAuthenticated();
                }
                result.onRequestCompleted(credentialsResult);
            }
        });
        return result;
    }

    /**
     * Follows the same store-then-notify flow as authenticate, but only an email is sent to the
     * service.
     */
    public PendingResult<CloudAuthenticationService.CredentialsResult> signUp(String email) {
        final PendingResult<CloudAuthenticationService.CredentialsResult> result = new PendingResult<CloudAuthenticationService.CredentialsResult>();
        mAuthenticationService.signUp(email).setResultCallback(new PendingResult.ResultCallback<CloudAuthenticationService.CredentialsResult>() {
            @Override
            public void onResult(CloudAuthenticationService.CredentialsResult credentialsResult) {
                if (credentialsResult.getCredentials() != null) {
                    mTokenCredentialsStore.storeCredentials(credentialsResult.getCredentials());
                    mListener.userWasAuthenticated();
                }
                result.onRequestCompleted(credentialsResult);
            }
        });
        return result;
    }

    public LUID getAccountID() {
        // get current credentials and return it's user's id
        TokenCredentials credentials = mTokenCredentialsStore.retrieveCredentials();
        // Null when nothing is stored; otherwise the stored UUID string is wrapped in a new LUID
        // on each call.
        return (credentials != null) ? new LUID(credentials.getUUID()) : null;
    }

    public String getEmailAddress() {
        // get and return email address associated with this authentication manager
        TokenCredentials credentials = mTokenCredentialsStore.retrieveCredentials();
        return (credentials != null) ? credentials.getEmail() : null;
    }

    public String getAuthenticationKey() {
        // get and return the authentication token
        TokenCredentials credentials = mTokenCredentialsStore.retrieveCredentials();
        return (credentials != null) ? credentials.getToken() : null;
    }

    /**
     * Nothing is stored and the listener is not called, whatever the outcome of the reset.
     */
    public PendingResult<CloudAuthenticationService.CredentialsResult> resetPassword(String email) {
        // call the authentication service to reset the password
        return mAuthenticationService.resetPassword(email);
    }
}
