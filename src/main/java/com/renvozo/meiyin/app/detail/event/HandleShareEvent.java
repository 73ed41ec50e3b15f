/*
 * Holds the data for one share action: a preview path, a title, a link, a description, the weiboAt
 * text, and whether the preview must be uploaded first.
 */
package com.renvozo.meiyin.app.detail.event;

public class HandleShareEvent {
    public String previewPath;
    public String title;
    public String linkUrl;
    public String description;
    public String weiboAt;
    public boolean needUpload;

    public HandleShareEvent(String previewPath, String title, String linkUrl, String description, String weiboAt) {
        // The five-argument form sets needUpload to false.
        this(previewPath, title, linkUrl, description, weiboAt, false);
    }

    public HandleShareEvent(String previewPath, String title, String linkUrl,
                            String description, String weiboAt, boolean needUpload) {
        this.previewPath = previewPath;
        this.title = title;
        this.linkUrl = linkUrl;
        this.description = description;
        this.weiboAt = weiboAt;
        this.needUpload = needUpload;
    }
}
