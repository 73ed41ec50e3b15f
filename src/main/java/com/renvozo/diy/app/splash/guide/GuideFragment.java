/*
 * First-launch guide that offers to pick a photo or to skip. The pick button clears the
 * first-launch flag, gets storage permission through the host activity if needed, and opens the
 * album under REQ_ALBUM. A chosen image opens the main screen with that photo and closes the host;
 * a cancel or a denied permission calls the host's onGuideDismissed. Skip opens the main screen
 * directly. The intro-show event is logged on attach and again on each resume after a stop.
 */
package com.renvozo.diy.app.splash.guide;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.meiyin.MeiYin;
import com.renvozo.meiyin.R;
import com.renvozo.meiyin.app.album.ui.MeiYinAlbumActivity;
import com.renvozo.meiyin.app.common.activity.MeiYinBaseActivity;
import com.renvozo.meiyin.app.common.fragment.MeiYinBaseFragment;
import com.renvozo.meiyin.util.AppPreferenceUtils;

public class GuideFragment extends MeiYinBaseFragment {

    private static final int REQ_ALBUM = 1000;

    private GuideListener listener;
    /**
     * Set in onStop so that onResume can tell a return from the background apart from the first
     * resume.
     */
    private boolean wasStopped = false;


    public static Fragment newInstance() {
        return new GuideFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive while the host is gone or finishing are dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Any other result, including RESULT_CANCELED or a different request code, counts as a
        // cancel and dismisses the guide.
        if (requestCode == REQ_ALBUM && resultCode == Activity.RESULT_OK) {
            String filepath = MeiYinAlbumActivity.getImagePath(data);
            MainActivity.launchWithPhoto(getActivity(), filepath);
            getActivity().finish();
        } else {
            MeiYin.logEvent("mtdz_first_launch_pick_pic_cancel_click");
            if (listener != null) {
                listener.onGuideDismissed();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MeiYin.logEvent("mtdz_page_first_launch_intro_show");
        // A host that does not implement GuideListener leaves listener null, and every dismissal
        // call then does nothing.
        if (context instanceof GuideListener) {
            listener = (GuideListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guide, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips the first resume, because onAttach has already logged the intro-show event.
        if (wasStopped) {
            MeiYin.logEvent("mtdz_page_first_launch_intro_show");
        }
        wasStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_splash_guide).setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // The flag is cleared before any permission prompt or picking, so SplashActivity will
            // not show the guide again even if the user leaves now.
            AppPreferenceUtils.getInstance().setIsFirstInstallAndLauncher(false);
            MeiYin.logEvent("mtdz_page_first_launch_pick_pic_click");

            // Storage write permission gates the album. Without it, requestStoragePermissionTo
            // runs the first callback on grant and the second on denial.
            if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                MeiYin.logEvent("mtdz_first_launch_pick_pic_show");
                MeiYinAlbumActivity.launch(this, REQ_ALBUM);
            } else {
                ((MeiYinBaseActivity) getActivity()).requestStoragePermissionTo(() -> {
                            MeiYin.logEvent("mtdz_dialog_first_launch_access_granted");
                            MeiYin.logEvent("mtdz_first_launch_pick_pic_show");
                            MeiYinAlbumActivity.launch(this, REQ_ALBUM);
                        }, () -> {
                            MeiYin.logEvent("mtdz_dialog_first_launch_access_denied");
                            if (listener != null) {
                                listener.onGuideDismissed();
                            }
                        }
                );
            }
        });

        ((ImageView) view.findViewById(R.id.splash_guide_bg)).setImageResource(R.drawable.splash_guide_bg);

        view.findViewById(R.id.btn_splash_skip).setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            MeiYin.logEvent("mtdz_page_first_launch_skip");

            // Same launch order as SplashActivity's launchTask, with finish before the launch on
            // one manufacturer's devices.
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                getActivity().finish();
                MainActivity.launchClearingTask(getContext(), false);
            } else {
                MainActivity.launchClearingTask(getContext(), false);
                getActivity().finish();
            }

            getActivity().overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_out);
            // Here the flag is cleared after launching, whereas the pick path clears it first.
            AppPreferenceUtils.getInstance().setIsFirstInstallAndLauncher(false);
        });

    }

    /**
     * Implemented by the host activity; the fragment calls it when picking is cancelled or
     * permission is denied.
     */
    public interface GuideListener {
        void onGuideDismissed();
    }
}
