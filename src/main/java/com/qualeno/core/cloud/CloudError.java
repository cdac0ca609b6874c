package com.qualeno.core.cloud;

/**
 * The error of a failed cloud request. A request the cloud answered with an error carries the
 * cloud's code and description and no throwable; a request that failed on the way (no connection,
 * an unreadable reply) carries the throwable that stopped it.
 */
public class CloudError {

    /**
     * The error code given by the cloud, or the HTTP status when the cloud gave none.
     */
    public final int code;

    /**
     * What the cloud said about the error. May be null.
     */
    public final String description;

    /**
     * Why the request could not be completed. Null when the cloud itself reported the error.
     */
    public final Throwable throwable;

    public CloudError(int code) {
        this(code, null, null);
    }

    public CloudError(int code, String description, Throwable throwable) {
        this.code = code;
        this.description = description;
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        return String.format("CloudError{code=%d, description=%s, throwable=%s}", code, description, throwable);
    }
}
