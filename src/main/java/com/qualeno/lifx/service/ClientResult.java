/*
 * Wraps a Client in a Result; set ignores any child results it is given.
 */
package com.qualeno.lifx.service;

import com.qualeno.core.Client;
import com.qualeno.core.entity.Result;

import java.util.List;

public class ClientResult extends Result {
    public final Client client;

    public ClientResult(final Client client) {
        this.client = client;
    }

    @Override
    protected void set(final List<Result> results) {
    }
}
