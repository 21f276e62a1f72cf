/*
 * GET request for an image that carries a target width and height. The size is folded into the
 * cache key, so one URL fetched at different sizes is cached separately, while equals compares
 * only the URL with its query string.
 */
package com.sohu.daylily.http;

/**
 * 专用于Image请求的Request的封装类
 * 
 */
public class ImageRequest extends DaylilyRequest
{

	private int width;
	private int height;

	public ImageRequest(String url)
	{
		// Image requests always use GET.
		this(url, Method.GET);
	}

	private ImageRequest(String url, int method)
	{
		super(url, method);
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	@Override
	public String getCacheKey()
	{
		String queryURL = this.getUrlWithQueryString();
		// The extra 12 chars leave room for the two markers and the digits. Example: width 100,
		// height 50, URL "u" gives "#W100#H50u".
		StringBuilder urlWithParamsBuilder = new StringBuilder(queryURL.length() + 12);
		urlWithParamsBuilder.append("#W").append(width)
				.append("#H").append(height).append(queryURL);
		return urlWithParamsBuilder.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		ImageRequest other = (ImageRequest) o;
		String url = other.getUrlWithQueryString();
		// Width and height are ignored here, so two requests for one URL at different sizes are
		// equal.
		if (url != null && url.equals(getUrlWithQueryString()))
			return true;
		return false;
	}

}
