/*
 * Holds resource identifiers for the webview module, grouped into a language class and a class of
 * strings for choosing files, downloading and saving pictures. The values are set in static
 * blocks, so they are not compile-time constants. Readers get them at class initialization, and
 * callers do not inline them.
 */
package com.renvozo.webview;

// Resource ids generated for the webview module
public final class WebViewResources {
    public static final class LanguageIds {
        public static final int lang_639_1;

        static {
            lang_639_1 = 2131689472;
        }
    }

    public static final class StringIds {
        public static final int meitu_webview_choose_file;
        public static final int meitu_webview_download_failed;
        public static final int meitu_webview_pic_save_at;
        public static final int meitu_webview_pic_save_pop;
        public static final int meitu_webview_saving;
        public static final int meitu_webview_start_download;

        static {
            meitu_webview_choose_file = 2131755188;
            meitu_webview_download_failed = 2131755189;
            meitu_webview_pic_save_at = 2131755190;
            meitu_webview_pic_save_pop = 2131755191;
            meitu_webview_saving = 2131755192;
            meitu_webview_start_download = 2131755193;
        }
    }
}
