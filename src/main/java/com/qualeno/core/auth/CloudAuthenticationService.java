/*
 * Sends sign-in, sign-up and password-reset requests to the cloud identity endpoints. Each public
 * call returns an empty PendingResult at once and does its work on a new thread. That thread
 * serialises an email/password body with Gson and posts it through a CloudRequestManager built
 * from the configuration store. In each handler, onParse turns response text into
 * TokenCredentials, and onComplete wraps the object it receives, together with any CloudError, in
 * a CredentialsResult that completes the PendingResult.
 */
package com.qualeno.core.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.qualeno.core.cloud.CloudError;
import com.qualeno.core.cloud.CloudRequestManager;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.entity.Result;

import java.util.List;

public class CloudAuthenticationService {

    /**
     * Holds the outcome of one request: credentials, which are null for a reset, plus an error;
     * success means only that no error is present.
     */
    public static class CredentialsResult extends Result {

        private TokenCredentials credentials;
        private CloudError error;

        public CredentialsResult(TokenCredentials credentials, CloudError error) {
            this.credentials = credentials;
            this.error = error;
        }

        public TokenCredentials getCredentials() {
            return credentials;
        }

        public CloudError getError() {
            return error;
        }

        public boolean isSuccess() {
            return (error == null);
        }

        /**
         * Each field that is still null is filled from the CredentialsResult entries in values, in
         * order, and once it is non-null it is no longer overwritten, so it keeps the first
         * non-null value found; entries of other Result types are skipped. Example: with
         * credentials null, error E and values [A(c1, null), B(c2, E2)], credentials becomes c1
         * and error stays E.
         */
        @Override
        protected void set(List<Result> values){
            if (credentials == null || error == null){
                for (Result value : values){
                    if ((value instanceof CredentialsResult)){
                        if (credentials == null) {
                            credentials = ((CredentialsResult) value).credentials;
                        }
                        if (error == null) {
                            error = ((CredentialsResult) value).error;
                        }
                    }
                }
            }
        }
    }

    /**
     * Created once per service from the store passed in, and reused by all three request methods.
     */
    CloudRequestManager requestManager;

    public CloudAuthenticationService(CloudConfigurationStore credentialStore){
        requestManager = new CloudRequestManager(credentialStore);
    }

    public PendingResult<CredentialsResult> authenticate(final String email, final String password) {
        final PendingResult<CredentialsResult> result = new PendingResult<CredentialsResult>();
        // The request runs on a fresh thread so the caller gets the PendingResult immediately; the
        // handler completes it later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Credentials credentials = new Credentials();
                credentials.mEmail = email;
                credentials.mPassword = password;

                String json = new Gson().toJson(credentials);
                requestManager.makeRequest("POST",
                        "id/v1/sign_in",
                        json,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object object, CloudError error) {
                                result.onRequestCompleted(new CredentialsResult((TokenCredentials) object, error));
                            }

                            @Override
                            public Object onParse(String response) {
                                // Response text becomes the object that onComplete then casts to
                                // TokenCredentials.
                                return credentialsFromJSONObject(response);
                            }
                        });
            }
        }).start();
        return result;
    }

    public PendingResult<CredentialsResult> signUp(final String email){
        final PendingResult<CredentialsResult> result = new PendingResult<CredentialsResult>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Credentials credentials = new Credentials();
                credentials.mEmail = email;
                // Gson leaves null fields out by default, so the sign-up body carries only the
                // email.
                credentials.mPassword = null;

                final Gson gson = new GsonBuilder().create();
                String json = gson.toJson(credentials);

                requestManager.makeRequest("POST",
                        "id/v1/sign_up",
                        json,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object object, CloudError error) {
                                result.onRequestCompleted(new CredentialsResult((TokenCredentials) object, error));
                            }

                            @Override
                            public Object onParse(String response) {
                                return credentialsFromJSONObject(response);
                            }
                        });
            }
        }).start();
        return result;
    }

    public PendingResult<CredentialsResult> resetPassword(final String email) {
        final PendingResult<CredentialsResult> result = new PendingResult<CredentialsResult>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Credentials credentials = new Credentials();
                credentials.mEmail = email;
                credentials.mPassword = null;

                final Gson gson = new GsonBuilder().create();
                String json = gson.toJson(credentials);
                requestManager.makeRequest("POST",
                        "id/v1/forgot_password",
                        json,
                        new CloudRequestManager.ResponseHandler() {
                            @Override
                            public void onComplete(Object object, CloudError error) {
                                // No onParse is supplied and credentials are always null here, so
                                // callers can judge a reset only through getError or isSuccess.
                                result.onRequestCompleted(new CredentialsResult(null, error));
                            }
                        });
            }
        }).start();
        return result;
    }

    public String getBaseURL() {
        return requestManager.getBaseURL();
    }

    /**
     * The request body; the annotations set the JSON keys to email and password.
     */
    class Credentials {
        @SerializedName("email")
        public String mEmail;

        @SerializedName("password")
        public String mPassword;
    }

    /**
     * Fields are filled from the response by the keys declared on TokenCredentials, and Gson
     * ignores any other keys.
     */
    final TokenCredentials credentialsFromJSONObject(String jsonFragment) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonFragment, TokenCredentials.class);
    }

}
