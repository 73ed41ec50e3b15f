package com.renvozo.meiyin.app.common.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.common.upload.event.ImageProcessOrUploadErrorEvent;
import com.renvozo.meiyin.app.common.upload.event.UploadProgressChangeEvent;
import com.renvozo.meiyin.app.web.OrderFlow;
import com.renvozo.testing.StandIns;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload's no-network branch, from the review photo of the order list: without a network the photo is
 * neither processed nor uploaded, no error event is left behind, the user is told and the page is
 * told nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadErrorTest {

    public static class Events {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void on(ImageProcessOrUploadErrorEvent event) {
            events.add(event);
        }

        @Subscribe
        public void on(UploadProgressChangeEvent event) {
            events.add(event);
        }
    }

    @Test
    public void withoutNetworkNothingIsUploaded() throws Exception {
        FragmentActivity orders = ReviewCamera.openOrderList();
        WebView page = (WebView) OrderFlow.webView(orders).getView();
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        Events events = new Events();
        EventBus.getDefault().register(events);

        // No network: the photo is not even processed.
        ConnectivityManager cm = (ConnectivityManager) orders.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ReviewCamera.takeReviewPhoto(orders, true);
        StandIns.settle(2000);
        assertEquals(orders.getString(R.string.meiyin_error_network_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, events.events.size());
        assertEquals(pageUrl, shadowOf(page).getLastLoadedUrl());
        assertNull(EventBus.getDefault().getStickyEvent(ImageProcessOrUploadErrorEvent.class));
    }
}
