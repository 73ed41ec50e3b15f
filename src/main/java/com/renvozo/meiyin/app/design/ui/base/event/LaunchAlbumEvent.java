/*
 * Carries no fields, so an instance signals only by its type.
 */
package com.renvozo.meiyin.app.design.ui.base.event;

public class LaunchAlbumEvent {
}
