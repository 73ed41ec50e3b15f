/*
 * Callback for a ShareEntity result tied to a TemplateFragment. Both handlers return at once when
 * isValid() reports false. onSuccess otherwise only screens out a null result or a null share info
 * and takes no further action.
 */
package com.renvozo.meiyin.app.template.model;

import com.renvozo.meiyin.app.template.fragment.TemplateFragment;
import com.renvozo.meiyin.network.api.SimpleFragmentChangeListener;

public class ShareDataListener extends SimpleFragmentChangeListener<ShareEntity, TemplateFragment> {

    public ShareDataListener(TemplateFragment conner) {
        super(conner);
    }

    @Override
    public void onSuccess(ShareEntity result) {
        if (!isValid()) {
            return;
        }

        if (result == null) {
            return;
        }

        if (result.shareInfoBean == null) {
            return;
        }
    }

    @Override
    public void onFailure(int statusCode, String errorMessage) {
        if (!isValid()) {
            return;
        }
    }
}
