/*
 * Static page-start and page-end hooks with empty bodies, so calls have no effect.
 */
package com.talmetec.page;

public final class PageTracker {
    /**
     * Private constructor stops instances from being created.
     */
    private PageTracker() {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }
}
