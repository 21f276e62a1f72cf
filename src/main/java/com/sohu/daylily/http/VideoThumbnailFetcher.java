/*
 * Implements Network without network access. It treats the request's URL with query string as a
 * video file path and returns a response with null byte data. Its parsed data is the micro
 * thumbnail Bitmap from ThumbnailUtils, which is null if creation fails; the worker still runs the
 * request's parser and replaces this with its result.
 */
package com.sohu.daylily.http;

import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.sohu.daylily.http.error.VolleyError;

/**
 * 通过 ThumbnailUtils 生成视频缩略图
 *
 * @see android.media.ThumbnailUtils#createVideoThumbnail(String, int)
 * @see MediaStore.Video.Thumbnails#MICRO_KIND
 */
public class VideoThumbnailFetcher implements Network {

    @Override
    public NetworkResponseEx fetch(DaylilyRequest request) throws VolleyError {

        NetworkResponseEx response = new NetworkResponseEx(null);
        response.setParsedData(ThumbnailUtils.createVideoThumbnail(request.getUrlWithQueryString(),
                MediaStore.Video.Thumbnails.MICRO_KIND));

        return response;
    }

}
