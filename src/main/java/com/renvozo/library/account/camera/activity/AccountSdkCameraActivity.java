/*
 * Hosts CameraFragment for the card action passed by launch and reacts to its camera callbacks: a
 * ready session shows the preview and a resume resumes the camera. Capture keys, volume keys
 * included, trigger takePicture when the key is released. When a result with request code 1 comes
 * back as RESULT_OK, this screen passes RESULT_OK on to its own caller and closes.
 */
package com.renvozo.library.account.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.renvozo.library.account.R;
import com.renvozo.library.account.camera.fragment.CameraCallbacks;
import com.renvozo.library.account.camera.fragment.CameraFragment;
import com.renvozo.library.camera.MTCamera;

import java.util.List;

/**
 * 承载 CameraFragment，并将相关按键转为拍照
 */

public class AccountSdkCameraActivity extends AccountSdkBaseCameraActivity implements CameraCallbacks.Listener {

    private CameraFragment cameraFragment;
    private boolean cameraReady = false;



    public static void launch(Activity activity, int action, int requestCode) {
        Intent intent = new Intent(activity, AccountSdkCameraActivity.class);
        intent.putExtra("ACCOUNT_CARD_ACTION", action);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCameraReady(@NonNull MTCamera.CameraSession session) {
        cameraReady = true;
        if (cameraFragment != null) {
            cameraFragment.showPreview();
        }
    }

    @Override
    public void onSecurityProgramsLoaded(List<MTCamera.SecurityProgram> programs) {
        // Closes the base class loading dialog if it is showing.
        dismissLoading();
    }

    @Override
    public void onCameraError() {

    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraResume() {
        if (cameraFragment != null) {
            cameraFragment.resumeCamera();
        }
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // A release rejected by the fast-click check is still consumed.
                    if (isFastClick(500)) {
                        return true;
                    }
                    if (cameraFragment != null) {
                        cameraFragment.takePicture();
                    }
                }
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_camera_activity);
        int action = getIntent().getIntExtra("ACCOUNT_CARD_ACTION", 1);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it while this field stays null, so the callbacks' null checks skip it.
        if (savedInstanceState == null) {
            cameraFragment = CameraFragment.newInstance(action);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_camera_demo_common, cameraFragment).commitAllowingStateLoss();
            // Runs the commit at once so the fragment is attached before onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        }

    }

}
