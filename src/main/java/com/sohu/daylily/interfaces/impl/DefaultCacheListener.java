/*
 * Keeps each request's response as a Java-serialized file in the data cache directory, named from
 * the request's full URL with query string. loadLocalDataAsync reads that file and returns the
 * cached response when the device is offline or the entry is not expired, and reports a miss
 * otherwise. saveDataAsync stamps the response with the save time and lifetime before writing it.
 * Both paths go through the static synchronized read and write helpers, which share the class
 * lock, so within one process a read never overlaps a write.
 */
package com.sohu.daylily.interfaces.impl;

import com.android.sohu.sdk.common.toolbox.FileUtils;
import com.sohu.daylily.http.DaylilyRequest;
import com.sohu.daylily.http.NetworkResponseEx;
import com.sohu.daylily.interfaces.IDataCacheListener;
import com.sohu.http.center.CacheReturnData;
import com.sohu.http.center.tools.CacheUtils;
import com.sohu.http.center.tools.HttpLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

/**
 * 缓存回调类，负责缓存数据的读取和保存
 *
 *
 */
public class DefaultCacheListener implements IDataCacheListener {
    private static String cacheFileSuffix = ".dch";

    /**
     * Lifetime in seconds written into each saved response; it defaults to 1200, which is 20
     * minutes.
     */
    private int expiredTimeInSeconds = 20 * 60;//过期时间，超过则训读取网络数据

    public static final int EXPIRED_TIME_FIVE_MINUTE = 5 * 60;

    public DefaultCacheListener(int expiredTimeInSeconds) {
        setExpiredTimeInSeconds(expiredTimeInSeconds);
    }

    public DefaultCacheListener() {
    }

    /**
     * Non-positive values are ignored, so setExpiredTimeInSeconds(0) or (-5) keeps the current
     * lifetime, for example 1200.
     */
    public void setExpiredTimeInSeconds(int expiredTimeInSeconds) {
        if (expiredTimeInSeconds <= 0) {
            return;
        }
        this.expiredTimeInSeconds = expiredTimeInSeconds;
    }

    @Override
    public CacheReturnData loadLocalDataAsync(DaylilyRequest request) {
        CacheReturnData cacheReturnData = new CacheReturnData();
        HttpLog.debug(request, "use DefaultCacheListener to read data");
        File cacheFile = getCacheFile(request);
        // A null file means the cache directory was not available; this is reported as a miss so
        // the caller goes to the network.
        if (cacheFile == null) {
            HttpLog.debug(request, "do not get sd cache file, sd card may be not exists");
            cacheReturnData.setSuccess(false);
            return cacheReturnData;
        }
        Object cacheObject = readSerObjectFromFile(cacheFile);
        if (cacheObject == null) {//无缓存数据，直接获取网络数据
            HttpLog.debug(request, "no cache, getting from net");
            cacheReturnData.setSuccess(false);
        } else {//有缓存数据
            NetworkResponseEx cacheData = (NetworkResponseEx) cacheObject;
            // Offline is checked before expiry, so with no network even an expired entry is
            // returned as a success instead of leaving the caller with nothing.
            if (!CacheUtils.isOnline()) {//网络不可用
                HttpLog.debug(request, "net is not available");
                cacheReturnData.setData(cacheData);
                cacheReturnData.setSuccess(true);
                return cacheReturnData;
            }
            //有网络，判断数据是否过期
            if (cacheData.isExpired()) {
                HttpLog.debug(request, "data expired, get getting from net");
                cacheReturnData.setSuccess(false);
            } else {
                HttpLog.debug(request, "data get from cache success");
                cacheReturnData.setData(cacheData);
                cacheReturnData.setSuccess(true);
            }
        }
        return cacheReturnData;
    }

    @Override
    public void saveDataAsync(DaylilyRequest request, NetworkResponseEx networkResponse) {
        HttpLog.debug(request, "save data to cache, expiredTime is " + expiredTimeInSeconds + "s");
        File cacheFile = getCacheFile(request);
        // The save time and lifetime set here are the values the entry carries when it is read
        // back.
        networkResponse.setSaveTime(Calendar.getInstance().getTimeInMillis());
        networkResponse.setValidInterval(expiredTimeInSeconds);
        // Clearing the parsed result before writing leaves only the raw response fields and the
        // stamps in the file.
        networkResponse.setParsedData(null);//避免保存缓存返回的数据
        saveSerObjectToFile(networkResponse, cacheFile);
        HttpLog.debug(request, "data saved");
    }

    private File getCacheFile(DaylilyRequest request) {
        File cacheFile = CacheUtils.getDataCacheDir();
        if (cacheFile == null) {
            return null;
        }
        // The file name comes from the whole URL including its query string, so the same path with
        // different query parameters maps to a separate entry.
        cacheFile = new File(cacheFile, FileUtils.getFilenameForKey(request.getUrlWithQueryString(), cacheFileSuffix));
        HttpLog.debug(request, "get cache file : " + cacheFile.getAbsolutePath());
        return cacheFile;
    }


    /**
     * 保存对象到指定文件
     *
     * @param object
     * @param file
     */
    public static synchronized void saveSerObjectToFile(Object object, File file) {

        ObjectOutputStream output = null;
        // A null object or file is a silent no-op; write and close failures are logged and never
        // thrown, so a failed save is not reported to the caller.
        if (object == null || file == null) {
            return;
        }
        try {
            // FileOutputStream truncates any earlier file, so each save replaces the previous
            // entry for that request.
            output = new ObjectOutputStream(new FileOutputStream(file));
            output.writeObject(object);
        } catch (FileNotFoundException e) {
            HttpLog.error(e);
        } catch (IOException e) {
            HttpLog.debug(e.getMessage());
        } finally {
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
                HttpLog.debug(e.getMessage());
            }
        }
    }

    /**
     * 从文件中读取序列化对象
     *
     * @return Object 如果没有找到，返回null
     */
    public static synchronized Object readSerObjectFromFile(String objectFile) {
        Object object = null;
        ObjectInputStream input = null;
        FileInputStream fileInput = null;
        try {
            fileInput = new FileInputStream(objectFile);
            input = new ObjectInputStream(fileInput);
            object = input.readObject();
        } catch (Exception e) {
            HttpLog.debug(e.getMessage());
        } finally {
            try {
                // Closing the object stream also closes the file stream under it; the file stream
                // is closed directly only when the object stream could not be built.
                if (null != input) {
                    input.close();
                } else if (null != fileInput) {
                    fileInput.close();
                }
            } catch (IOException e) {
                HttpLog.debug(e.getMessage());
            }
        }
        return object;
    }

    /**
     * 从文件中读取序列化对象
     *
     * @return Object 如果没有找到，返回null
     */
    public static synchronized Object readSerObjectFromFile(File file) {

        // Delegates by path; the nested call takes the same class lock again, which Java allows
        // for the thread that already holds it.
        return readSerObjectFromFile(file.getPath());
    }

}
