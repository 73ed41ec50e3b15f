package com.renvozo.meiyin.app.detail.event;

/**
 * 点击了查看更多
 */
public class ClickMoreCommentEvent {
}
