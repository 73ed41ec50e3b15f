/*
 * Shows a live camera preview with a shutter button and hands each captured photo to the confirm
 * screen. An MTCamera built in onCreate is tied to a layout view through a generated id. Every
 * lifecycle, permission and surface callback is forwarded to it, with start-side calls after super
 * and stop-side calls before it. A black cover hides the preview until the host calls showPreview.
 * On capture, the bytes are decoded, mirrored and rotated as requested, and stored in PhotoHolder.
 * The confirm screen is then launched with the action taken from the arguments.
 */
package com.renvozo.library.account.camera.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvozo.library.account.camera.activity.AccountCameraConfirmActivity;
import com.renvozo.library.account.camera.settings.CameraSettings;
import com.renvozo.library.account.camera.settings.PhotoHolder;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;

/**
 * 证件拍照：预览、拍照，拍到的照片交给 AccountCameraConfirmActivity 裁剪确认。
 * action：1 身份证正面，2 身份证反面，3 护照，4 手持证件（自定义裁剪比例）。
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String ARG_ACTION = "ACCOUNT_CARD_ACTION";
    /** 裁剪确认页的请求码，AccountSdkCameraActivity 在 RESULT_OK 时结束 */
    private static final int REQUEST_CONFIRM = 1;

    /**
     * Read in onCreate, defaulting to 1 when the arguments or the key are missing.
     */
    private int action;
    private MTCamera camera;
    /**
     * Set in onAttach, which runs before onCreate builds the camera. CameraCallbacks therefore
     * gets the host as listener, or null if the host does not implement Listener.
     */
    private CameraCallbacks.Listener listener;
    /**
     * The camera config is built with this id, and onCreateView gives the same id to the
     * MTCameraLayout. Both must use this one value.
     */
    private int layoutId;
    private View cover;

    public static CameraFragment newInstance(int action) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CameraCallbacks.Listener) {
            listener = (CameraCallbacks.Listener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = getArguments() == null ? 1 : getArguments().getInt(ARG_ACTION, 1);
        // A new id is generated on every creation. After recreation, the camera and the layout
        // both get the new id together.
        layoutId = View.generateViewId();
        camera = new MTCamera.CameraConfig(this, MTCameraLayout.class, layoutId)
                .setStrategy(new CameraSettings())
                .setCameraListener(new CameraCallbacks(listener))
                .setPictureCallback(new PictureCallbackImpl())
                .build();
        // Passes saved state into the camera, pairing with the camera.onSaveInstanceState call
        // below.
        camera.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        MTCameraLayout layout = new MTCameraLayout(context);
        layout.setId(layoutId);
        SurfaceView surfaceView = new SurfaceView(context);
        // The fragment receives surface events and forwards the holder to the camera.
        surfaceView.getHolder().addCallback(this);
        layout.addPreviewView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the camera layout so it draws on top and hides the preview until
        // showPreview.
        cover = new View(context);
        cover.setBackgroundColor(Color.BLACK);
        root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The shutter is 64dp across, for example 192px at density 3.
        int size = dp(context, 64);
        View shutter = new View(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        circle.setStroke(dp(context, 4), 0xFFFD4965);
        shutter.setBackground(circle);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        // The shutter is added last, so it sits above both the camera layout and the cover.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = dp(context, 32);
        root.addView(shutter, params);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        camera.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        camera.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        camera.onResume();
    }

    @Override
    public void onPause() {
        // Stop-side calls reach the camera before super, the reverse of the start and resume
        // order.
        camera.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        camera.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        camera.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        camera.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        camera.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera.onSurfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size or format change re-sends the holder through the same entry point used at
        // creation.
        camera.onSurfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.onSurfaceDestroyed(holder);
    }

    /** 相机已出预览画面时去掉遮罩 */
    public void showPreview() {
        if (cover != null) {
            cover.setVisibility(View.GONE);
        }
    }

    /** 重新开始预览（拍照后或从后台回来） */
    public void resumeCamera() {
        // Skipped unless the fragment is resumed, so a call while paused does not restart the
        // preview. onResume does that instead.
        if (camera != null && isResumed()) {
            camera.onResume();
        }
    }

    public void takePicture() {
        // Taps made while the camera is not previewing are ignored.
        if (camera != null && camera.isPreviewing()) {
            camera.takePictureWithRotation(true);
        }
    }

    /**
     * Converts dp to pixels by screen density, truncating the result. For example, 4dp at density
     * 2.5 gives 10px.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    /**
     * Called by MTCamera with the captured bytes and the rotation and mirroring they need.
     */
    private class PictureCallbackImpl extends MTCamera.PictureCallback {
        @Override
        protected void onPictureTaken(@NonNull MTCamera mtCamera, @NonNull MTCamera.CameraSession session,
                                      @NonNull MTCamera.CaptureRequest request) {
            FragmentActivity activity = getActivity();
            // Does nothing if the fragment is detached or no bytes came back.
            if (activity == null || request.data == null) {
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(request.data, 0, request.data.length);
            if (bitmap == null) {
                return;
            }
            // postScale then postRotate means the mirror is applied first. For example, rotation
            // 90 on a 4000x3000 image yields 3000x4000.
            if (request.rotation != 0 || request.needMirror) {
                Matrix matrix = new Matrix();
                if (request.needMirror) {
                    matrix.postScale(-1f, 1f);
                }
                matrix.postRotate(request.rotation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can return the same object when the matrix changes nothing, so the
                // source is recycled only when a new bitmap was made.
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            // The bitmap is handed over through the PhotoHolder singleton, not inside the Intent.
            PhotoHolder.getInstance().setBitmap(bitmap);
            AccountCameraConfirmActivity.launch(activity, 0, action, 0f, 0f, 0f, 0f, REQUEST_CONFIRM);
        }
    }
}
