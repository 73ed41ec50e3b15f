/*
 * Base dialog that fixes content width to a share of the screen and can force the framework's
 * internal showing flag by reflection. A suppression flag set through setShowingState is checked
 * again after each dismiss.
 */
package com.renvozo.library.account.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.library.util.display.ScreenUtils;

import java.lang.reflect.Field;

public class AccountSdkBaseDialog extends Dialog {

	private boolean suppressShowing;

	public AccountSdkBaseDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public void setShowingState(boolean suppressShowing) {
		this.suppressShowing = suppressShowing;
		try {
			// Looks up the field on Dialog itself, where it is declared; passing true stores false
			// in it, so isShowing reports false while the window may still be up. Any reflection
			// failure is only printed.
			Class<?> cls = getClass().getClassLoader().loadClass(Dialog.class.getName());
			Field field = cls.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(this, !suppressShowing);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (suppressShowing) {
			// Clears the suppression flag once the real dismiss has run.
			setShowingState(false);
		}
	}

	@Override
	public void setContentView(View view) {
		// Width is 0.875 of the screen width and height wraps the content; for example a 1080 px
		// screen gives 945 px.
		super.setContentView(view, new ViewGroup.LayoutParams((int) (ScreenUtils.getScreenWidth(getContext()) * 0.875f), ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
