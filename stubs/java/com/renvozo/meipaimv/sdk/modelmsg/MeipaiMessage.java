/*
 * Stand-in for the Meipai share SDK (com.renvozo.meipaimv.sdk; no registry serves it). Only the
 * members the project calls, written from its callers. Requests are handed to the Meipai client on
 * the device (com.renvozo.meipaimv), which answers the calling activity; without it nothing is sent.
 */
package com.renvozo.meipaimv.sdk.modelmsg;

public class MeipaiMessage {
    private MeipaiMediaObject mediaObject;

    public void setMediaObject(MeipaiMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public MeipaiMediaObject getMediaObject() {
        return mediaObject;
    }
}
