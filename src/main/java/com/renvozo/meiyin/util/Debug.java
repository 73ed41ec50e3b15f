/*
 * Copies debug settings from ConfigActivity once, at class initialization, so later changes there
 * are not seen. The static block also sets the album select-all flag in BaseMeiYin.ImageConfig the
 * first time this class is touched.
 */
package com.renvozo.meiyin.util;

import com.renvozo.meiyin.BaseMeiYin;
import com.renvozo.meiyin.app.config.ConfigActivity;

public class Debug {

    static {
        BaseMeiYin.ImageConfig.SHOW_ALBUM_SELECT_ALL = ConfigActivity.isAlbumShowSelectAll();
    }

    public static final Boolean DEG = ConfigActivity.isDebug();

    public static final Boolean MEITU_LIB_LOG = ConfigActivity.isMeituLibraryLog();

    public static final String HOST = ConfigActivity.getDebugHost();

    public static final String HOST_PREFIX = ConfigActivity.getDebugHostPrefix();

}
