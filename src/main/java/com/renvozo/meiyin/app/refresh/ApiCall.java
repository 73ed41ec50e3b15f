/*
 * Pairs a request URL with its parameter map; RefreshHelper reads both to issue the GET request
 * for one page.
 */
package com.renvozo.meiyin.app.refresh;

import java.util.Map;

public class ApiCall {

    private String mUrl;

    private Map<String, String> mParams;

    public ApiCall(String url,  Map<String, String> params) {
        mUrl = url;
        mParams = params;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getUrl() {
        return mUrl;
    }
}
