/*
 * Image queue whose worker makes local video thumbnails instead of HTTP fetches, and which reports
 * caching as disabled.
 */
package com.sohu.daylily.http;

public class VideoThumbnailQueue extends ImageCacheQueue {

    public VideoThumbnailQueue() {
        this.network = new VideoThumbnailFetcher();
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

}
