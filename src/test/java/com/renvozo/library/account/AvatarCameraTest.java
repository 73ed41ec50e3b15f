package com.renvozo.library.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.diy.app.main.MainActivity;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.camera.activity.AccountCameraConfirmActivity;
import com.renvozo.library.account.camera.activity.AccountSdkCameraActivity;
import com.renvozo.library.account.photocrop.util.PhotoCropPaths;
import com.renvozo.library.camera.MTCameraLayout;
import com.renvozo.meiyin.R;
import com.renvozo.testing.DemoLogin;
import com.renvozo.testing.DeviceMediaStore;
import com.renvozo.testing.Screens;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

/**
 * The photo of the account profile page: the profile page (Me tab avatar) asks for a photo of a document
 * (openCamera with a type), the in-app camera (AccountSdkCameraActivity, library.camera's MTCamera on the
 * device's back camera) shows its preview, the shutter takes the picture, the confirm screen
 * (AccountCameraConfirmActivity) crops it, or goes back to take it again, and the page gets the cropped photo
 * (_getCameraData_); the same page's album request (openPhotoLibrary) opens the system picker and the page gets
 * the picked photo. Without storage access the camera stays shut.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WebPage.Recorder.class, AvatarCameraTest.DeviceCamera.class})
public class AvatarCameraTest {
    /** The colour of what the camera sees. */
    private static final int SCENE = 0x3366CC;

    @Test
    public void profilePhotoFromCameraAndAlbum() throws Exception {
        DemoLogin.logInNewUser();
        DeviceMediaStore media = DeviceMediaStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);

        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(1500);
        main.findViewById(R.id.main_bottom_menu_about_me).performClick();
        StandIns.settle(1500);
        main.findViewById(R.id.about_account_avatar).performClick();
        StandIns.settle(300);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountSdkWebViewActivity.class.getName(), profile.getComponent().getClassName());
        shadowOf(main).getNextStartedActivityForResult(); // (started for a result too)
        AccountSdkWebViewActivity account = WebPage.start(profile);
        WebPage page = new WebPage(find(account.getWindow().getDecorView(), CommonWebView.class));
        page.load();
        page.answer("true");
        StandIns.settle(300);

        // without storage access the camera is refused with the account library's tip
        ShadowToast.reset();
        command(page, "openCamera?handler=1", "{\"type\":\"idcard-front\"}");
        assertTrue(Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 30000));
        assertEquals(account.getString(R.string.accountsdk_tip_permission_sd), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(account).peekNextStartedActivityForResult());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        StandIns.settle(600); // (the bridge drops the same command again within 500 ms)

        // the page asks for a photo of the front of an ID card: the in-app camera opens for request 368
        command(page, "openCamera?handler=2", "{\"type\":\"idcard-front\"}");
        ShadowActivity.IntentForResult cameraStart = nextStarted(account, AccountSdkCameraActivity.class);
        assertEquals(368, cameraStart.requestCode);
        ActivityController<AccountSdkCameraActivity> cameraScreen =
                Robolectric.buildActivity(AccountSdkCameraActivity.class, cameraStart.intent).setup();
        AccountSdkCameraActivity camera = cameraScreen.get();
        SurfaceView surface = find(camera.getWindow().getDecorView(), SurfaceView.class);
        surfaceShown(surface);
        // the screen's cover goes once the camera reports ready, the preview's once its first frame arrives
        ViewGroup cameraRoot = (ViewGroup) camera.getSupportFragmentManager().findFragmentById(R.id.fl_camera_demo_common).getView();
        MTCameraLayout preview = (MTCameraLayout) cameraRoot.getChildAt(0);
        View previewCover = preview.getChildAt(1);
        View shutter = cameraRoot.getChildAt(2);
        assertTrue("camera never ready", Screens.waitFor(() -> cameraRoot.getChildAt(1).getVisibility() == View.GONE, 30000));
        DeviceCamera device = DeviceCamera.opened();
        Camera.Size size = device.getParameters().getPreviewSize();
        assertEquals("1280x720", size.width + "x" + size.height);
        device.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue("preview still covered", Screens.waitFor(() -> previewCover.getVisibility() == View.GONE, 30000));
        // the security programs' list, once loaded, leaves no loading dialog over the camera
        ShadowDialog.reset();
        camera.onSecurityProgramsLoaded(Collections.emptyList());
        assertNull(ShadowDialog.getLatestDialog());

        // the shutter: the picture goes to the confirm screen, whose back button returns to the camera, which
        // (closed while hidden) opens again and previews, to take the picture again
        shutter.performClick();
        ShadowActivity.IntentForResult confirmStart = nextStarted(camera, AccountCameraConfirmActivity.class);
        ActivityController<AccountCameraConfirmActivity> retake =
                Robolectric.buildActivity(AccountCameraConfirmActivity.class, confirmStart.intent).setup();
        cameraScreen.pause().stop();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertTrue("camera not closed", Screens.waitFor(() -> device.isReleased() && previewCover.getVisibility() == View.VISIBLE, 30000));
        retake.get().findViewById(R.id.accountsdk_camera_confirm_back).performClick();
        assertTrue(retake.get().isFinishing());
        retake.pause().stop().destroy();
        cameraScreen.restart();
        shadowOf(camera).receiveResult(confirmStart.intent, Activity.RESULT_CANCELED, null);
        cameraScreen.resume();
        surfaceShown(surface);
        assertFalse(camera.isFinishing());
        assertTrue("no preview again", Screens.waitFor(() -> DeviceCamera.opened() != device && DeviceCamera.opened().isPreviewing(), 30000));
        DeviceCamera.opened().invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertTrue("preview still covered", Screens.waitFor(() -> previewCover.getVisibility() == View.GONE, 30000));
        shutter.performClick();
        confirmStart = nextStarted(camera, AccountCameraConfirmActivity.class);
        AccountCameraConfirmActivity confirm = Robolectric.buildActivity(AccountCameraConfirmActivity.class, confirmStart.intent).setup().get();
        StandIns.settle(300);
        File crop = new File(PhotoCropPaths.getCropPath());
        confirm.findViewById(R.id.accountsdk_camera_confirm_complete).performClick();
        assertTrue("crop not saved", Screens.waitFor(confirm::isFinishing, 30000));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // the crop: the ID card frame (85.6 x 54 mm) out of the scene the camera saw
        Bitmap cropped = BitmapFactory.decodeFile(crop.getPath());
        assertEquals(85.6 / 54, (double) cropped.getWidth() / cropped.getHeight(), 0.02);
        int pixel = cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(SCENE >> shift & 0xFF, pixel >> shift & 0xFF, 4);
        }

        // the camera screen hands the crop on, and the page gets it (fitted to 1280 pixels)
        shadowOf(camera).receiveResult(confirmStart.intent, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(account).receiveResult(cameraStart.intent, Activity.RESULT_OK, null);
        int height = Math.round(1280f * cropped.getHeight() / cropped.getWidth());
        assertEquals("javascript:MTJs.dispatchEvent('_getCameraData_',[{width:1280,height:" + height + ",img:'" + crop.getPath()
                + "_1280x" + height + "'}]);", page.lastScript());

        // the album: the system picker, then the picked photo (fitted to 1280 pixels) goes to the page
        command(page, "openPhotoLibrary?handler=3", "{}");
        ShadowActivity.IntentForResult pick = nextStarted(account, null);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        assertEquals(681, pick.requestCode);
        File photo = DeviceMediaStore.photo("Camera", "IMG_0001.jpg", 1600, 1200);
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.scan(photo)));
        assertEquals("javascript:MTJs.dispatchEvent('_getCameraData_',[{width:1280,height:960,img:'" + photo.getPath() + "_1280x960'}]);",
                page.lastScript());
    }

    /** The page sends a command and hands over its parameters when the app asks for them. */
    private static void command(WebPage page, String command, String params) throws Exception {
        assertTrue(page.open("mtcommand://" + command));
        assertTrue("no parameters asked", Screens.waitFor(() -> page.pendingPrompt() != null, 30000));
        page.answer(params);
        StandIns.settle(300);
    }

    private static ShadowActivity.IntentForResult nextStarted(Activity from, Class<?> screen) throws Exception {
        assertTrue("nothing started", Screens.waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null, 30000));
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (screen != null) {
            assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        }
        return started;
    }

    /** The window's compositor gives the preview view its surface (Robolectric's never does). */
    private static void surfaceShown(SurfaceView surface) {
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), PixelFormat.OPAQUE, surface.getWidth(), surface.getHeight());
        }
    }

    /**
     * The device's back camera: Robolectric's camera with the sizes a phone offers (16:9 among them) and a real
     * JPEG of the scene for a picture (Robolectric's is empty); its preview frames come from the test.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        private static volatile DeviceCamera last;
        @RealObject
        private Camera real;

        static DeviceCamera opened() {
            return last;
        }

        @Implementation
        protected static Camera open(int cameraId) {
            Camera camera = ShadowCamera.open(cameraId);
            DeviceCamera shadow = org.robolectric.shadow.api.Shadow.extract(camera);
            last = shadow;
            return camera;
        }

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (!parameters.get("preview-size-values").contains("1280x720")) {
                parameters.set("preview-size-values", "640x480,1280x720,1920x1080");
                parameters.set("picture-size-values", "640x480,1280x720,1920x1080,4000x3000");
            }
            return parameters;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, null);
            if (jpeg != null) {
                Camera.Size size = getParameters().getPictureSize();
                Bitmap scene = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                scene.eraseColor(0xFF000000 | SCENE);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
                jpeg.onPictureTaken(out.toByteArray(), real);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
