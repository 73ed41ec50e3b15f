package com.renvozo.diy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.diy.app.splash.SplashActivity;
import com.renvozo.meiyin.R;
import com.renvozo.testing.Screens;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts the program under Robolectric from its manifest, as a person
 * would on a first launch: the Application, the splash with its guide, "skip", the main screen, then
 * each of the four tabs; prints the screens it passed and the texts they show.
 * Run: mvn -B -ntp test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        say("Application: " + RuntimeEnvironment.getApplication().getClass().getSuperclass().getName());
        FragmentActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.settle(1000);
        show(splash);
        splash.findViewById(R.id.btn_splash_skip).performClick();
        StandIns.settle(500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        say("skip -> " + next.getComponent().getClassName());
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StandIns.settle(4000);
        show(main);
        int[] tabs = {R.id.main_bottom_menu_find, R.id.main_bottom_menu_material,
                R.id.main_bottom_menu_about_me, R.id.main_bottom_menu_home};
        for (int tab : tabs) {
            main.findViewById(tab).performClick();
            StandIns.settle(3000);
            show(main);
        }
    }

    static void show(FragmentActivity activity) {
        List<String> fragments = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                fragments.add(f.getClass().getSimpleName());
            }
        }
        say(activity.getClass().getSimpleName() + " " + fragments + " shows " + Screens.texts(activity.getWindow().getDecorView()));
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
