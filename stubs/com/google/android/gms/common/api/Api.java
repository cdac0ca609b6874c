/*
 * Stand-in for Google Play Services' Api (not served): names an API that a GoogleApiClient is
 * built with (LocationServices.API here; others add their own).
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /** The options an API takes when it is added to a client. */
    public interface ApiOptions {
        /** Options that need not be given. */
        interface NotRequiredOptions extends ApiOptions {
        }

        /** The API takes no options. */
        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
