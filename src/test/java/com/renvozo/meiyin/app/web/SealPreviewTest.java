/*
 * Drives a signed-in user from a seal goods detail screen through the SKU picker, the design
 * editor in seal mode and the seal preview web page, to the order confirmation, checking each
 * hand-over on the way. The SKU result fed back to the detail screen is built from the goods
 * detail JSON fetched over HTTP, so the design launch parameters can be compared with that JSON.
 * The seal image is taken from the script the app injects into the preview page and is later
 * compared pixel by pixel with the uploaded original. Small java.awt and ImageIO helpers build,
 * fetch, sample and compare those pictures.
 */
package com.renvozo.meiyin.app.web;

import static com.renvozo.testing.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.design.activity.DesignLaunchParams;
import com.renvozo.meiyin.app.design.activity.MeiYinDesignActivity;
import com.renvozo.meiyin.app.detail.DetailLaunchParams;
import com.renvozo.meiyin.app.detail.MeiYinCustomDetailActivity;
import com.renvozo.testing.DemoLogin;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A seal is bought through its SKU page, the design page (seal mode, with the SKU the page chose) and the
 * seal preview page: the page gets the seal the design page made, asks the app to buy with its preview, and the
 * app (signed in) uploads the seal and the preview on the product and opens the order confirmation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class, qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SealPreviewTest {

    @Test
    public void sealToOrder() throws Exception {
        // The media store and the login are set up before any screen is built, so the upload at
        // the end runs for a signed-in user.
        DeviceMediaStore.install();
        DemoLogin.logInNewUser();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MeiYinCustomDetailActivity.class)
                .putExtra("detail_params", new DetailLaunchParams.Builder("1004").build());
        FragmentActivity detail = Robolectric.buildActivity(MeiYinCustomDetailActivity.class, open).setup().get();
        // The detail screen fills in asynchronously, so waitFor polls the decor view's texts for
        // up to 30000 ms until the goods name shows.
        assertTrue("seal goods", Screens.waitFor(() -> Screens.texts(detail.getWindow().getDecorView()).contains("Name seal"), 30000));

        // buy: the SKU page; its choice (with the SKU's picture data) opens the design page in seal mode
        detail.findViewById(R.id.meiyin_custom_detail_buy_tv).performClick();
        // The buy click does not open the design page itself: it starts the SKU page for a result,
        // and only the result delivered below leads to the design screen.
        ShadowActivity.IntentForResult sku = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(1007, sku.requestCode);
        // The first prop_detail_list entry of the goods becomes the SKU's custom_detail_data,
        // which is why the design params' first skuModel must carry the same base_url.
        JSONObject skuModel = get("http://preapi.shop.example/goods/detail.json?goods_id=1004")
                .getJSONObject("data").getJSONArray("prop_detail_list").getJSONObject(0);
        JSONObject skuData = new JSONObject().put("sku_id", "100401").put("num", 1).put("goods_id", "1004")
                .put("price", "39.00").put("prop", new JSONArray()).put("custom_detail_data", skuModel);
        shadowOf(detail).receiveResult(sku.intent, Activity.RESULT_OK, new Intent().putExtra("SKU_DATA", skuData.toString()));
        Intent design = shadowOf(detail).getNextStartedActivity();
        // getNextStartedActivity consumes the most recent start, so after the design intent is
        // taken, the SKU page intent must be the one left beneath it; nothing else was started in
        // between.
        assertEquals(sku.intent, shadowOf(detail).getNextStartedActivity());
        assertEquals(MeiYinDesignActivity.class.getName(), design.getComponent().getClassName());
        DesignLaunchParams params = design.getParcelableExtra("design_param");
        assertEquals(MeiYinDesignActivity.DESIGN_TYPE_SEAL, params.designType);
        assertEquals("100401", params.webSkuBean.skuId);
        assertEquals(skuModel.getString("base_url"), params.skuModels.get(0).baseUrl);

        // the design page: a name on the seal, then its seal preview button opens the preview page with the seal
        MeiYinDesignActivity editor = Robolectric.buildActivity(MeiYinDesignActivity.class, design).setup().get();
        // The editor counts as ready once a "Text" item is in the view tree and the progress bar
        // is hidden; the clickable element is that label's parent view.
        assertTrue("design page", Screens.waitFor(() -> find(editor.getWindow().getDecorView(), "Text") != null
                && !editor.isProgressBarVisible(), 30000));
        ((View) find(editor.getWindow().getDecorView(), "Text").getParent()).performClick();
        // "Save" is shown only while text editing is open, so its disappearance together with "Li"
        // on screen means the edit was applied.
        assertTrue("text editing", Screens.waitFor(() -> Screens.texts(editor.getWindow().getDecorView()).contains("Save"), 30000));
        ((EditText) editor.findViewById(R.id.meiyin_custom_goods_text_edit_et)).setText("Li");
        editor.findViewById(R.id.meiyin_custom_text_save_tv).performClick();
        assertTrue("name on the seal", Screens.waitFor(() -> !Screens.texts(editor.getWindow().getDecorView()).contains("Save")
                && Screens.texts(editor.getWindow().getDecorView()).contains("Li"), 30000));
        Intent previewIntent = null;
        // If a click starts no activity within 5 s of 200 ms settles, the button is pressed again,
        // until 60 s have passed in all; previewIntent stays null if nothing came, which the
        // assertion below reports.
        for (long end = System.currentTimeMillis() + 60000; previewIntent == null && System.currentTimeMillis() < end; ) {
            editor.findViewById(R.id.meiyin_custom_seal_preview).performClick();
            for (long wait = System.currentTimeMillis() + 5000; previewIntent == null && System.currentTimeMillis() < wait; ) {
                StandIns.settle(200);
                previewIntent = shadowOf(editor).getNextStartedActivity();
            }
        }
        assertNotNull("seal preview", previewIntent);
        assertEquals(MeiyinSealPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        MeiyinSealPreviewActivity preview = WebPage.start(previewIntent);
        StandIns.settle(500);
        WebPage page = new WebPage((CommonWebView) preview.findViewById(R.id.meiyin_webview_wv));
        assertEquals("http://pres.shop.example/app5/dist/seal-preview.html?goods_id=1004&istest=1", page.url());
        page.load();
        assertEquals(200, page.status);
        // Answering the pending prompt with "true" lets the app inject its script, which carries
        // the seal as a base64 JPEG data URL.
        page.answer("true");
        StandIns.settle(300);
        // (a browser drops the line breaks of a javascript: address)
        Matcher thumbnail = Pattern.compile("data:image/jpg;base64,([A-Za-z0-9+/=\n]+)").matcher(page.lastScript());
        assertTrue(page.lastScript(), thumbnail.find());
        String seal = thumbnail.group(1).replace("\n", "");

        // the page buys: the app asks it for its preview, then uploads the seal and the preview on the product
        assertTrue(page.open("meiyin://sealPreview"));
        assertEquals("window.previewJsToAppData()", page.pendingPrompt());
        page.answer(new JSONObject().put("prop", "[]").put("photo", "data:image/jpg;base64," + seal)
                .put("preview_img", "data:image/png;base64," + png(160, 160, 0x8E0000)).toString());
        // Polls for up to 60 s, because the confirmation screen starts only after the upload
        // finishes.
        Intent confirm = null;
        for (long end = System.currentTimeMillis() + 60000; confirm == null && System.currentTimeMillis() < end; ) {
            StandIns.settle(200);
            confirm = shadowOf(preview).getNextStartedActivity();
        }
        assertNotNull("order confirmation after the upload", confirm);
        assertEquals(MeiYinOrderConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        JSONObject order = new JSONObject(confirm.getStringExtra("EXTRA_DATA"));
        assertEquals("1004", order.getString("goods_id"));
        assertEquals("100401", order.getString("sku_id"));
        assertEquals("39.00", order.getString("price"));
        // photos is a pipe-separated list of three addresses, and the first one is the uploaded
        // original.
        String[] photo = order.getString("photos").split("\\|");
        assertEquals(3, photo.length);
        // the uploaded original is the seal; the preview shows the product
        BufferedImage made = ImageIO.read(new ByteArrayInputStream(Base64.decode(seal, Base64.DEFAULT)));
        BufferedImage original = image(photo[0]);
        assertEquals(made.getWidth(), original.getWidth());
        assertEquals(made.getHeight(), original.getHeight());
        assertTrue("the seal the design page made", difference(made, original) < 4);
        // The seal is compared with an all-white picture of its own size; a mean difference above
        // 0.2 shows that something was drawn on it.
        BufferedImage blank = new BufferedImage(made.getWidth(), made.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = blank.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, blank.getWidth(), blank.getHeight());
        assertTrue("the name on the seal", difference(made, blank) > 0.2);
        // The element data handed to the preview screen must reach the order unchanged.
        assertEquals(previewIntent.getStringExtra(MeiyinSealPreviewActivity.EXTRA_ONLINE_ELEMENT), order.getString("custom_element_data"));
        // Samples pic_url at 2% of its width and height; for a 500x500 picture that is pixel (10,
        // 10).
        assertEquals(0xE57373, colourAt(order.getString("pic_url"), 0.02, 0.02));
    }

    /**
     * Fills every pixel with rgb and encodes the picture as PNG, then as base64 with NO_WRAP, so
     * the JSON string holds no line breaks.
     */
    private static String png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads the whole response into memory first, then decodes it; ImageIO.read gives null if the
     * bytes are no picture it knows.
     */
    private static BufferedImage image(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
        }
    }

    private static int colourAt(String url, double fx, double fy) throws Exception {
        BufferedImage image = image(url);
        // The mask drops the alpha byte so the result can be compared with a 24-bit colour
        // constant.
        return image.getRGB((int) (image.getWidth() * fx), (int) (image.getHeight() * fy)) & 0xFFFFFF;
    }

    /** Mean difference of the colour channels of two pictures of one size. */
    private static double difference(BufferedImage a, BufferedImage b) {
        // Precondition: b is at least as large as a, because the loops run over a's size only.
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getRGB(x, y);
                int q = b.getRGB(x, y);
                // Shifts 0, 8 and 16 take blue, green and red; alpha is ignored.
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs(((p >> shift) & 0xFF) - ((q >> shift) & 0xFF));
                }
            }
        }
        // Divides by three channels per pixel. For example, in a 2x1 pair where one pixel matches
        // and the other differs by 30 in each channel, the sum is 90 and the result is 90 / 6 =
        // 15.
        return sum / (3.0 * a.getWidth() * a.getHeight());
    }

    private static JSONObject get(String url) throws Exception {
        // The \A delimiter makes the whole response one token; on an empty response, next() throws
        // NoSuchElementException.
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.next());
        }
    }
}
