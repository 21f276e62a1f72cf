package com.sohu.daylily.http;

import com.sohu.daylily.http.error.VolleyError;

/**
 * Default retry policy: a read timeout, a number of retries, and a backoff multiplier that grows
 * the timeout before each retry.
 */
public class DefaultRetryPolicy implements RetryPolicy {
    /** The default read timeout in ms. */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    /** The default number of retries. */
    public static final int DEFAULT_MAX_RETRIES = 1;

    /** The default backoff multiplier. */
    public static final float DEFAULT_BACKOFF_MULT = 1f;

    private int currentTimeoutMs;

    private int currentRetryCount;

    private final int maxNumRetries;

    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }

    /**
     * @param initialTimeoutMs  the first read timeout
     * @param maxNumRetries     how many times a request is retried
     * @param backoffMultiplier before each retry the timeout grows by timeout * backoffMultiplier
     */
    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /**
     * The timeout in force for the next attempt, so a retry reads with the grown timeout.
     */
    @Override
    public int getReadTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    /**
     * Rethrows the error once the retries are used up.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (currentRetryCount >= maxNumRetries) {
            throw error;
        }
        currentRetryCount++;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
    }
}
