package com.qualeno.core.entity;

import java.util.List;

/**
 * The result for an asynchronous request.
 */
public abstract class Result {

    /**
     * Fills sourceResult from results; the receiver itself is not changed.
     */
    public void getOverallResult(Result sourceResult, List<Result> results) {

        sourceResult.set(results);
    }

    abstract protected void set(List<Result> results);


}
