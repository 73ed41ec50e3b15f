/*
 * An empty event class with no fields, so receivers can react only to its type.
 */
package com.renvozo.meiyin.app.design.activity.event;

public class LaunchAlbumEvent {
}
