package com.renvozo.meiyin.app.calendar.event;

/**
 * @Description 所有预览图创建完成事件
 **/
public class AllPreviewCreatedEvent {
}
