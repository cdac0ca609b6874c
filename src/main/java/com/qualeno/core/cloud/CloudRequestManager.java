package com.qualeno.core.cloud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one JSON request to the cloud and reports the outcome to a {@link ResponseHandler}. The
 * request runs on the calling thread, so callers make their requests from their own threads.
 */
public class CloudRequestManager {

    /**
     * Handles the reply to one request. onParse turns the body of a successful reply into the
     * result; onComplete then receives that result, or null and the error.
     *
     * @param <T> The type of the parsed result.
     */
    public static abstract class ResponseHandler<T> {

        /**
         * Called once per request, with the parsed result on success or the error on failure.
         */
        public abstract void onComplete(T result, CloudError error);

        /**
         * Turns the body of a successful reply into the result. The body is ignored unless this is
         * overridden.
         */
        public T onParse(String body) {
            return null;
        }
    }

    /**
     * The code given to a request that got no HTTP status at all.
     */
    private static final int NO_HTTP_STATUS = -1;

    private static final int CONNECT_TIMEOUT_MILLISECONDS = 30 * 1000;
    private static final int READ_TIMEOUT_MILLISECONDS = 30 * 1000;

    private final CloudConfigurationStore mStore;

    public CloudRequestManager(CloudConfigurationStore store) {
        mStore = store;
    }

    public String getBaseURL() {
        return mStore.getEndpoint();
    }

    /**
     * Sends a request without a token.
     *
     * @param method  The HTTP method: GET, POST, PUT, PATCH or DELETE.
     * @param path    The path below the endpoint, without a leading slash.
     * @param json    The JSON body, or null to send none.
     * @param handler Receives the outcome.
     */
    public <T> void makeRequest(String method, String path, String json, ResponseHandler<T> handler) {
        makeRequest(method, path, json, null, handler);
    }

    /**
     * Sends a request and waits for the reply. A reply with a 2xx status is handed to
     * {@link ResponseHandler#onParse(String)}; any other status becomes a {@link CloudError} without
     * a throwable, and a failure to send the request or to read or parse the reply becomes a
     * {@link CloudError} with the throwable.
     *
     * @param method  The HTTP method: GET, POST, PUT, PATCH or DELETE.
     * @param path    The path below the endpoint, without a leading slash.
     * @param json    The JSON body, or null to send none.
     * @param token   The user's token, sent as a bearer token, or null to send none.
     * @param handler Receives the outcome.
     */
    public <T> void makeRequest(String method, String path, String json, String token, ResponseHandler<T> handler) {
        T result = null;
        CloudError error = null;
        int status = NO_HTTP_STATUS;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getBaseURL() + "/" + path);
            Log.d("Cloud request: %s %s", method, url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECONDS);
            connection.setUseCaches(false);
            // HttpURLConnection refuses PATCH, so it is sent as a POST that names the real method.
            if ("PATCH".equals(method)) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(method);
            }
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            String userAgent = mStore.getUserAgent();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            if (json != null) {
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(body);
                } finally {
                    output.close();
                }
            }

            status = connection.getResponseCode();
            boolean success = status >= 200 && status < 300;
            String body = readBody(success ? connection.getInputStream() : connection.getErrorStream());
            Log.d("Cloud response: %d for %s %s", status, method, path);

            if (success) {
                result = handler.onParse(body);
            } else {
                error = errorFromBody(status, body);
            }
        } catch (IOException | RuntimeException e) {
            Log.e(e, "Cloud request %s %s failed", method, path);
            result = null;
            error = new CloudError(status, e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        handler.onComplete(result, error);
    }

    /**
     * Reads the whole stream as UTF-8 text. A null stream gives an empty string.
     */
    private static String readBody(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * Builds the error for a reply whose status is not 2xx. The code is the body's numeric "code"
     * or "error" field if it has one, otherwise the HTTP status. The description is the body's
     * "message", "description" or textual "error" field if it has one, otherwise the body itself.
     */
    private static CloudError errorFromBody(int status, String body) {
        int code = status;
        String description = (body == null || body.isEmpty()) ? null : body;
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                Integer bodyCode = numberField(object, "code");
                if (bodyCode == null) {
                    bodyCode = numberField(object, "error");
                }
                if (bodyCode != null) {
                    code = bodyCode;
                }
                String bodyDescription = textField(object, "message");
                if (bodyDescription == null) {
                    bodyDescription = textField(object, "description");
                }
                if (bodyDescription == null) {
                    bodyDescription = textField(object, "error");
                }
                if (bodyDescription != null) {
                    description = bodyDescription;
                }
            }
        } catch (JsonParseException e) {
            // The body is not JSON: it stays the description, and the status stays the code.
        }
        return new CloudError(code, description, null);
    }

    private static Integer numberField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element != null && element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return primitive.getAsInt();
            }
            if (primitive.isString()) {
                try {
                    return Integer.parseInt(primitive.getAsString().trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String textField(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        return null;
    }
}
