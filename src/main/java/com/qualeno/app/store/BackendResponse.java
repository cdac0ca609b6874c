package com.qualeno.app.store;

/**
 * The payments backend's answer to a purchase request, read with Gson from the response body. An
 * answer that does not say otherwise counts as an error, so only an explicit "error": false is a
 * completed order.
 */
public class BackendResponse {

    private boolean error = true;

    private String message;

    public final boolean isError() {
        return error;
    }

    public final String getMessage() {
        return message;
    }
}
