/*
 * Holds a fetched response (status code, body bytes, headers, not-modified flag) plus an optional
 * parsed object, and records when it was saved and for how many seconds it stays valid so callers
 * can test isExpired.
 */
package com.sohu.daylily.http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpStatus;

public class NetworkResponseEx implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int statusCode;

	public byte[] data;

	public Map<String, String> headers;

	public boolean notModified;

	public Object parsedData;
	
	/**
	 * Seconds, as isExpired multiplies it by 1000; saveTime is in epoch milliseconds.
	 */
	protected int validInterval;
	protected long saveTime;

	public NetworkResponseEx(int statusCode, byte[] data, Map<String, String> headers,
			boolean notModified)
	{
		this.statusCode = statusCode;
		this.data = data;
		this.headers = headers;
		this.notModified = notModified;
	}

	public NetworkResponseEx(byte[] data)
	{
		// Defaults to status 200, not-modified false and an empty map.
		this(HttpStatus.SC_OK, data, Collections.<String, String> emptyMap(), false);
	}

	public NetworkResponseEx(byte[] data, Map<String, String> headers)
	{
		this(HttpStatus.SC_OK, data, headers, false);
	}

	public boolean isExpired(){
		long currentTime = System.currentTimeMillis();
		// Absolute value, so a save time in the future also counts by its distance from now.
		long delta = Math.abs(currentTime - saveTime);
		// Example: interval 60, saved 30 s ago gives 30000 < 60000, not expired. With the default
		// interval 0 the test never holds, so the response is always expired.
		if(delta < validInterval *1000L){
			return false;
		}
		return true;
	}
	

	public void setValidInterval(int validInterval) {
		this.validInterval = validInterval;
	}

	public void setSaveTime(long saveTime) {
		this.saveTime = saveTime;
	}

	public long getSaveTime() {
		return saveTime;
	}

	public int getValidInterval() {
		return validInterval;
	}
	public void setParsedData(Object parsedData) {
		this.parsedData = parsedData;
	}

	public Object getParsedData() {
		return parsedData;
	}
}
