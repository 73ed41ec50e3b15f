/*
 * A web view fragment that sets an inherited loading flag when it is constructed. It is created
 * through a static factory that packs every launch option into the arguments bundle.
 */
package com.renvozo.meiyin.app.web;

import android.os.Bundle;

import com.renvozo.meiyin.app.web.base.fragments.MeiYinWebViewFragment;

/**
 * 美图家族webview界面
 */

public class MeiYinMtFamilyFragment extends MeiYinWebViewFragment {
    /**
     * The flag is set in the no-argument constructor, so it is set again when the system recreates
     * the fragment through this constructor.
     */
    public MeiYinMtFamilyFragment(){
        mMtFamilyLoading=true;
    }

    /**
     * @param defaultLinkUrl               默认加载的链接
     * @param extraData                    外部带进来的参数
     * @param needShareIcon                是否需要右上角的分享按钮
     * @param hideToolbar                  是否隐藏toolbar
     * @param pressBackToOrderList         当从订单列表进入，点击back，是否需要直接回到订单列表，false：回到webview的上一步
     */
    public static MeiYinMtFamilyFragment newInstance(String defaultLinkUrl,
                                                     String extraData,
                                                     boolean needShareIcon,
                                                     boolean hideToolbar,
                                                     boolean vacateStatusBar,
                                                     boolean pressBackToOrderList,
                                                     boolean skuFromNative,
                                                     boolean isSku,
                                                     String tradeId){
        // The options are handed over as arguments rather than fields, so they survive fragment
        // recreation.
        MeiYinMtFamilyFragment fragment = new MeiYinMtFamilyFragment();
        Bundle bundle = new Bundle();
        // The keys are plain string literals, so reading an option back requires exactly the same
        // string.
        bundle.putString("arg_default_link_url",defaultLinkUrl);
        bundle.putString("arg_extra_data",extraData);
        // A null trade id or link is stored as null in the Bundle and read back as null.
        bundle.putString("arg_url_param_trade_id",tradeId);
        bundle.putBoolean("arg_extra_need_share_icon",needShareIcon);
        bundle.putBoolean("arg_extra_hide_toolbar",hideToolbar);
        bundle.putBoolean("arg_extra_vacate_status_bar",vacateStatusBar);
        bundle.putBoolean("arg_extra_sku_from_native",skuFromNative);
        bundle.putBoolean("arg_extra_is_sku",isSku);
        bundle.putBoolean("arg_extra_press_back_to_order_list",pressBackToOrderList);
        // setArguments must run before the fragment is attached, so it is done here, before the
        // instance is returned.
        fragment.setArguments(bundle);
        return  fragment;
    }


}
