/*
 * Shows a DiscountInfo, passed as a serialized argument, in a dialog that cannot be cancelled and
 * whose only exit is the close image. The argument is read in onAttach and the views are built in
 * onCreateDialog. Closing first tells a parent SurveyResultFragment to move on, then dismisses the
 * dialog.
 */
package com.renvozo.diy.app.invest.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.diy.app.invest.model.DiscountInfo;
import com.renvozo.diy.app.invest.survey.SurveyResultFragment;
import com.renvozo.meiyin.R;

/**
 * 代金券dialog
 */

public class CouponDialogFragment extends DialogFragment implements View.OnClickListener {

    private LayoutInflater inflater;
    private DiscountInfo coupon;

    private TextView message;
    private TextView value;
    private TextView unit;
    private ImageView closeButton;

    /**
     * The argument key must match the one read back in onAttach.
     */
    public static CouponDialogFragment newInstance(DiscountInfo data) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("arg_coupon_data", data);

        CouponDialogFragment fragment = new CouponDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both fields are needed by onCreateDialog, which runs after attach. getArguments is only
        // non-null when the fragment was built through newInstance.
        inflater = LayoutInflater.from(context);
        coupon = (DiscountInfo) getArguments().getSerializable("arg_coupon_data");
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (v == closeButton) {
            // Closing only advances the flow when this dialog was shown from a
            // SurveyResultFragment's child fragment manager; otherwise it just dismisses.
            Fragment fragment = getParentFragment();
            if (fragment instanceof SurveyResultFragment) {
                ((SurveyResultFragment) fragment).proceedToNextIdea();
            }
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.MeiYin_Dialog);

        View view = inflater.inflate(R.layout.dialog_find_coupon, null);

        message = (TextView) view.findViewById(R.id.meiyin_coupon_message);
        value = (TextView) view.findViewById(R.id.meiyin_value);
        unit = (TextView) view.findViewById(R.id.meiyin_unit);
        closeButton = (ImageView) view.findViewById(R.id.meiyin_coupon_close);

        closeButton.setOnClickListener(this);
        // set data
        message.setText(coupon.discountMessage);
        // The last character becomes the unit, so "20%" shows value "20" and unit "%". A
        // one-character value leaves the value text empty. A null or empty value leaves both texts
        // as the layout set them.
        if (!TextUtils.isEmpty(coupon.discountValue)) {
            int length = coupon.discountValue.length();
            String valueStr = coupon.discountValue.substring(0, length - 1);
            String unitStr  = coupon.discountValue.substring(length - 1, length);

            value.setText(valueStr);
            unit.setText(unitStr);
        }

        dialog.setContentView(view);
        // Neither an outside touch nor back closes the dialog, so the close button is the only way
        // out.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return dialog;
    }
}
