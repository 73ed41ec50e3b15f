package com.renvozo.webview.mtscript;

import java.util.HashMap;

/**
 * Settings for H5 modules: where modules are unpacked (null: the default folder) and extra
 * '_init_' parameters for pages (null: none).
 */
public class WebH5Config {

    private String mDir;
    private HashMap<String, String> mJsInitParams;

    public String getDir() {
        return mDir;
    }

    public HashMap<String, String> getJsInitParams() {
        return mJsInitParams;
    }
}
