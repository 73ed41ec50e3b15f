package com.renvozo.pushkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.renvozo.pushkit.sdk.info.PushInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How a message that arrives on a push channel is read (PushRequests.parsePushInfo). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRequestsTest {

    @Test
    public void messagesWithoutThePushKitLinkAreIgnored() {
        assertNull(PushRequests.parsePushInfo("{\"id\":\"m1\",\"title\":\"Sale\",\"uri\":\"meiyin://direct?page=home\"}"));
        // The host and path match the accepted form and only the scheme differs, yet the result is
        // still null.
        assertNull(PushRequests.parsePushInfo("{\"id\":\"m1\",\"sdk_uri\":\"http://push?task_type=1\"}"));
        // Text that is not JSON yields null rather than an exception.
        assertNull(PushRequests.parsePushInfo("not json"));
    }

    @Test
    public void readsTheMessageAndItsDialog() {
        String msg = "{\"id\":\"m2\",\"sdk_uri\":\"mtpushsdk://push?task_type=3\",\"title\":\"News\",\"desc\":\"Look\","
                + "\"uri\":\"meiyin://direct?page=feedback\",\"pop\":{\"title\":\"T\",\"desc\":\"D\",\"buttons\":[\"Later\",\"Go\"]}}";
        PushInfo info = PushRequests.parsePushInfo(msg);
        assertEquals("m2", info.id);
        // taskType is the task_type query value of sdk_uri, kept as the string "3".
        assertEquals("3", info.taskType);
        assertEquals("News", info.title);
        assertEquals("meiyin://direct?page=feedback", info.uri);
        // payload holds the whole message text as received.
        assertEquals(msg, info.payload);
        assertEquals("T", info.popInfo.title);
        assertArrayEquals(new String[]{"Later", "Go"}, info.popInfo.buttons);
        // no "pop" object: no dialog, the click opens the uri
        assertNull(PushRequests.parsePushInfo("{\"sdk_uri\":\"mtpushsdk://push?task_type=1\",\"uri\":\"x\"}").popInfo);
    }
}
