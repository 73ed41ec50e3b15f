/*
 * Hosts a TemplateGoodsFragment built from two intent extras, a custom photo path and a category
 * id. start writes those extras and launches for a result. onCreate sets the toolbar title, and
 * when no category id was passed it sends a "tpl_list" web request whose callback shows a dialog.
 */
package com.renvozo.diy.app.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.renvozo.diy.MeituDiy;
import com.renvozo.diy.R;
import com.renvozo.diy.app.common.activity.MeiYinFragmentActivity;
import com.renvozo.diy.app.template.fragment.TemplateGoodsFragment;
import com.renvozo.diy.app.web.helper.WebRequest;

public class MeiyinTemplateGoodsActivity extends MeiYinFragmentActivity {

    protected static final boolean isDebug = MeituDiy.isDebug();

    {
        snsEnabled = true;
        progressEnabled = true;
    }

    @Override
    protected Fragment createFragment() {
        return createTemplateFragment();
    }

    public static void start(Activity activity, String customImagePath, String categoryId) {
        Intent intent = new Intent(activity, MeiyinTemplateGoodsActivity.class);
        intent.putExtra("custom_photo_path", customImagePath);
        intent.putExtra("category_id", categoryId);
        // Callers' onActivityResult must match request code 1011.
        activity.startActivityForResult(intent, 1011);
    }

    /**
     * Reads the same extra keys that start writes; subclasses can override it to supply another
     * fragment.
     */
    protected TemplateGoodsFragment createTemplateFragment() {
        return TemplateGoodsFragment.newInstance(getIntent().getStringExtra("custom_photo_path"), getIntent().getStringExtra("category_id"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarTitle(R.id.meiyin_fragment_tool_bar, getString(R.string.meiyin_app_name));
        String categoryId = getIntent().getStringExtra("category_id");
        // TextUtils.isEmpty treats both a missing extra (null) and "" as no category.
        if (TextUtils.isEmpty(categoryId)) {
            // Dialog::show is an unbound method reference, so the callback shows the Dialog it
            // receives.
            new WebRequest(this).request("tpl_list", Dialog::show);
        }
    }
}
