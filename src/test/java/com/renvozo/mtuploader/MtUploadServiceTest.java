package com.renvozo.mtuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.renvozo.mtuploader.model.UploadTask;
import com.renvozo.testing.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * J43: the upload SDK's client binds MtUploadService and talks to it with its Messenger protocol
 * (register, new upload, answers). The service asks the upload policy host for a token, uploads the
 * file through the Qiniu SDK to the stand-in upload host, and the answer comes back to the task's
 * callback; a task without a file fails at once.
 */
@RunWith(RobolectricTestRunner.class)
public class MtUploadServiceTest {

    static class Calls implements UploadCallback2 {
        final List<String> calls = new ArrayList<>();

        public void onComplete(String filePath) {
            calls.add("complete " + filePath);
        }

        public void onSuccess(String filePath, String url) {
            calls.add("success " + filePath);
        }

        public void onFailure(String filePath, int keyCode, String message) {
            calls.add("failure " + filePath + " " + keyCode + " " + message);
        }

        public void onProgress(String filePath, int progress) {
        }

        public void onWarning(String filePath, int keyCode, String message) {
            calls.add("warning " + filePath + " " + keyCode);
        }

        public void onError(String filePath, int keyCode) {
            calls.add("error " + filePath + " " + keyCode);
        }
    }

    @Test
    public void uploadTaskGoesThroughTheServiceAndItsAnswerComesBack() throws Exception {
        IBinder binder = Robolectric.buildService(MtUploadService.class).create().get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MtUploadService.class), binder);

        Calls noFile = new Calls();
        UploadTask empty = new UploadTask("token", "", 0);
        empty.setCallback(noFile);
        MtUploadClient.upload(empty);
        assertEquals("[failure null -1 file path is null]", noFile.calls.toString());

        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        Calls calls = new Calls();
        UploadTask task = new UploadTask("token", file.getPath(), 0);
        task.setUploadKey("shop");
        task.setFileType("jpg");
        task.setCallback(calls);
        MtUploadClient.upload(task);
        for (int i = 0; i < 100 && !calls.calls.toString().contains("success") && !calls.calls.toString().contains("failure"); i++) {
            StandIns.settle(100);
        }
        assertTrue(calls.calls.toString(), calls.calls.contains("success " + file.getPath()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() == 1);
    }
}
