/*
 * Callback that hands over a finished Bitmap through onFinish.
 */
package com.renvozo.meiyin.app.common.callback;

import android.graphics.Bitmap;

public interface ArtPictureCallback {

    void onFinish(Bitmap artBmp);

}
