/*
 * An event that holds one mutable page id, set by its constructor.
 */
package com.renvozo.meiyin.app.detail.event;

public class CommentPageChangeEvent {

    public int pageId;

    public CommentPageChangeEvent(int pageId){
        this.pageId = pageId;
    }
}
