package com.renvozo.meiyin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.constant.ConstantApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StandInApiTest {

    @Test
    public void configRequestReachesTheStandInThroughTheDebugHost() throws Exception {
        assertTrue(MeiYin.isDebug());
        assertTrue(ConstantApi.getConfigUrl().startsWith("http://preapi.shop.example/"));
        Map<String, String> params = new HashMap<>();
        params.put("name", "android_update");
        params.put("cfg_version", "0");
        String body = HttpClientUtil.getInstance().requestGetSync(ConstantApi.getConfigUrl(), params, null);
        JSONObject data = new JSONObject(body).getJSONObject("data");
        assertEquals("android_update", data.getString("name"));
        assertTrue(data.getJSONObject("content").getString("apk_url").startsWith("http://images.example/"));
    }
}
