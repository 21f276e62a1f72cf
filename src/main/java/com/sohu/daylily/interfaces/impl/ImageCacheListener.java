/*
 * Caches image results as files: a Bitmap parsed from a response is written as PNG, and a later
 * load decodes it back. When the listener is built with a non-empty cachePath, that single path is
 * used for both reading and writing; otherwise the file is derived from the request's cache key
 * inside the image cache directory with a .ich suffix. Loads never check age, so any decodable
 * file counts as a hit. Saves are skipped when external storage has under 10 MB free or a
 * non-empty file already exists.
 */
package com.sohu.daylily.interfaces.impl;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.android.sohu.sdk.common.toolbox.FileUtils;
import com.android.sohu.sdk.common.toolbox.ImageUtils;
import com.android.sohu.sdk.common.toolbox.StringUtils;
import com.sohu.daylily.http.DaylilyRequest;
import com.sohu.daylily.http.NetworkResponseEx;
import com.sohu.daylily.interfaces.IDataCacheListener;
import com.sohu.http.center.CacheReturnData;
import com.sohu.http.center.tools.CacheUtils;
import com.sohu.http.center.tools.HttpLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCacheListener implements IDataCacheListener {
    private static String cacheFileSuffix = ".ich";
    private static final int MEGABYTE = 1024 * 1024;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes of free external storage are required before a write.
     */
    private static final int MIN_FREE_SPACE = MEGABYTE*10;
    /**
     * When non-empty, this overrides key-based file naming for every request handled by this
     * instance.
     */
    private String cachePath;

    public ImageCacheListener(String cachePath) {
        this.cachePath=cachePath;
    }

    @Override
    public CacheReturnData loadLocalDataAsync(DaylilyRequest request) {
        CacheReturnData cacheReturnData = new CacheReturnData();
        HttpLog.debug(request, "use ImageCacheListener to read data");
        Bitmap cacheBitmap = null;
        if (!StringUtils.isEmpty(cachePath))
            cacheBitmap = loadBitmapByPath(cachePath);
        else
            cacheBitmap = loadBitmapByKey(request.getCacheKey());
        if (cacheBitmap == null) {//无缓存数据，直接获取网络数据
            HttpLog.debug(request, "no cache, getting from net");
            cacheReturnData.setSuccess(false);
        } else {//有缓存数据
            HttpLog.debug(request, "data get from cache success");
            cacheReturnData.setData(cacheBitmap);
            cacheReturnData.setSuccess(true);
            cacheReturnData.setOriginalData(false);
        }
        return cacheReturnData;
    }

    @Override
    public void saveDataAsync(DaylilyRequest request, NetworkResponseEx networkResponse) {
        Object parsedObject = networkResponse.getParsedData();
        if (parsedObject == null) {
            return;
        }
        // Only Bitmap results are stored; any other parsed type is dropped without writing.
        if (parsedObject instanceof Bitmap) {
            Bitmap cacheBitmap = (Bitmap) parsedObject;
            if (!StringUtils.isEmpty(cachePath))
                saveBitmapByPath(cacheBitmap, cachePath);
            else
                saveBitmapByKey(cacheBitmap, request.getCacheKey());
        }
    }

    private Bitmap loadBitmap(String cachekey, File file) {
        Bitmap bitmap = null;
        if (null == file) {
            return bitmap;
        }

        // A missing file or one that does not decode both yield null, which loadLocalDataAsync
        // reports as a miss.
        if (file.exists()) {
            bitmap = ImageUtils.getBitmapFromFile(file);
            if (bitmap != null) {
                HttpLog.debug("get bitmap from local");
                return bitmap;
            }
        }
        HttpLog.debug("no bitmap in local");

        return bitmap;
    }

    private Bitmap loadBitmapByKey(String cacheKey) {
        if (StringUtils.isBlank(cacheKey)) {
            HttpLog.debug("cacheKey is blank!!!");
            return null;
        }
        // getCacheFile returns null when the image cache directory is unavailable, and loadBitmap
        // turns that into a miss.
        return loadBitmap(cacheKey, getCacheFile(cacheKey));
    }

    private Bitmap loadBitmapByPath(String cachePath) {
        if (StringUtils.isBlank(cachePath)) {
            HttpLog.debug("cachePath is blank!!!");
            return null;
        }
        return loadBitmap(cachePath, new File(cachePath));
    }


    private boolean saveBitmapByKey(Bitmap bitmap, String cacheKey) {
        if (StringUtils.isBlank(cacheKey)) {
            HttpLog.debug("cacheKey is blank!!!");
            return false;
        }
        // A null file from getCacheFile makes saveBitmapToFile return false.
        return saveBitmapToFile(bitmap, getCacheFile(cacheKey));
    }

    private boolean saveBitmapByPath(Bitmap bitmap, String cachePath) {
        if (StringUtils.isBlank(cachePath)) {
            HttpLog.debug("cachePath is blank!!!");
            return false;
        }
        return saveBitmapToFile(bitmap, new File(cachePath));
    }

    private boolean saveBitmapToFile(Bitmap bitmap, File f) {
        if (bitmap == null || f == null || StringUtils.isBlank(f.getAbsolutePath())) {
            return false;
        }
        boolean isSaved = false;
        // Example: 1,000 available blocks of 4,096 bytes give 4,096,000 bytes, below 10,485,760,
        // so nothing is written and false is returned.
        if (MIN_FREE_SPACE <= getAvailableSpace()) {
            // Turn a 0-byte file into a null one
            if (f.length() == 0)
                f.delete();

            OutputStream outStream = null;

            // An existing non-empty file is not rewritten; only its modification time is
            // refreshed, and false is returned because nothing was written.
            if (f.exists()) {
                updateLastModified(f);
                return isSaved;
            }

            try {
                // Creates missing parent directories and the file before the stream is opened.
                FileUtils.makeDIRAndCreateFile(f.getPath());
                outStream = new FileOutputStream(f);
                // PNG is lossless, so the quality argument 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                isSaved = true;
            } catch (IOException e) {
                HttpLog.error(e);
            } finally {
                // Flush and close run whether or not an exception was thrown, and their failures
                // are only logged.
                if (outStream != null) {
                    try {
                        outStream.flush();
                        outStream.close();
                    } catch (IOException e) {
                        HttpLog.error(e);
                    }
                }
            }
        }
        return isSaved;
    }

    private void updateLastModified(File file) {
        file.setLastModified(System.currentTimeMillis());
    }

    /**
     * Public so callers can locate the file for a cache key; it returns null when the image cache
     * directory is unavailable.
     */
    public File getCacheFile(String cachekey) {
        File cacheFile = CacheUtils.getImageCacheDir();
        if (cacheFile == null) {
            return null;
        }
        cacheFile = new File(cacheFile, FileUtils.getFilenameForKey(cachekey, cacheFileSuffix));
        return cacheFile;
    }

    private int getAvailableSpace() {
        // Free space is measured on external storage as available blocks times block size,
        // whatever directory the target file is in.
        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(file.getPath());

        return (int) ((double) statFs.getAvailableBlocks() * (double) statFs.getBlockSize());
    }

}
