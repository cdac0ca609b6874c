/*
 * Splits one request into a number of child callbacks and merges their results into a single
 * result for a parent PendingResult. setChildCallbackCount creates the callbacks, and
 * getNextChildCallback hands them out in creation order. Each child's onResult records its result
 * through update, and once the count of results equals the count of callbacks, the merged result
 * is delivered. The count must be set before any callback is requested.
 */
package com.qualeno.core.entity;

import com.qualeno.core.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class AggregatePendingResult<R extends Result, T extends Result>
{
    private PendingResult<R> mPendingResult;
    private R mResultObject;
    /**
     * Index into mChildCallbacks of the next callback to hand out.
     */
    private int mCurrentChildCallback = 0;
    private List<PendingResult.ResultCallback<T>> mChildCallbacks = new LinkedList<>();
    List<T> mChildCallbackResults = new LinkedList<>();
    private HashMap<LUID, Light> col;

    int legacyResponseCount = 0;
    int noTransportCount = 0;
    int replacedCount = 0;
    int successCount = 0;
    int timedOutCount = 0;
    int unknownCount = 0;

    public AggregatePendingResult(PendingResult<R> pendingResult, R resultObject)
    {
        mPendingResult = pendingResult;
        mResultObject = resultObject;
    }

    // Also keeps the collection's lights keyed by their ID
    public AggregatePendingResult(PendingResult<R> mPendingResult, R resultObject, LightCollection col) {
        this.mPendingResult = mPendingResult;
        mResultObject = resultObject;

        // If two lights share an ID, the later one in iteration order replaces the earlier.
        this.col = new HashMap<>();
        for(Light l : col) {
            this.col.put(l.getID(), l);
        }
    }

    public PendingResult.ResultCallback<T> getNextChildCallback()
    {
        // With a count of 3, a fourth request finds index 3 not below size 3 and throws with "3
        // requested of 3".
        if (mCurrentChildCallback >= mChildCallbacks.size())
        {
            throw new IllegalStateException(String.format("Too Many Callbacks requested! %d requested of %d",
                                                          mCurrentChildCallback, mChildCallbacks.size()));
        }

        PendingResult.ResultCallback<T> nextChildCallback = mChildCallbacks.get(mCurrentChildCallback);
        mCurrentChildCallback++;
        return nextChildCallback;
    }

    public void onRequestCompleted(List<Result> results)
    {
        // An empty list delivers nothing; otherwise the first result merges the whole list into
        // mResultObject, which is then passed to the parent.
        if (results.size() != 0) {
            Result result = results.get(0);
            result.getOverallResult(mResultObject, results);
            mPendingResult.onRequestCompleted(mResultObject);
        }
    }

    public void setChildCallbackCount(int count)
    {
        Log.d("setChildCallbackCount: %d", count);

        mCurrentChildCallback = 0;
        for (int i = 0; i < count; i++)
        {
            PendingResult.ResultCallback<T> childCallback = new PendingResult.ResultCallback<T>()
            {
                @Override
                public void onResult(T result)
                {
                    // update only counts results, so a callback that fires twice counts as two
                    // results toward the total.
                    if (update(this, result))
                    {
                        // The double cast is unchecked but holds because T extends Result.
                        onRequestCompleted((List<Result>) (List<?>) mChildCallbackResults);
                    }
                }
            };

            mChildCallbacks.add(childCallback);
        }
    }

    final boolean update(PendingResult.ResultCallback<T> childCallback, T childCallbackResults)
    {
        mChildCallbackResults.add(childCallbackResults);
        // With three callbacks, the first two results return false and the third returns true,
        // which triggers completion.
        return mChildCallbackResults.size() == mChildCallbacks.size();
    }
}
