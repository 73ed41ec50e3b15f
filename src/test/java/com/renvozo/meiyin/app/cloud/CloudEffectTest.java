package com.renvozo.meiyin.app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.meiyin.app.web.MeiYinWebViewActivity;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A campaign page's meiyin://cloudEffect link opens the album in cloud-effect mode; the picked photo is
 * checked against the face count (native face detector), uploaded, and sent to the effect API the link names;
 * the result screen shows the effect picture and the goods recommended with it; a good opens its detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class CloudEffectTest {
    /**
     * Base URL shared by the effect API named in the link and by the state() reads.
     */
    private static final String API = "http://preapi.shop.example";

    /**
     * Blocking GET on the calling thread; the body is parsed as one JSON object, and
     * try-with-resources closes the Response. A body that is not a JSON object makes JSONObject
     * throw.
     */
    private static JSONObject state() throws Exception {
        Request request = new Request.Builder().url(API + "/_stub/state").build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void photoGoesToTheCloudEffectAndItsGoods() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DeviceMediaStore media = DeviceMediaStore.install();
        File photo = DeviceMediaStore.photo("Camera", "a.jpg", 1200, 900);
        media.scan(photo);

        // the home banner's campaign page
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The link scheme starts MeiYinWebViewActivity on the campaign page, and WebPage.start
        // builds that activity from the started intent.
        SchemeUtil.handleUri(host, Uri.parse("meiyin://link?url=special_topic.html"));
        MeiYinWebViewActivity topic = WebPage.start(shadowOf(host).getNextStartedActivity());
        StandIns.settle(500);
        WebPage page = new WebPage((CommonWebView) topic.findViewById(R.id.meiyin_webview_wv));
        page.load();
        page.answer("true");
        StandIns.settle(300);

        String api = API + "/cloud/effect.json";
        // The api value is encoded so its own colon and slashes stay one parameter. face_count=0
        // matches a photo without faces, and max_size=600 bounds the uploaded size.
        assertTrue(page.open("meiyin://cloudEffect?api=" + Uri.encode(api) + "&method=post&face_count=0&max_size=600"
                + "&effect_type=7&title=Cartoon&style=soft"));
        Intent albumIntent = shadowOf(topic).getNextStartedActivity();
        assertEquals(MeiYinAlbumActivity.class.getName(), albumIntent.getComponent().getClassName());
        MeiYinAlbumActivity album = Robolectric.buildActivity(MeiYinAlbumActivity.class, albumIntent).setup().get();
        // The tip toast is checked right after setup, before the album's loading is settled.
        assertTrue(ShadowToast.showedToast(album.getString(R.string.meiyin_cloud_none_photo_tip)));
        StandIns.settle(1500);
        // the photo (no face, as the effect asks) is shrunk to max_size, uploaded, and handed to the result screen
        GridView grid = album.findViewById(R.id.meiyin_album_image_gv);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A one-element array, because the lambda can only capture effectively final locals; it
        // holds the result-screen launch once it is seen.
        ShadowActivity.IntentForResult[] result = new ShadowActivity.IntentForResult[1];
        assertTrue(Screens.waitFor(() -> {
            // Drains every queued start-for-result and keeps the one aimed at
            // MeiYinCloudResultActivity, skipping any other launch in the queue.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(album).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent().getClassName().equals(MeiYinCloudResultActivity.class.getName())) {
                    result[0] = next;
                }
            }
            return result[0] != null;
        }, 60000));
        assertEquals(MeiYinAlbumActivity.CLOUD_BEAUTY_REQUEST, result[0].requestCode);
        String uploaded = result[0].intent.getStringExtra(MeiYinCloudResultActivity.ARG_CLOUD_IMAGE_URL);
        assertTrue(uploaded, uploaded.startsWith("http://images.example/upload/"));
        // The upload key is the part of the URL after the upload prefix, and the server's uploads
        // map is indexed by it.
        JSONObject stored = state().getJSONObject("uploads")
                .getJSONObject(uploaded.substring("http://images.example/upload/".length()));
        // Worked size: 1200x900 scaled so its longer side is max_size 600 gives 600x450, which
        // keeps the 4:3 ratio.
        assertEquals(600, stored.getInt("width"));
        assertEquals(450, stored.getInt("height"));

        // the result screen turns its loading pictures until the effect API answers (bounded looper steps)
        MeiYinCloudResultActivity cloud = Robolectric.buildActivity(MeiYinCloudResultActivity.class, result[0].intent).setup().get();
        assertEquals("Cartoon", cloud.getSupportActionBar().getTitle());
        RecyclerView list = cloud.findViewById(R.id.meiyin_recycler_view);
        // Waits up to 60 s until the list has more than two child views; after that the progress
        // layout must be gone.
        assertTrue(Screens.waitFor(() -> list.getChildCount() > 2, 60000));
        assertEquals(View.GONE, cloud.findViewById(R.id.meiyin_progress_layout).getVisibility());
        JSONArray sent = state().getJSONArray("cloud_effect");
        JSONObject request = null;
        // Finds the effect request for this upload by matching photo_url; if several match, the
        // last one wins.
        for (int i = 0; i < sent.length(); i++) {
            if (uploaded.equals(sent.getJSONObject(i).getJSONObject("params").optString("photo_url"))) {
                request = sent.getJSONObject(i);
            }
        }
        assertNotNull(request);
        assertEquals("POST", request.getString("method"));
        assertEquals("7", request.getJSONObject("params").getString("effect_type"));
        assertEquals("soft", request.getJSONObject("params").getString("style"));
        // effect_type and style are forwarded to the effect API, while title only names the screen
        // and must not be sent.
        assertFalse("the title names the screen", request.getJSONObject("params").has("title"));

        // the effect picture first (saved on the device), then the goods shown with it
        assertEquals(5, list.getAdapter().getItemCount());
        ImageView picture = list.getChildAt(0).findViewById(R.id.meiyin_image_cloud_result);
        assertTrue(Screens.waitFor(() -> picture.getDrawable() != null, 30000));
        // Texts in the order Screens.texts returns them: the action bar title, the picture's Save,
        // then each good's name followed by its Buy now.
        assertEquals(Arrays.asList("Cartoon", "Save", "Photo phone case", "Buy now", "Photo prints", "Buy now"),
                Screens.texts(cloud.getWindow().getDecorView()));

        // a good opens its detail with the effect picture on it
        list.getChildAt(1).performClick();
        // Child 1 is the first good; clicking it starts the detail screen as a plain launch, not
        // for a result.
        Intent detail = shadowOf(cloud).getNextStartedActivity();
        assertEquals(MeiYinCustomDetailActivity.class.getName(), detail.getComponent().getClassName());
        // goodsId is the first good's id, effectType comes from the link, and photoFitCenter must
        // be set for the effect picture.
        DetailLaunchParams params = detail.getParcelableExtra("detail_params");
        assertEquals("1001", params.goodsId);
        assertEquals("7", params.effectType);
        assertTrue(params.photoFitCenter);
        // The custom photo path must name a non-empty file, the effect picture saved on the
        // device.
        assertTrue(params.customPhotoPath, new File(params.customPhotoPath).length() > 0);
    }
}
