package com.renvozo.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test support: what a screen shows (its first list, its visible texts). */
public final class Screens {
    private Screens() {
    }

    /** The first RecyclerView under the view, depth first; null when there is none. */
    public static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The non-empty texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper until the condition holds (network answers under a loaded machine), at most the given time. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            StandIns.settle(200);
        }
        return condition.getAsBoolean();
    }

    /** The list's row at the position, scrolled to and drawn until it shows the colour (its picture loaded); null if it never does. */
    public static Bitmap drawnRow(RecyclerView list, int position, int rgb) throws InterruptedException {
        list.scrollToPosition(position);
        StandIns.settle(1500);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        Bitmap shot = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        return waitFor(() -> {
            row.draw(new Canvas(shot));
            return shows(shot, rgb);
        }, 30000) ? shot : null;
    }

    /** Whether the picture shows the colour somewhere (within a small tolerance). */
    public static boolean shows(Bitmap bitmap, int rgb) {
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(rgb)) < 12 && Math.abs(Color.green(p) - Color.green(rgb)) < 12
                        && Math.abs(Color.blue(p) - Color.blue(rgb)) < 12) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The view that shows the text, in the view's tree; null if none does. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
