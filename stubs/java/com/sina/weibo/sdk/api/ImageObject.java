/*
 * Stand-in for the Sina Weibo Android SDK 4.x (no registry serves it). Only the members the
 * project calls, written from its callers. Sign-in and sharing are handed to the Weibo client on
 * the device (com.sina.weibo), whose answers come back to the app; without it they fail.
 */
package com.sina.weibo.sdk.api;

public class ImageObject {
    /** Path of a local image file. */
    public String imagePath;
    /** Encoded image data, used when no path is given. */
    public byte[] imageData;
}
