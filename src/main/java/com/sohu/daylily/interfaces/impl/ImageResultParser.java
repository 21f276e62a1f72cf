/*
 * Turns a network response into a Bitmap, preferring a Bitmap already stored as the parsed data
 * and otherwise decoding the raw bytes. It then fits the image into the width and height set on
 * the ImageRequest given at construction. A null response or undecodable data yields null.
 */
package com.sohu.daylily.interfaces.impl;

import android.graphics.Bitmap;

import com.android.sohu.sdk.common.toolbox.ImageUtils;
import com.sohu.daylily.http.ImageRequest;
import com.sohu.daylily.http.NetworkResponseEx;
import com.sohu.daylily.interfaces.IResultParserEx;

/**
 * 将网络请求结果反序列化，并根据request设定的压缩规则进行缩放
 */
public class ImageResultParser implements IResultParserEx {

    protected ImageRequest imageRequest;

    public ImageResultParser(ImageRequest imageRequest) {
        this.imageRequest = imageRequest;
    }

    @Override
    public Object parse(NetworkResponseEx net, String json) throws Exception {
        Bitmap b = null;
        if (net != null) {
            Object parsedObj = net.getParsedData();
            // A Bitmap that is already present is reused instead of decoding the bytes again.
            if (parsedObj instanceof Bitmap) {
                b = (Bitmap) parsedObj;
            } else {
                byte[] resultData = net.data;
                if (resultData != null)
                    b = ImageUtils.getBitmapFromByteArray(resultData);
            }

            if (b != null) {
                Bitmap newBitmap = scaleToRequestSize(b);
                // If scaling yields null, the unscaled bitmap is kept.
                if (newBitmap != null)
                    b = newBitmap;
            }
        }

        return b;
    }

    /**
     * 根据request设定的压缩规则进行压缩
     *
     * @param bitmap
     * @return
     */
    protected Bitmap scaleToRequestSize(Bitmap bitmap) {
        // Scaling happens only when both sizes are positive; for example, width 200 with height 0
        // returns the bitmap unchanged.
        if (bitmap != null && imageRequest.getWidth() > 0 && imageRequest.getHeight() > 0) {
            bitmap = ImageUtils.getCenterInBitmap(bitmap, imageRequest.getWidth(), imageRequest.getHeight());
        }

        return bitmap;
    }
}
