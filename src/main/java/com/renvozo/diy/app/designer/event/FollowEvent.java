/*
 * Carries a follow state that MyDesignerActivity writes into its last-clicked row.
 */
package com.renvozo.diy.app.designer.event;

public class FollowEvent {

    public final boolean following;

    public FollowEvent(boolean following) {
        this.following = following;
    }
}
