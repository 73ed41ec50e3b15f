/*
 * Builds a fixed set of skin actions for a bottom menu from drawables and a color list bundled in
 * the app's resources, then applies them on request. The constructor stores the nine views and
 * fills the action list at once. Resources are therefore read at construction, and executeActions
 * only replays the prepared actions in list order. The nested Builder gathers the same views
 * through chained setters and passes them to the constructor.
 */
package com.renvozo.diy.app.skin.delegate;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.diy.app.skin.SkinProperty;
import com.renvozo.diy.app.skin.action.ColorChangeAction;
import com.renvozo.diy.app.skin.action.SkinAction;
import com.renvozo.diy.app.skin.action.SkinChangeAction;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部主菜单皮肤代理
 * <p/>
 * <b>具体使用步骤如下：</b>
 * <ol>
 * <li>创建{@link BottomMenuSkinDelegate}对象；</li>
 * <li>{@link BottomMenuSkinDelegate#executeActions()} 开始改变皮肤；</li>
 * </ol>
 * </p>
 * 换肤所要改变的内容有：<br/>
 * <ul>
 * <li>底部主菜单背景；</li>
 * <li>"首页"的icon和字体颜色；</li>
 * <li>"发现"的icon和字体颜色；</li>
 * <li>"美化"的icon和字体颜色；</li>
 * <li>"关于我"的icon和字体颜色；</li>
 * </ul>
 */
@SuppressWarnings("all")
public class BottomMenuSkinDelegate {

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
     * Filled once by initActions in the constructor and never cleared. Its order (background, four
     * icons, four text colors) is the order in which executeActions applies them.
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
     */
    public BottomMenuSkinDelegate(ImageView background, ImageView home,
                                  TextView homeText, ImageView find, TextView findText,
                                  ImageView effect, TextView effectText, ImageView mine,
                                  TextView mineText) {

        this.background = background;
        this.home = home;
        this.homeText = homeText;
        this.find = find;
        this.findText = findText;
        this.effect = effect;
        this.effectText = effectText;
        this.mine = mine;
        this.mineText = mineText;
        // Must come after the fields are set, because initActions reads the image views to reach
        // their Resources.
        initActions();

    }

    /**
     * Loads each drawable through the view it belongs to, so background, home, find, effect and
     * mine must all be non-null here or construction fails. The text views are not dereferenced; a
     * null one only makes its color action do nothing.
     */
    @SuppressWarnings("deprecation")
    private void initActions() {
        // 底部菜单栏背景设置
        Drawable basemap = background.getResources().getDrawable(R.drawable.main_bottom_menu_bg);
        // The background is an ImageView, so SOURCE replaces its image rather than its view
        // background.
        actions.add(new SkinChangeAction(background, SkinProperty.SOURCE, basemap));

        // 首页icon设置
        Drawable homeIcon = home.getResources().getDrawable(
                R.drawable.main_bottom_menu_home_sel);
        actions.add(new SkinChangeAction(home, SkinProperty.SOURCE, homeIcon));
        // 发现页icon设置
        Drawable findIcon = find.getResources().getDrawable(
                R.drawable.main_bottom_menu_find_sel);
        actions.add(new SkinChangeAction(find, SkinProperty.SOURCE, findIcon));
        // 美化页icon设置
        Drawable effectIcon = effect.getResources().getDrawable(
                R.drawable.main_bottom_menu_material_sel);
        actions.add(new SkinChangeAction(effect, SkinProperty.SOURCE, effectIcon));
        // 我页icon设置
        Drawable mineIcon = mine.getResources().getDrawable(
                R.drawable.main_bottom_menu_about_me_sel);
        actions.add(new SkinChangeAction(mine, SkinProperty.SOURCE, mineIcon));

        // 底部Tab文字颜色设置
        ColorStateList colorStateList = home.getResources().getColorStateList(
                R.color.main_bottom_menu_text_color);
        // One ColorStateList, loaded through home's Resources, is shared by all four labels, so
        // they follow the same state colors.
        actions.add(new ColorChangeAction(homeText, SkinProperty.TEXT_COLOR, colorStateList));
        actions.add(new ColorChangeAction(findText, SkinProperty.TEXT_COLOR, colorStateList));
        actions.add(new ColorChangeAction(effectText, SkinProperty.TEXT_COLOR, colorStateList));
        actions.add(new ColorChangeAction(mineText, SkinProperty.TEXT_COLOR, colorStateList));
    }

    /**
     * Each call re-runs every action against the same drawable and color instances. Nothing is
     * added after construction, so repeated calls reapply the same skin.
     */
    public void executeActions() {
        for (SkinAction action : actions) {
            action.execute();
        }
    }

    /**
     * 底部主菜单换肤代理类的建造者，可通过
     * {@link Builder#build()}来建造主菜单换肤代理类{@link BottomMenuSkinDelegate}
     * <p>
     * <b>具体使用步骤如下：</b>
     * <ol>
     * <li>创建{@link BottomMenuSkinDelegate.Builder}对象，设置代理类主要内容，
     * 并创建一个{@link BottomMenuSkinDelegate}</li>
     * <li>{@link BottomMenuSkinDelegate#executeActions()} 开始改变皮肤；</li>
     * </ol>
     * </p>
     */
    public static class Builder {

        /**
         * All fields start null until their setter runs, and build passes whatever is set. The
         * five image views therefore need their setters called, or build fails inside initActions.
         */
        ImageView background;

        ImageView home;
        TextView homeText;

        ImageView find;
        TextView findText;

        ImageView effect;
        TextView effectText;

        ImageView mine;
        TextView mineText;

        /**
         * Each setter stores the view and returns this so calls can be chained; calling one twice
         * keeps the last value.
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
         * Creates a new delegate on each call, and that constructor immediately reads resources
         * and builds the action list.
         */
        public BottomMenuSkinDelegate build() {
            return new BottomMenuSkinDelegate(background, home, homeText, find, findText, effect,
                    effectText, mine, mineText);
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
