package com.renvozo.meiyin.app.album.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.SchemeUtil;
import com.renvozo.meiyin.widget.zoomable.PhotoView;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Preview: a web page's "photoList" link opens MeiYinImageSetActivity on the pictures it names
 * (from the file host); a double tap zooms the shown one, a swipe goes to the next with its text.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSetTest {

    @Test
    public void photoListFromPage() throws Exception {
        // The second entry's info, Nice prints, is the text that the detail view must show after
        // the swipe.
        String data = "{\"index\":0,\"bgColor\":\"222222\",\"data\":["
                + "{\"url\":\"http://images.example/img/review_a_400x300_4FC3F7.png\",\"info\":\"\"},"
                + "{\"url\":\"http://images.example/img/review_b_300x400_E57373.png\",\"info\":\"Nice prints\"}]}";
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The JSON is encoded with Uri.encode so its quotes, braces and slashes stay inside the
        // single data query parameter.
        SchemeUtil.handleUri(page, Uri.parse("meiyin://direct?page=photoList&data=" + Uri.encode(data)));
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(MeiYinImageSetActivity.class.getName(), intent.getComponent().getClassName());
        Activity set = Robolectric.buildActivity(MeiYinImageSetActivity.class, intent).setup().get();
        StandIns.settle(2000);
        ViewPager pager = set.findViewById(R.id.meiyin_content_vp);
        assertEquals(2, pager.getAdapter().getCount());
        PhotoView first = photo(pager, 0);
        assertNotNull("picture loaded", first.getDrawable());

        // double tap zooms in
        float before = first.getScale();
        // Both taps land at the view's centre; each is a DOWN, then an UP 30 ms later, and the
        // second starts 100 ms after the first, well inside Android's default double-tap timeout.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            first.dispatchTouchEvent(MotionEvent.obtain(t + tap * 100, t + tap * 100, MotionEvent.ACTION_DOWN, x, y, 0));
            first.dispatchTouchEvent(MotionEvent.obtain(t + tap * 100, t + tap * 100 + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
        StandIns.settle(800);
        assertTrue(first.getScale() + " after double tap, was " + before, first.getScale() > before);

        // swipe to the second picture: its text shows
        TextView detail = set.findViewById(R.id.meiyin_image_detail_tv);
        // The scale is reset to 1 with no animation, so the swipe starts from an unzoomed picture
        // and the drag goes to the pager.
        first.setScale(1f, x, y, false);
        // The drag runs from 90% to 10% of the pager width, for example 900 to 100 px on a 1000 px
        // pager, in eight equal MOVE steps 10 ms apart, with UP at 90 ms.
        float from = pager.getWidth() * 0.9f, to = pager.getWidth() * 0.1f;
        long s = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(s, s, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int k = 1; k <= 8; k++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(s, s + k * 10, MotionEvent.ACTION_MOVE, from + (to - from) * k / 8, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(s, s + 90, MotionEvent.ACTION_UP, to, y, 0));
        StandIns.settle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Nice prints", detail.getText().toString());
        assertNotNull(photo(pager, 1).getDrawable());
    }

    /**
     * Finds a page by layout, not by child index: ViewPager places page n at left n times its
     * width, so page 1 on a 1080 px pager sits at 1080. Only children whose first child is a
     * PhotoView are checked. Each child must be a ViewGroup, or the cast fails.
     */
    private static PhotoView photo(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((ViewGroup) page).getChildAt(0) instanceof PhotoView
                    && page.getLeft() == position * pager.getWidth()) {
                return (PhotoView) ((ViewGroup) page).getChildAt(0);
            }
        }
        // No child sits at that offset, for example when the page has not been laid out.
        throw new AssertionError("no page " + position);
    }
}
