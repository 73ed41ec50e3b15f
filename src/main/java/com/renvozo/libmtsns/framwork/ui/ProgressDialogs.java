package com.renvozo.libmtsns.framwork.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.renvozo.libmtsns.SnsResources;

/**
 * 提供给SNS平台共性的进度条
 *
 */
public class ProgressDialogs {
	
	/**
	 * Builds an unshown dialog with the library's progress style and layout. A null message hides
	 * the text view entirely instead of showing it empty. Touching outside never dismisses it, and
	 * cancelable controls only the back key.
	 */
	public static Dialog create(Context context, String message, boolean cancelable) {
		Dialog progress = new Dialog(context, SnsResources.Style.sns_progressdialog);
		progress.setCancelable(cancelable);
		progress.setContentView(SnsResources.Layout.lib_sns_progress_dialog);
		TextView txt = (TextView) progress.findViewById(SnsResources.Ids.txt_progress);
		if(message != null) {
			txt.setText(message);
			txt.setVisibility(View.VISIBLE);
		} else {
			txt.setVisibility(View.GONE);
		}
		progress.setCanceledOnTouchOutside(false);
		return progress;
	}
}
