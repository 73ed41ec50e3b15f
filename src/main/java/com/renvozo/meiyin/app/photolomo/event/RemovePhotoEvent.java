/*
 * Empty event object with no fields; only its type carries meaning.
 */
package com.renvozo.meiyin.app.photolomo.event;

public class RemovePhotoEvent {
    public RemovePhotoEvent() {
    }
}
