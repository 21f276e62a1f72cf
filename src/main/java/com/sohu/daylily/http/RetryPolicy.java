package com.sohu.daylily.http;

import com.sohu.daylily.http.error.VolleyError;

/**
 * Retry policy for a request.
 */

public interface RetryPolicy {
    /**
     * Returns the current timeout (used for logging).
     */
	
	
    int getCurrentTimeout();

    /**
     * Returns the read timeout.
     */
    int getReadTimeout() ;
    
    /**
     * Returns the current retry count (used for logging).
     */
    int getCurrentRetryCount();
    /**
     * Prepares for the next retry by applying a backoff to the timeout.
     */
    
    void retry(VolleyError error) throws VolleyError;
}
