/*
 * Extends MeituDiy and installs multidex support in attachBaseContext, once the superclass has
 * attached the base context.
 */
package com.renvozo.diy;

import android.content.Context;
import android.support.multidex.MultiDex;

/**
 * 支持multidex
 */
public class MeituDiyMultiDex extends MeituDiy {

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // 拉起multidex的安装和检查
        MultiDex.install(this);
    }

}
