/*
 * Builds a two-button confirmation dialog entirely in code, with no layout resource. The Builder
 * collects text and listeners and then creates a new dialog and view tree on each build call.
 */
package com.renvozo.library.account.login.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 登录弹窗里的确认对话框：一段提示和左右两个按钮。
 */
public class LoginDialog extends Dialog {

    private LoginDialog(Context context) {
        super(context);
        // The title feature must be requested before any content view is set, and build sets the
        // content only after this constructor returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Fields left unset stay null: a null text shows as empty and a null listener does nothing on
     * click.
     */
    public static class Builder {
        private final Context context;
        private String content;
        private String leftText;
        private String rightText;
        private View.OnClickListener leftListener;
        private View.OnClickListener rightListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setLeftText(String leftText) {
            this.leftText = leftText;
            return this;
        }

        public Builder setRightText(String rightText) {
            this.rightText = rightText;
            return this;
        }

        public Builder setLeftListener(View.OnClickListener leftListener) {
            this.leftListener = leftListener;
            return this;
        }

        public Builder setRightListener(View.OnClickListener rightListener) {
            this.rightListener = rightListener;
            return this;
        }

        /**
         * A button click only runs its listener, and nothing here dismisses the dialog, so a
         * listener that should close it must call dismiss itself.
         */
        public LoginDialog build() {
            LoginDialog dialog = new LoginDialog(context);
            int padding = dp(20);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            // The bottom padding is 8dp instead of 20dp because each button already adds 10dp of
            // its own vertical padding.
            root.setPadding(padding, padding, padding, dp(8));

            TextView contentView = new TextView(context);
            contentView.setText(content);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            contentView.setTextColor(0xFF2C2E30);
            root.addView(contentView);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // Gravity END together with the MATCH_PARENT row below pushes both buttons to the
            // trailing edge. The grey left button sits before the accent right button.
            buttons.setGravity(Gravity.END);
            buttons.addView(button(leftText, leftListener, 0xFF999999));
            buttons.addView(button(rightText, rightListener, 0xFFFD4965));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(16);
            root.addView(buttons, params);

            dialog.setContentView(root);
            return dialog;
        }

        private TextView button(String text, View.OnClickListener listener, int color) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            view.setTextColor(color);
            view.setPadding(dp(12), dp(10), dp(12), dp(10));
            view.setOnClickListener(listener);
            return view;
        }

        /**
         * applyDimension multiplies by the display density and the cast truncates. For example,
         * 20dp at density 2.625 gives 52.5, which becomes 52px.
         */
        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
