/*
 * Holds a shared lookup from lowercase file extension to the MIME type sent for it, filled once
 * when the class loads.
 */
package com.zalmeren.bilibilidownloadtransfer.utils;

import java.util.HashMap;
import java.util.Map;

public class Constant {

    /**
     * 文件扩展名(小写) -> MIME类型
     */
    public static final Map<String, String> theMimeTypes = new HashMap<String, String>();

    static {
        theMimeTypes.put("flv", "video/x-flv");
        // blv gets the same type as flv; lookups must pass a lowercase extension, since no
        // upper-case keys are stored.
        theMimeTypes.put("blv", "video/x-flv");
        theMimeTypes.put("mp4", "video/mp4");
        theMimeTypes.put("m4s", "video/iso.segment");
        theMimeTypes.put("mp3", "audio/mpeg");
        theMimeTypes.put("m4a", "audio/mp4");
        theMimeTypes.put("flac", "audio/flac");
        theMimeTypes.put("zip", "application/zip");
        theMimeTypes.put("apk", "application/vnd.android.package-archive");
        theMimeTypes.put("json", "application/json");
        theMimeTypes.put("jpg", "image/jpeg");
        theMimeTypes.put("jpeg", "image/jpeg");
        theMimeTypes.put("png", "image/png");
        theMimeTypes.put("webp", "image/webp");
        theMimeTypes.put("gif", "image/gif");
    }
}
