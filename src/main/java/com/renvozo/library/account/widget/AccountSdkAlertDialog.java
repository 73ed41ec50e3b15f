/*
 * Builds a simple alert dialog whose confirm button only dismisses it. The builder inflates the
 * common dialog layout, wires the button, applies the two cancel flags and hands the view to the
 * base class, which sizes it to 87.5% of the screen width.
 */
package com.renvozo.library.account.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.renvozo.library.account.R;

public class AccountSdkAlertDialog extends AccountSdkBaseDialog {
	public AccountSdkAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public static class Builder {
		private Context context;
		private boolean cancelable = true;
		private boolean canceledOnTouchOutside = true;

		public Builder(Context context) {
			this.context = context;
		}

		public AccountSdkAlertDialog create() {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final AccountSdkAlertDialog dialog = new AccountSdkAlertDialog(context,
				R.style.AccountMDDialog_Compat_Alert);
			// Inflated with no parent, so the root's own layout params are dropped; the base
			// setContentView supplies the width and height instead.
			View layout = inflater.inflate(R.layout.accountsdk_dialog_common_layout, null);
			layout.findViewById(R.id.account_dialog_confirm_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// No setters are shown on this builder, so both flags keep their default of true here.
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
