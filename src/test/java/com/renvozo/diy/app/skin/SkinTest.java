/*
 * Waits for SkinPreferences to report the skin ready before building MainActivity on the home tab,
 * so the skin is there when the bottom menu is built. It then checks the home text's selected and
 * default colours, that the home icon is a state list 72 pixels wide, and that the tab bar
 * background is a 1080 by 150 bitmap.
 */
package com.renvozo.diy.app.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.R;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home skin the start asked for (home_icon config) is downloaded and dresses the bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class SkinTest {

    @Test
    public void bottomMenuWearsTheDownloadedSkin() throws Exception {
        // The wait's result is asserted, so a skin not ready within 20000 ms fails here rather
        // than in the colour checks.
        assertTrue(com.renvozo.testing.Screens.waitFor(() -> SkinPreferences.getInstance().isSkinReady(), 20000));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("tab_name", "home")).setup().get();
        StandIns.settle(1500);
        // the stand-in's home_icon skin: text colours #999999 / #FF5A5F, 72 px tab icons, a 1080 x 150 bar
        TextView homeText = main.findViewById(R.id.main_menu_home_text);
        // Asking for state_selected alone gives the selected colour, with 0 returned if no state
        // matches; getDefaultColor gives the plain one.
        assertEquals(Color.parseColor("#FF5A5F"), homeText.getTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0));
        assertEquals(Color.parseColor("#999999"), homeText.getTextColors().getDefaultColor());
        Drawable homeIcon = ((ImageView) main.findViewById(R.id.main_menu_home_image)).getDrawable();
        // A StateListDrawable reports the size of its current state's drawable, so 72 is the width
        // of the icon shown now.
        assertTrue(homeIcon instanceof StateListDrawable);
        assertEquals(72, homeIcon.getIntrinsicWidth());
        Drawable bar = ((ImageView) main.findViewById(R.id.main_tab_background)).getDrawable();
        assertTrue(bar instanceof BitmapDrawable);
        assertEquals(1080, bar.getIntrinsicWidth());
        assertEquals(150, bar.getIntrinsicHeight());
    }
}
