/*
 * Wraps the host of the camera, which must be an Activity, a platform Fragment or a support
 * Fragment. View lookups and context and activity queries are answered by branching on the host's
 * type. The constructor rejects any other object, so every later type branch only has to cover
 * these three cases.
 */
package com.renvozo.library.camera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * 相机容器，一般指的是应用中放置{@link MTCamera}的宿主（比如你自己的{@link Activity}）。
 */
public class CameraContainer {

    private Object target;

    /**
     * A null target also fails this check, because instanceof is false for null, so null is
     * rejected with the same IllegalArgumentException.
     */
    public CameraContainer(Object target) {
        if (!(target instanceof Activity)
                && !(target instanceof Fragment)
                && !(target instanceof android.support.v4.app.Fragment)) {
            throw new IllegalArgumentException(
                    "Only [android.app.Activity], [android.app.Fragment] or " +
                            "[android.support.v4.app.Fragment] can be set as camera container.");
        }
        this.target = target;
    }

    public View findView(int resId) {
        if (target instanceof Activity) {
            return ((Activity) target).findViewById(resId);
        }
        // A Fragment's views are searched under its root view, which is null before the view is
        // created or after it is destroyed, so lookups then return null.
        View view = null;
        if (target instanceof Fragment) {
            view = ((Fragment) target).getView();
        } else if (target instanceof android.support.v4.app.Fragment) {
            view = ((android.support.v4.app.Fragment) target).getView();
        }
        if (view != null) {
            return view.findViewById(resId);
        }
        return null;
    }

    /** 宿主的视图已经创建（Activity 已设置内容视图，Fragment 已有 getView） */
    public boolean isLayoutInflated() {
        if (target instanceof Activity) {
            // An Activity counts as inflated once its content frame has at least one child, that
            // is, after setContentView has run.
            android.view.ViewGroup content = ((Activity) target).findViewById(android.R.id.content);
            return content != null && content.getChildCount() > 0;
        } else if (target instanceof Fragment) {
            return ((Fragment) target).getView() != null;
        } else {
            return ((android.support.v4.app.Fragment) target).getView() != null;
        }
    }

    boolean isActivity() {
        return target instanceof Activity;
    }

    /**
     * For a Fragment host this is its host activity, which is null while the fragment is not
     * attached.
     */
    public @Nullable Activity getActivity() {
        if (target instanceof Activity) {
            return (Activity) target;
        } else if (target instanceof Fragment) {
            return ((Fragment) target).getActivity();
        } else if (target instanceof android.support.v4.app.Fragment) {
            return ((android.support.v4.app.Fragment) target).getActivity();
        } else {
            throw new IllegalArgumentException(
                    "Only [android.app.Activity], [android.app.Fragment] or " +
                            "[android.support.v4.app.Fragment] can be set as camera container.");
        }
    }

    @Nullable
    public Context getAppContext() {
        // An Activity host returns itself; a platform Fragment yields its activity and a support
        // Fragment its getContext(), and either can be null while detached.
        if (target instanceof Activity) {
            return (Activity) target;
        } else if (target instanceof Fragment) {
            return ((Fragment) target).getActivity();
        } else if (target instanceof android.support.v4.app.Fragment) {
            return ((android.support.v4.app.Fragment) target).getContext();
        } else {
            throw new IllegalArgumentException(
                    "Only [android.app.Activity], [android.app.Fragment] or " +
                            "[android.support.v4.app.Fragment] can be set as camera container.");
        }
    }
}
