/*
 * Builds skin actions for a bottom menu from a downloaded or locally stored skin rather than
 * bundled resources. These cover a background image, selected and unselected icons for four tabs,
 * and one state-aware text color shared by four labels. The constructor picks the local or remote
 * path from useLocal and fills the action list immediately; apply later runs the list in order.
 * Both paths stop early when the store says the skin is not ready, leaving apply with nothing to
 * do. The Builder collects the views and the flag and hands them to the constructor.
 */
package com.renvozo.diy.app.skin.delegate;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.diy.app.skin.SkinManager;
import com.renvozo.diy.app.skin.SkinPreferences;
import com.renvozo.diy.app.skin.SkinProperty;
import com.renvozo.diy.app.skin.action.ColorChangeAction;
import com.renvozo.diy.app.skin.action.SkinAction;
import com.renvozo.diy.app.skin.action.SkinChangeAction;
import com.renvozo.meiyin.util.Debug;
import com.renvozo.meiyin.util.TraceLog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class MainSkinDelegate {

    private static final boolean debug = Debug.DEG;

    /**
     * 底部主菜单背景
     */
    private ImageView background;
    /**
     * home按钮背景以及文字颜色
     */
    private ImageView home;
    private TextView homeText;
    /**
     * find按钮背景以及文字颜色
     */
    private ImageView find;
    private TextView findText;
    /**
     * effect按钮背景以及文字颜色
     */
    private ImageView effect;
    private TextView effectText;
    /**
     * mine按钮背景以及文字颜色
     */
    private ImageView mine;
    private TextView mineText;

    /**
     * Filled only during construction. It stays empty if the chosen skin is not ready, and holds
     * just the five image actions if the text colors fail to parse.
     */
    private List<SkinAction> actions = new ArrayList<SkinAction>();

    /**
     * @param background 底部菜单栏背景
     * @param home       底部菜单按钮home
     * @param homeText   底部菜单按钮homeText
     * @param find       底部菜单按钮find
     * @param findText   底部菜单按钮findText
     * @param effect     底部菜单按钮effect
     * @param effectText 底部菜单按钮effectText
     * @param mine       底部菜单按钮mine
     * @param mineText   底部菜单按钮mineText
     * @param useLocal   是否使用本地皮肤
     */
    public MainSkinDelegate(ImageView background, ImageView home,
                            TextView homeText, ImageView find, TextView findText, ImageView effect,
                            TextView effectText, ImageView mine, TextView mineText,
                            boolean useLocal) {
        // All fields are set before branching, since both apply methods read them when creating
        // actions. The actions only store references, so no view is dereferenced until apply runs.
        this.background = background;
        this.home = home;
        this.homeText = homeText;
        this.find = find;
        this.findText = findText;
        this.effect = effect;
        this.effectText = effectText;
        this.mine = mine;
        this.mineText = mineText;
        // The choice is made once; a delegate never switches stores, so a new one must be built to
        // apply the other source.
        if (useLocal) {
            applyLocalSkins();
        } else {
            applyRemoteSkins();
        }

    }

    /**
     * Checks readiness before anything else; when the local skin is not ready, no key is read and
     * the action list stays empty. Otherwise it queues actions in a fixed order: background, home,
     * find, effect, mine, then the four text colors.
     */
    @SuppressWarnings("deprecation")
    private void applyLocalSkins() {
        if (!SkinPreferences.getInstance().isLocalSkinReady()) {
            return;
        }
        // The two singletons are fetched once and reused for every key below.
        SkinPreferences skinPreferences = SkinPreferences.getInstance();
        SkinManager skinManager = SkinManager.getInstance();
        // 本地底部菜单背景
        String bg = skinPreferences
                .getLocalUrl("key_main_tab_background");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initWithLocalDrawables(): background = " + bg);
        // The stored value for the key is handed to getLocalBitmap and the result is wrapped in a
        // BitmapDrawable. The background action uses SOURCE, so it replaces the ImageView's image.
        BitmapDrawable basemap = new BitmapDrawable(skinManager.getLocalBitmap(bg));

        actions.add(new SkinChangeAction(background, SkinProperty.SOURCE, basemap));

        // 本地首页icon
        String homeSelected = skinPreferences
                .getLocalUrl("key_main_tab_home_selected");
        String homeUnselected = skinPreferences
                .getLocalUrl("key_main_tab_home_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initWithLocalDrawables(): homeSelected = " + homeSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate", "[MainSkinDelegate] initWithLocalDrawables(): homeUnselected = "
                    + homeUnselected);
        // Builds a two-state icon: the selected bitmap for views in the selected state, and the
        // unselected bitmap for any other state. StateListDrawable picks the first entry whose
        // states match, and the empty set matches everything. The selected entry must therefore be
        // added first, or it would never be shown.
        StateListDrawable homeStateListDrawable = new StateListDrawable();
        homeStateListDrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(
                skinManager.getLocalBitmap(homeSelected)));
        // The empty state array is the fallback for every state not matched above.
        homeStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getLocalBitmap(homeUnselected)));
        // Uses SOURCE on the ImageView, so the state list follows the tab view's selected flag
        // when it changes.
        actions.add(new SkinChangeAction(home, SkinProperty.SOURCE, homeStateListDrawable));

        // 本地发现页icon
        String findSelected = skinPreferences
                .getLocalUrl("key_main_tab_find_selected");
        String findUnselected = skinPreferences
                .getLocalUrl("key_main_tab_find_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initWithLocalDrawables(): findSelected = " + findSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate", "[MainSkinDelegate] initWithLocalDrawables(): findUnselected = "
                    + findUnselected);
        // Same two-state pattern as home, using the find keys.
        StateListDrawable findStateListDrawable = new StateListDrawable();
        findStateListDrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(
                skinManager.getLocalBitmap(findSelected)));
        findStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getLocalBitmap(findUnselected)));
        actions.add(new SkinChangeAction(find, SkinProperty.SOURCE, findStateListDrawable));

        // 本地美化页icon
        String effectSelected = skinPreferences
                .getLocalUrl("key_main_tab_effect_selected");
        String effectUnselected = skinPreferences
                .getLocalUrl("key_main_tab_effect_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initWithLocalDrawables(): effectSelected = " + effectSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate", "[MainSkinDelegate] initWithLocalDrawables(): effectUnselected = "
                    + effectUnselected);
        // The effect icon follows the same selected-first order, and the effect ImageView gets the
        // state list through SOURCE.
        StateListDrawable effectStateListDrawable = new StateListDrawable();
        effectStateListDrawable.addState(new int[]{android.R.attr.state_selected},
                new BitmapDrawable(skinManager.getLocalBitmap(effectSelected)));
        effectStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getLocalBitmap(effectUnselected)));
        actions.add(new SkinChangeAction(effect, SkinProperty.SOURCE, effectStateListDrawable));

        // 本地我页icon
        String mineSelected = skinPreferences
                .getLocalUrl("key_main_tab_mine_selected");
        String mineUnselected = skinPreferences
                .getLocalUrl("key_main_tab_mine_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initWithLocalDrawables(): mineSelected = " + mineSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate", "[MainSkinDelegate] initWithLocalDrawables(): mineUnselected = "
                    + mineUnselected);
        // The mine icon is built the same way. It is the last image action, so it stays queued
        // even if the color parsing below fails.
        StateListDrawable mineStateListDrawable = new StateListDrawable();
        mineStateListDrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(
                skinManager.getLocalBitmap(mineSelected)));
        mineStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getLocalBitmap(mineUnselected)));
        actions.add(new SkinChangeAction(mine, SkinProperty.SOURCE, mineStateListDrawable));

        // 底部Tab文字颜色新设置
        String textSelectColor = skinPreferences
                .getLocalUrl("key_main_tab_text_color");
        // textSelectColor is read from key_main_tab_text_color and selectColor from
        // key_main_tab_selected_text_color. The colors array below pairs selectColor with the
        // selected state and textSelectColor with the default.
        String selectColor = skinPreferences
                .getLocalUrl("key_main_tab_selected_text_color");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initWithLocalDrawables(): textColor = " + textSelectColor);
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initWithLocalDrawables(): selectColor = " + selectColor);
        // Parsing happens before any text action is added. If either value fails to parse, no
        // label changes color, while the five image actions already queued stay in place; the
        // exception is printed and the method returns.
        try {
            // Index i of colors pairs with row i of stats. Example: a selected home label takes
            // colors[0], the parsed selectColor; an unselected one falls through to row 1, the
            // empty state, and takes textSelectColor.
            int colors[] = new int[]{Color.parseColor(selectColor),
                    Color.parseColor(textSelectColor)};
            // Both rows are replaced on the next two lines, so only the outer length of 2 matters
            // here.
            int[][] stats = new int[2][1];
            stats[0] = new int[]{android.R.attr.state_selected};
            // The empty row must stay last: ColorStateList uses the first matching row, and an
            // empty row matches any state.
            stats[1] = new int[]{};
            // One list is shared by all four labels, so they switch colors identically.
            ColorStateList colorStateList = new ColorStateList(stats, colors);
            actions.add(new ColorChangeAction(homeText, SkinProperty.TEXT_COLOR, colorStateList));
            actions.add(new ColorChangeAction(findText, SkinProperty.TEXT_COLOR, colorStateList));
            actions.add(new ColorChangeAction(effectText, SkinProperty.TEXT_COLOR, colorStateList));
            // Queued after the icons; together with the earlier actions this gives nine actions
            // when the skin is ready and both colors parse.
            actions.add(new ColorChangeAction(mineText, SkinProperty.TEXT_COLOR, colorStateList));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Same readiness rule as the local path: if the remote skin is not ready, nothing is queued
     * and apply does nothing.
     */
    @SuppressWarnings("deprecation")
    private void applyRemoteSkins() {
        // Mirrors applyLocalSkins with the same keys, but values come from getPreferenceValue and
        // bitmaps from getCacheBitmap.
        if (!SkinPreferences.getInstance().isSkinReady()) {
            return;
        }
        SkinPreferences skinPreferences = SkinPreferences.getInstance();
        SkinManager skinManager = SkinManager.getInstance();

        // 底部菜单背景
        String bg = skinPreferences
                .getPreferenceValue("key_main_tab_background");
        if (debug)
            TraceLog.d("MainSkinDelegate", "[MainSkinDelegate] initDrawables(): background = " + bg);
        // The stored value is passed to getCacheBitmap, and the result is wrapped directly in a
        // BitmapDrawable, as in the local path.
        BitmapDrawable basemap = new BitmapDrawable(skinManager.getCacheBitmap(bg));
        actions.add(new SkinChangeAction(background, SkinProperty.SOURCE, basemap));

        // 首页icon
        String homeSelected = skinPreferences
                .getPreferenceValue("key_main_tab_home_selected");
        String homeUnselected = skinPreferences
                .getPreferenceValue("key_main_tab_home_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): homeSelected = " + homeSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): homeUnselected = " + homeUnselected);
        // Selected entry first and empty state last, for the same first-match reason as in
        // applyLocalSkins.
        StateListDrawable homeStateListDrawable = new StateListDrawable();
        homeStateListDrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(
                skinManager.getCacheBitmap(homeSelected)));
        homeStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getCacheBitmap(homeUnselected)));

        // Queued right after the background, matching the local path's order.
        actions.add(new SkinChangeAction(home, SkinProperty.SOURCE, homeStateListDrawable));

        // 发现页icon
        String findSelected = skinPreferences
                .getPreferenceValue("key_main_tab_find_selected");
        String findUnselected = skinPreferences
                .getPreferenceValue("key_main_tab_find_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): findSelected = " + findSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): findUnselected = " + findUnselected);
        StateListDrawable findStateListDrawable = new StateListDrawable();
        findStateListDrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(
                skinManager.getCacheBitmap(findSelected)));
        findStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getCacheBitmap(findUnselected)));
        actions.add(new SkinChangeAction(find, SkinProperty.SOURCE, findStateListDrawable));

        // 美化页icon
        String effectSelected = skinPreferences
                .getPreferenceValue("key_main_tab_effect_selected");
        String effectUnselected = skinPreferences
                .getPreferenceValue("key_main_tab_effect_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): effectSelected = " + effectSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): effectUnselected = " + effectUnselected);
        StateListDrawable effectStateListDrawable = new StateListDrawable();
        effectStateListDrawable.addState(new int[]{android.R.attr.state_selected},
                new BitmapDrawable(skinManager.getCacheBitmap(effectSelected)));
        effectStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getCacheBitmap(effectUnselected)));
        actions.add(new SkinChangeAction(effect, SkinProperty.SOURCE, effectStateListDrawable));

        // 我页icon
        String mineSelected = skinPreferences
                .getPreferenceValue("key_main_tab_mine_selected");
        String mineUnselected = skinPreferences
                .getPreferenceValue("key_main_tab_mine_unselected");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): mineSelected = " + mineSelected);
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): mineUnselected = " + mineUnselected);
        StateListDrawable mineStateListDrawable = new StateListDrawable();
        mineStateListDrawable.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(
                skinManager.getCacheBitmap(mineSelected)));
        mineStateListDrawable.addState(new int[]{}, new BitmapDrawable(
                skinManager.getCacheBitmap(mineUnselected)));
        // The last image action. As in the local path, it is queued before the colors are parsed,
        // so it survives a parse failure.
        actions.add(new SkinChangeAction(mine, SkinProperty.SOURCE, mineStateListDrawable));

        // 底部Tab文字颜色新设置
        String textSelectColor = skinPreferences
                .getPreferenceValue("key_main_tab_text_color");
        String selectColor = skinPreferences
                .getPreferenceValue("key_main_tab_selected_text_color");
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): textColor = " + textSelectColor);
        if (debug)
            TraceLog.d("MainSkinDelegate",
                    "[MainSkinDelegate] initDrawables(): selectColor = " + selectColor);
        // Same all-or-nothing text color step: a parse failure leaves the image actions in place
        // and adds no label color actions.
        try {
            int colors[] = new int[]{Color.parseColor(selectColor),
                    Color.parseColor(textSelectColor)};
            int[][] stats = new int[2][1];
            stats[0] = new int[]{android.R.attr.state_selected};
            stats[1] = new int[]{};
            // Selected row first and empty row last; the selected color wins only while the label
            // is selected.
            ColorStateList colorStateList = new ColorStateList(stats, colors);
            actions.add(new ColorChangeAction(homeText, SkinProperty.TEXT_COLOR, colorStateList));
            actions.add(new ColorChangeAction(findText, SkinProperty.TEXT_COLOR, colorStateList));
            actions.add(new ColorChangeAction(effectText, SkinProperty.TEXT_COLOR, colorStateList));
            // On success this makes nine actions in total, five on a color parse failure, and zero
            // when the skin is not ready.
            actions.add(new ColorChangeAction(mineText, SkinProperty.TEXT_COLOR, colorStateList));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    /**
     * Runs the actions in insertion order: background first, then icons, then labels. Each
     * SkinChangeAction also makes its view visible, so every image view must be non-null by now.
     * Repeated calls reapply the same drawable instances.
     */
    public void apply() {
        for (SkinAction action : actions) {
            action.execute();
        }
    }

    /**
     * Collects the nine views and the store flag. Unset views stay null and useLocal defaults to
     * false, so the remote store is used unless setUseLocal(true) is called.
     */
    public static class Builder {

        ImageView background;

        ImageView home;
        TextView homeText;

        ImageView find;
        TextView findText;

        ImageView effect;
        TextView effectText;

        ImageView mine;
        TextView mineText;

        boolean useLocal;

        /**
         * Each setter stores its argument and returns this for chaining; a later call overwrites
         * an earlier one.
         */
        public Builder setBackground(ImageView background) {
            this.background = background;
            return this;
        }

        public Builder setHomeText(TextView homeText) {
            this.homeText = homeText;
            return this;
        }

        /**
         * Only decides which store the constructor reads; it has no effect on a delegate already
         * built.
         */
        public Builder setUseLocal(boolean useLocal) {
            this.useLocal = useLocal;
            return this;
        }

        /**
         * Each call makes a new delegate, which reads the chosen store and builds its actions
         * immediately. A delegate built before the skin is ready therefore stays empty.
         */
        public MainSkinDelegate build() {
            return new MainSkinDelegate(background, home, homeText, find, findText, effect,
                    effectText, mine, mineText, useLocal);
        }

        public Builder setHome(ImageView home) {
            this.home = home;
            return this;
        }

        public Builder setEffectText(TextView effectText) {
            this.effectText = effectText;
            return this;
        }

        public Builder setEffect(ImageView effect) {
            this.effect = effect;
            return this;
        }

        public Builder setMineText(TextView mineText) {
            this.mineText = mineText;
            return this;
        }

        public Builder setMine(ImageView mine) {
            this.mine = mine;
            return this;
        }

        public Builder setFindText(TextView findText) {
            this.findText = findText;
            return this;
        }

        public Builder setFind(ImageView find) {
            this.find = find;
            return this;
        }
    }

}
