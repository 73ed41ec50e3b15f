/*
 * An immutable event tying a goods id to two counts, count and hasPicCount; all three fields are
 * final constructor values.
 */
package com.renvozo.meiyin.app.detail.event;

/**
 * 更新评论数
 */
public class UpdateCommentCountEvent {

    public final String goodsId;
    public final int count;
    public final int hasPicCount;

    public UpdateCommentCountEvent(String goodsId, int count, int hasPicCount) {
        this.goodsId = goodsId;
        this.count = count;
        this.hasPicCount = hasPicCount;
    }
}
