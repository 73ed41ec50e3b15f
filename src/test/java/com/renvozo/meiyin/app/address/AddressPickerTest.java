package com.renvozo.meiyin.app.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.web.MeiYinMyAddressActivity;
import com.renvozo.meiyin.app.web.base.utils.WebLaunchUtils;
import com.renvozo.meiyin.constant.ConstantWeb;
import com.renvozo.testing.StandIns;
import com.renvozo.webview.WebPage;
import com.renvozo.webview.core.CommonWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The address picker as the address page uses it: the page sends meiyin://callAddressPicker,
 * the native picker lists the provinces, cities and districts of assets/address/Location_CN.json,
 * and the choice goes back to the page as _addressOnDone_ (back on the first list: _addressOnCancel_).
 * With the page's other meiyin:// commands the form uses: copy and dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPage.Recorder.class)
public class AddressPickerTest {

    @Test
    public void chooseAddressForThePage() throws Exception {
        Activity host = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        MeiYinMyAddressActivity address = WebPage.start(WebLaunchUtils.getActivityLaunchIntent(host,
                MeiYinMyAddressActivity.class, ConstantWeb.getAddressManageUrl(), false, false, null));
        StandIns.settle(500);
        WebPage page = new WebPage((CommonWebView) address.findViewById(R.id.meiyin_webview_wv));
        assertEquals("http://pres.shop.example/app5/dist/address-manage.html?origin=me", page.url());
        // Loading raises a prompt that is answered with true, and the scripts injected during the
        // load are taken so that lastScript later sees only the callbacks.
        page.load();
        page.answer("true");
        StandIns.settle(300);
        page.takeScripts();

        // the page asks for the picker; Guangdong, Shenzhen, its first district
        assertTrue(page.open("meiyin://callAddressPicker"));
        ShadowActivity.IntentForResult request = shadowOf(address).getNextStartedActivityForResult();
        assertEquals(MeiYinChooseAddressActivity.class.getName(), request.intent.getComponent().getClassName());
        // receiveResult below replays the picker's result under this request's intent.
        assertEquals(1003, request.requestCode);
        MeiYinChooseAddressActivity picker = WebPage.start(request.intent);
        StandIns.settle(1000);
        // Positions are indexes in each list: province 4, then city 1 within it, then district 0.
        // Each pick checks the row's name before clicking, so a reordered data file fails here
        // rather than in the result.
        pick(picker, 4, "广东省");
        pick(picker, 1, "深圳市");
        pick(picker, 0, "罗湖区");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to the address page by hand through the shadow, with the
        // result intent the picker set.
        shadowOf(address).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        StandIns.settle(200);
        // The done event carries the chosen district's postcode along with the three names.
        assertEquals("javascript:WebviewJsBridge.dispatchEvent('_addressOnDone_', "
                + "{province:'广东省',city:'深圳市',district:'罗湖区',postcode:'518001'})", page.lastScript());

        // back on the province list: cancelled
        assertTrue(page.open("meiyin://callAddressPicker"));
        request = shadowOf(address).getNextStartedActivityForResult();
        picker = WebPage.start(request.intent);
        StandIns.settle(1000);
        pick(picker, 0, "北京市");
        // The first back returns from the city list to the province list; the second, on the
        // province list, closes the picker with RESULT_CANCELED.
        picker.onBackPressed();
        StandIns.settle(200);
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // A cancelled result carries no data, so null is passed, and the page gets
        // _addressOnCancel_ with no payload.
        shadowOf(address).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        StandIns.settle(200);
        assertEquals("javascript:WebviewJsBridge.dispatchEvent('_addressOnCancel_')", page.lastScript());

        // the user leaves the picker while its list still loads, and comes back to it: the list is there
        assertTrue(page.open("meiyin://callAddressPicker"));
        request = shadowOf(address).getNextStartedActivityForResult();
        ActivityController<MeiYinChooseAddressActivity> away =
                Robolectric.buildActivity(MeiYinChooseAddressActivity.class, request.intent).create().start().resume();
        // The picker is paused, saved and stopped while its list loads, and the 1 s wait lets
        // loading finish while it is stopped; after restart the province list must still be there
        // for pick.
        away.pause().saveInstanceState(new Bundle()).stop();
        StandIns.settle(1000);
        away.restart().resume();
        pick(away.get(), 4, "广东省");
        away.get().onBackPressed();
        StandIns.settle(200);
        away.get().onBackPressed();
        assertTrue(away.get().isFinishing());

        // copy: the text goes to the clipboard
        assertTrue(page.open("meiyin://copy?content=" + Uri.encode("Futian, Shenzhen 518000")));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Futian, Shenzhen 518000", clipboard.getText().toString());

        // dialog: a native dialog whose buttons answer the page's callbacks
        assertTrue(page.open("meiyin://dialog?data=" + Uri.encode("{\"title\":\"Delete address?\",\"content\":\"It cannot be undone.\","
                + "\"confirm\":\"Delete\",\"cancel\":\"Keep\",\"confirmCallback\":\"onDelete\",\"cancelCallback\":\"onKeep\",\"id\":\"7\"}")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The positive button answers confirmCallback with the dialog's id and the confirm text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.settle(200);
        assertEquals("javascript:WebviewJsBridge.dispatchEvent(\"onDelete\",{id:\"7\", button_text:\"Delete\"})", page.lastScript());
    }

    private static void pick(MeiYinChooseAddressActivity picker, int position, String name) throws Exception {
        ListView list = picker.getFragmentManager().findFragmentById(R.id.meiyin_choose_address_fragment_fl)
                .getView().findViewById(R.id.meiyin_choose_address_lv);
        // populateItems makes the ListView lay out its rows, and the row is built from the adapter
        // so its text can be checked before performItemClick.
        shadowOf(list).populateItems();
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.meiyin_choose_address_item_name_tv)).getText().toString());
        list.performItemClick(row, position, position);
        StandIns.settle(300);
    }
}
