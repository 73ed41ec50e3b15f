package com.talmetec.page;

import com.umeng.analytics.MobclickAgent;

/**
 * The page calls of UMeng's MobclickAgent under another name, passed on to it.
 */
public final class PageTracker {
    private PageTracker() {
    }

    public static void onPageStart(String pageName) {
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(String pageName) {
        MobclickAgent.onPageEnd(pageName);
    }
}
