/*
 * Holds dialog type codes and a package name. pullGuideDialogData does nothing, and
 * showDownloadDialog returns false for every input, so this class never shows a guide dialog.
 */
package com.renvozo.meiyin.flavor;

import android.net.Uri;

import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.bean.CustomerServiceBean;

/**
 * 下载引导弹窗
 */

public class DownloadGuideDialogUtil {
    public static int TYPE_FEEDBACK = 2;
    public static int TYPE_ORDER = 3;
    public static String MEIYIN_PACKAGE_NAME = "com.renvozo.diy";

    public static void pullGuideDialogData(){

    }

    public static boolean showDownloadDialog(MeiYinBaseActivity baseActivity, int type, Uri uri, CustomerServiceBean data){
        return false;
    }
}
