package com.renvozo.meiyin.app.common.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.renvozo.meiyin.app.common.upload.event.UploadProgressChangeEvent;
import com.renvozo.meiyin.app.web.OrderFlow;
import com.renvozo.testing.StandIns;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Upload, and the review photos: on the order list, the page asks for a photo for a review
 * (openCamera fromComment); the camera app hands a photo back; the program crops and shrinks it,
 * asks the API for an upload token, uploads it with the Qiniu SDK to the stand-in upload host,
 * checks its MD5 there, and gives the page the uploaded URL.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

    public static class Progress {
        final List<UploadProgressChangeEvent> events = new ArrayList<>();

        @Subscribe
        public void on(UploadProgressChangeEvent event) {
            events.add(event);
        }
    }

    @Test
    public void reviewPhotoIsUploadedAndHandedToThePage() throws Exception {
        FragmentActivity orders = ReviewCamera.openOrderList();
        Progress progress = new Progress();
        EventBus.getDefault().register(progress);

        ReviewCamera.takeReviewPhoto(orders, true);
        StandIns.settle(6000);

        String script = shadowOf((WebView) OrderFlow.webView(orders).getView()).getLastLoadedUrl();
        String prefix = "javascript:WebviewJsBridge.dispatchEvent('_onPhotoUploadSuccess_',[{\"url\":\"http://images.example/upload/";
        assertTrue(script, script.startsWith(prefix));
        String key = script.substring(prefix.length(), script.indexOf('"', prefix.length()));
        // The stand-in upload host holds the photo under the key the API handed out, cropped square and shrunk for a review.
        JSONObject stored = OrderFlow.state().getJSONObject("uploads").getJSONObject(key);
        assertEquals(1000, stored.getInt("width"));
        assertEquals(1000, stored.getInt("height"));
        assertFalse(progress.events.isEmpty());
    }
}
