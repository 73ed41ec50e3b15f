/*
 * Builds a fixed-size dialog in one of two states chosen at construction. The saving state cannot
 * be cancelled and shows an animated loading indicator with caller-supplied text. The success
 * state can be cancelled and shows an icon and a close button. All wiring happens in the
 * constructor, and nothing shown switches the state afterwards.
 */
package com.renvozo.meiyin.app.template.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.util.app.ResUtils;
import com.renvozo.library.util.locale.EventRecord;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.util.DimenUtil;

public class SaveDialog extends Dialog {
    /**
     * isSaving picks the state. savingTextRes is read only in the saving branch, so its value is
     * ignored when isSaving is false.
     */
    public SaveDialog(@NonNull Context context, boolean isSaving, @StringRes int savingTextRes) {
        super(context, R.style.MeiYin_Dialog);

        // While saving, both back-press and outside-touch cancellation are off, so the dialog
        // closes only when code dismisses it; in the success state both are on.
        setCancelable(!isSaving);
        setCanceledOnTouchOutside(!isSaving);

        View container = View.inflate(context, R.layout.meiyin_template_save_dialog, null);
        TextView title = container.findViewById(R.id.meiyin_template_dialog_text);
        // The title text is chosen by the same flag as the branch below, so the title always
        // matches the visible content.
        title.setText(ResUtils.getString(isSaving ? R.string.meiyin_design_save_dialog_title : R.string.meiyin_template_dialog_save_success));
        if (isSaving) {
            container.findViewById(R.id.meiyin_template_dialog_content_layout).setVisibility(View.VISIBLE);
            TextView savingText = container.findViewById(R.id.meiyin_loading_save_content_tv);
            savingText.setText(ResUtils.getString(savingTextRes));
            ImageView loadingIv = container.findViewById(R.id.meiyin_loading_dots_iv);
            // The cast assumes the layout gives this ImageView an AnimationDrawable; its frames
            // only play after start() is called.
            AnimationDrawable animationDrawable = ((AnimationDrawable) loadingIv.getDrawable());
            animationDrawable.start();
        } else {
            container.findViewById(R.id.meiyin_template_dialog_content_iv).setVisibility(View.VISIBLE);
            ImageView close = container.findViewById(R.id.meiyin_template_dialog_close);
            close.setVisibility(View.VISIBLE);
            // The close button dismisses the dialog, alongside back press and outside touch, which
            // are enabled in this state.
            close.setOnClickListener(v -> dismiss());
        }

        // Width is EventRecord.dip2px(295) and height is DimenUtil.SCREEN_HEIGHT, applied together
        // with the inflated layout.
        setContentView(container, new ViewGroup.LayoutParams(EventRecord.dip2px(295), DimenUtil.SCREEN_HEIGHT));
    }
}
