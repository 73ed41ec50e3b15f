/*
 * Loading indicator dialog with a small, centered, fixed-size window. show and dismiss check
 * isShowing first, so repeated calls do nothing, and anything thrown by the window is printed
 * rather than passed on. The builder collects cancel flags; create applies them, sets the loading
 * layout, then edits the window attributes.
 */
package com.renvozo.library.account.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.renvozo.library.account.R;
import com.renvozo.library.util.display.ScreenUtils;

/**
 * 加载进度条Dialog
 */
public class AccountSdkLoadingDialog extends Dialog {
	public AccountSdkLoadingDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	public void dismiss() {
		try {
			// Skipping when not showing avoids dismissing twice; Throwable is caught so even
			// errors from a detached window do not escape.
			if (isShowing()) {
				super.dismiss();
			}
		} catch (Throwable e) {
			//不处理异常
			e.printStackTrace();
		}
	}

	@Override
	public void show() {
		try {
			if (!isShowing()) {
				super.show();
			}
		} catch (Throwable e) {
			//不处理异常
			e.printStackTrace();
		}
	}

	public static class Builder {

		private Context context;
		private boolean cancelable = true;
		/**
		 * Defaults to false, unlike cancelable, so a touch outside leaves the loader up unless the
		 * caller enables it.
		 */
		private boolean canceledOnTouchOutside;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * 设置是否可以通过点击背景区域将对话框关闭。
		 */
		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		public AccountSdkLoadingDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final AccountSdkLoadingDialog dialog = new AccountSdkLoadingDialog(context, R.style.accountsdk_dialog);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			dialog.setCancelable(cancelable);
			View layout = inflater.inflate(R.layout.accountsdk_loading_layout, null);
			dialog.setContentView(layout);

			// Window attributes are changed after setContentView so the fixed size set here is
			// what the window ends up with.
			WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
			// Dimming is zero while FLAG_DIM_BEHIND is still added below, so nothing behind the
			// loader is visibly darkened.
			p.dimAmount = 0.0f;
			// 153 by 101 dp are converted to pixels through ScreenUtils before being written to
			// the window.
			p.width = ScreenUtils.dip2px(153);
			p.height = ScreenUtils.dip2px(101);
			dialog.getWindow().setAttributes(p);
			dialog.getWindow().setGravity(Gravity.CENTER);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			return dialog;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
	}
}
