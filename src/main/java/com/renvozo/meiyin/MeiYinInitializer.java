/*
 * Extends the host-app contract with an optional user profile, a Uri-taking main-screen launch and
 * page tracking hooks, which MeiYin's static getUserInfo, startTrackPage and stopTrackPage call on
 * getInitializer().
 */
package com.renvozo.meiyin;

import android.app.Activity;
import android.net.Uri;
import android.support.annotation.Nullable;

public interface MeiYinInitializer extends BaseInitializer {
    @Nullable
    UserInfo getUserInfo();

    void startMainActivity(Activity context, Uri uri);

    void startTrackPage(String featureName);

    void stopTrackPage(String featureName);

    /**
     * Immutable holder; fields are stored as given, nulls included.
     */
    class UserInfo {
        public final String avatar;
        public final String name;
        public final String email;
        public final String phone;

        public UserInfo(String avatar, String name, String email, String phone) {
            this.avatar = avatar;
            this.name = name;
            this.email = email;
            this.phone = phone;
        }
    }
}
