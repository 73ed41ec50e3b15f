/*
 * An empty class with no fields or methods, so only its type can carry meaning.
 */
package com.renvozo.meiyin.app.preview.event;

public class RemovePhotoEvent {
}
