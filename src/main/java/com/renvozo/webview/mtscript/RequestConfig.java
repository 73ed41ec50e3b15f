package com.renvozo.webview.mtscript;

import com.renvozo.http.core.HttpConfig;

import java.util.HashMap;

/**
 * What a page's proxy request carries besides URL and headers: the query/form parameters and the
 * request options (timeouts).
 */
public class RequestConfig {

    public HashMap<String, String> params;

    public HttpConfig.Option option;
}
