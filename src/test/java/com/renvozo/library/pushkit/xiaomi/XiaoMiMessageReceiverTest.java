/*
 * Hands MiPushCommandMessage results straight to a new XiaoMiMessageReceiver and counts the token
 * broadcasts it sends, which tokens picks out by key_action 10001. A failed register (result code
 * 1) sends none. After a register with code 0, that result and a later subscribe-topic result each
 * send one, carrying the registered token and the receiver's channel id.
 */
package com.renvozo.library.pushkit.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Which MiPush command results hand a token to the push kit (XiaoMiMessageReceiver.onCommandResult). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XiaoMiMessageReceiverTest {

    @Test
    public void onlyASuccessfulRegisterGivesTheToken() {
        Application app = RuntimeEnvironment.getApplication();
        XiaoMiMessageReceiver receiver = new XiaoMiMessageReceiver();

        // A non-zero result code marks a refused register, so no token is broadcast.
        receiver.onCommandResult(app, new MiPushCommandMessage("register", Collections.singletonList("refused-id"), 1L, "invalid app id"));
        assertTrue(tokens(app).isEmpty());

        // a later command result hands on the token of the successful register again
        receiver.onCommandResult(app, new MiPushCommandMessage("register", Collections.singletonList("reg-1"), 0L, null));
        receiver.onCommandResult(app, new MiPushCommandMessage("subscribe-topic", Collections.singletonList("news"), 0L, null));
        List<Intent> tokens = tokens(app);
        // There are two broadcasts, one for the register and one for the subscribe-topic result,
        // and both carry reg-1, not news.
        assertEquals(2, tokens.size());
        for (Intent token : tokens) {
            assertEquals("reg-1", token.getStringExtra("key_token"));
            assertEquals(XiaoMiMessageReceiver.CHANNEL_ID, token.getIntExtra("key_channel", 0));
        }
    }

    /** The token broadcasts (key_action 10001) sent to the push kit. */
    private static List<Intent> tokens(Application app) {
        List<Intent> tokens = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Intents without key_action default to 0, which keeps other broadcasts out of the
            // count.
            if (sent.getIntExtra("key_action", 0) == 10001) {
                tokens.add(sent);
            }
        }
        return tokens;
    }
}
