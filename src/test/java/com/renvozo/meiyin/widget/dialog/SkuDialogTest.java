/*
 * Builds goods with three sale properties, each with two values, and three SKUs keyed by
 * semicolon-joined value ids. It then opens SkuDialog on a bare activity and clicks value labels
 * found by their text. The buy button hands a CustomGoodsOrder to the callback only when the
 * current selection matches a SKU's sale_props.
 */
package com.renvozo.meiyin.widget.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.bean.CustomGoodsOrder;
import com.renvozo.meiyin.bean.GoodsBean;
import com.renvozo.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Choosing one value per property in the SKU sheet and buying the SKU they make up. */
@RunWith(RobolectricTestRunner.class)
public class SkuDialogTest {

    /**
     * A one-element array lets the callback lambda store the order; it stays null until the
     * callback runs.
     */
    private final CustomGoodsOrder[] mOrder = new CustomGoodsOrder[1];

    @Test
    public void aCombinationNoSkuHoldsIsNotBought() {
        GoodsBean goods = new Gson().fromJson("{\"sale_prop_list\":["
                + "{\"name\":\"Colour\",\"values\":[{\"id\":\"r\",\"name\":\"Red\"},{\"id\":\"b\",\"name\":\"Blue\"}]},"
                + "{\"name\":\"Size\",\"values\":[{\"id\":\"l\",\"name\":\"L\"},{\"id\":\"m\",\"name\":\"M\"}]},"
                + "{\"name\":\"Fabric\",\"values\":[{\"id\":\"c\",\"name\":\"Cotton\"},{\"id\":\"s\",\"name\":\"Silk\"}]}],"
                + "\"sku_detail_list\":[{\"sku_id\":\"1\",\"sale_props\":\"r;l;c\",\"price\":\"10\",\"stock\":5},"
                + "{\"sku_id\":\"2\",\"sale_props\":\"b;l;s\",\"price\":\"20\",\"stock\":5},"
                + "{\"sku_id\":\"3\",\"sale_props\":\"b;m;c\",\"price\":\"30\",\"stock\":5}]}", GoodsBean.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkuDialog dialog = new SkuDialog(activity, "1001", goods, null, null, order -> mOrder[0] = order);
        View root = dialog.getWindow().getDecorView();

        // Red leaves only L and Cotton (SKU 1); Blue with L and Cotton is in no SKU
        Screens.find(root, "Red").performClick();
        Screens.find(root, "Blue").performClick();
        root.findViewById(R.id.meiyin_sku_dialog_goods_buy_tv).performClick();
        // The callback did not run, because the selection made of b, l and c matches none of the
        // three sale_props strings.
        assertNull(mOrder[0]);

        // Blue, M and Cotton are SKU 3
        Screens.find(root, "M").performClick();
        root.findViewById(R.id.meiyin_sku_dialog_goods_buy_tv).performClick();
        // The order takes its id and price strings from the matched SKU entry.
        assertEquals("3", mOrder[0].skuId);
        assertEquals("30", mOrder[0].price);
    }
}
