package com.renvozo.mtuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.renvozo.library.util.io.SpUtils;
import com.renvozo.mtuploader.model.UploadTask;
import com.renvozo.testing.StandIns;

import org.json.JSONObject;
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
 * The upload SDK's client binds MtUploadService and talks to it with its Messenger protocol
 * (register, new upload, answers). The service asks the upload policy host for a token, uploads the
 * file through the Qiniu SDK to the stand-in upload host, and the answer comes back to the task's
 * callback; a task without a file fails at once. An upload the client cancels keeps its token for
 * the file, and the next upload of the file uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class MtUploadServiceTest {

    static class Calls implements MtUploadCallback {
        final List<String> calls = new ArrayList<>();
        String answer;

        public void onComplete(String filePath) {
            calls.add("complete " + filePath);
        }

        public void onSuccess(String filePath, String url) {
            calls.add("success " + filePath);
            answer = url;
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
        Calls calls = upload(file, false);
        assertTrue(calls.calls.toString(), calls.calls.contains("success " + file.getPath()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size() == 1);

        // a file above 512 KB (resumable upload) cancelled at once (removeRecord): its token is kept ...
        File big = File.createTempFile("large", ".jpg");
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(new byte[600 * 1024]);
        }
        Calls cancelled = upload(big, true);
        assertTrue(cancelled.calls.toString(), cancelled.calls.toString().contains("failure " + big.getPath() + " -2 "));
        String cached = SpUtils.getPreferences("tokenSp").getString("shop" + big.getPath(), null);
        String key = new JSONObject(cached).getJSONObject("qiniu").getString("key");
        // ... and the next upload of the file uses it: the file is stored under that token's key
        Calls again = upload(big, false);
        assertTrue(again.calls.toString(), again.calls.contains("success " + big.getPath()));
        assertEquals(key, new JSONObject(again.answer).getString("key"));
    }

    /** Uploads the file (cancelled at once when asked) and waits for the answer. */
    private static Calls upload(File file, boolean cancel) throws Exception {
        Calls calls = new Calls();
        UploadTask task = new UploadTask("token", file.getPath(), 0);
        task.setUploadKey("shop");
        task.setFileType("jpg");
        task.setCallback(calls);
        MtUploadClient.upload(task);
        if (cancel) {
            MtUploadClient.removeRecord("shop", file.getPath());
        }
        for (int i = 0; i < 100 && !calls.calls.toString().contains("success") && !calls.calls.toString().contains("failure"); i++) {
            StandIns.settle(100);
        }
        return calls;
    }
}
