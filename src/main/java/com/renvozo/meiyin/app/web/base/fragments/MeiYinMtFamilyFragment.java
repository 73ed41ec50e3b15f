/*
 * A web view fragment variant that sets the inherited mMtFamilyLoading flag when constructed, and
 * offers a factory that packs the page URL, extra data, trade id and display flags into an
 * arguments Bundle under fixed string keys.
 */
package com.renvozo.meiyin.app.web.base.fragments;

import android.os.Bundle;

/**
 * <p>
 * MtFamily 页面，创建时即标记为 MtFamily 加载
 * </p>
 *
 */
public class MeiYinMtFamilyFragment extends MeiYinWebViewFragment {

    public MeiYinMtFamilyFragment() {
        // The flag is set in the constructor rather than in newInstance, so it also holds when
        // Android recreates the fragment through its no-argument constructor.
        mMtFamilyLoading = true;
    }

    public static MeiYinMtFamilyFragment newInstance(String defaultLinkUrl, final String data,
                                                 boolean needShareIcon, boolean hideToolbar,
                                                 boolean vacateStatusBar,
                                                 boolean pressBackToOrderList,
                                                 boolean skuFromNative,
                                                 boolean isSkuFloat,
                                                 String tradeId,
                                                 boolean isFullScreen) {
        MeiYinMtFamilyFragment f = new MeiYinMtFamilyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("arg_default_link_url", defaultLinkUrl);
        bundle.putString("arg_extra_data", data);
        bundle.putString("arg_url_param_trade_id", tradeId);
        bundle.putBoolean("arg_extra_need_share_icon", needShareIcon);
        bundle.putBoolean("arg_extra_hide_toolbar", hideToolbar);
        bundle.putBoolean("arg_extra_vacate_status_bar", vacateStatusBar);
        bundle.putBoolean("arg_extra_sku_from_native", skuFromNative);
        bundle.putBoolean("arg_extra_is_sku", isSkuFloat);
        bundle.putBoolean("arg_extra_press_back_to_order_list", pressBackToOrderList);
        bundle.putBoolean("arg_extra_is_full_screen", isFullScreen);
        // Arguments must be set before the fragment is attached; the framework keeps this Bundle
        // across recreation, while plain fields set here would be lost. Null strings such as a
        // missing tradeId are stored as null.
        f.setArguments(bundle);
        return f;
    }
}
