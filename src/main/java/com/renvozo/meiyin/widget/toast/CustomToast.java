/*
 * Shows short text messages on the main thread, either through a shared instance built on first
 * use with the application context or through a separate instance per caller. The resource
 * overloads resolve the text and pass it to show(String, int). That method drops empty text and
 * posts its work to a main-looper handler, which is created on the first call. The posted task
 * updates the last toast if its view is still attached; otherwise it builds a new toast, using
 * ToastCompat only on API level N_MR1. showCenter always builds a new centered short toast and
 * never stores it.
 */
package com.renvozo.meiyin.widget.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import com.renvozo.meiyin.MeiYin;

/**
 * 这只是一个简单的自定义Toast类，满足一些较为简单的需求，有需要额外自定义或复杂操作时，请使用自定义类并继承于Toast类
 */
public class CustomToast {
    /**
     * Both constructors store getApplicationContext(), so the toasts never hold on to the caller's
     * context object.
     */
    private Context   context;
    /**
     * The last toast built by show. It is read and written only inside posted tasks, so the reuse
     * check always runs on the main thread.
     */
    private Toast     mToast;
    /**
     * Created on the first show call; posting through it lets show be called from any thread.
     */
    private Handler   handler;

    private CustomToast() {
        this.context = MeiYin.getApplication().getApplicationContext();
    }

    private CustomToast(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The holder-class idiom builds the shared instance when InstanceHelper is first initialised,
     * on the first call here.
     */
    public static CustomToast getInstance() {
        return InstanceHelper.instance;
    }

    /**
     * Each call returns a separate instance with its own toast and handler, so its toasts are
     * never updated by the shared instance.
     */
    public static CustomToast newInstance(Context context) {
        return new CustomToast(context);
    }

    private static class InstanceHelper {
        private static final CustomToast instance = new CustomToast();
    }


    /**
     * 根据@StringRes显示不同语言的提示信息
     *
     * @param resid String资源ID
     */
    public void show(int resid) {
        show(context.getString(resid));
    }

    /**
     * Context.getString fills the resource's format placeholders with the args before the text is
     * shown.
     */
    public void show(@StringRes int resid, Object... formatArgs) {
        show(context.getString(resid, formatArgs));
    }

    /**
     * 显示Toast
     *
     * @param content 提示信息
     */
    public void show(String content) {
        show(content, Toast.LENGTH_SHORT);
    }

    public void show(final String content, final int duration) {
        // Null or empty content returns before a handler or toast is created.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(() -> {
            // A toast is reused only while its view still has a parent, that is, while it is
            // showing; its text is replaced instead of another toast being queued.
            if (mToast != null && mToast.getView() != null && mToast.getView().getParent() != null) {
                mToast.setText(content);
                mToast.setDuration(duration);
            } else {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    mToast = ToastCompat.makeText(context,
                            content, duration);
                } else {
                    mToast = Toast.makeText(context, content, duration);
                }
            }
            mToast.show();
        });
    }

    public void showCenter(@StringRes int resid) {
        final String content = context.getString(resid);
        if(TextUtils.isEmpty(content)){
            return;
        }
        if(handler == null){
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(() -> {
            Toast toast;
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                toast = ToastCompat.makeText(context,
                        content, Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
            }
            // Centered toasts are not kept in mToast, so a later show call builds or updates a
            // separate toast.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }

}
