package com.renvozo.meiyin.app.photocustom.event;

/**
 * @Description 所有预览图生成完毕了
 */
public class AllPreviewCreatedEvent {

}
