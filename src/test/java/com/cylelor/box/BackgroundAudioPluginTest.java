/*
 * Drives BackgroundAudioPlugin end to end under Robolectric, the way the web layer reaches it.
 * Each test launches MainActivity, posts a plugin message to the web view's JavaScript interface,
 * waits for the bridge to handle it and parses the reply from the last evaluated script. Most
 * tests then check the Intent the plugin started for PlaybackService, reading intents in order
 * from the application's started-service queue. The state test instead runs a real PlaybackService
 * from that Intent and compares the plugin's report with the service's static fields.
 */
package com.cylelor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** Calls BackgroundAudioPlugin through the bridge of the running MainActivity, as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioPluginTest {

    private Bridge bridge;

    @Before
    public void launchApp() {
        // A current WebView package is set before the activity is built; setup() runs onCreate,
        // which registers the plugin and creates the bridge every call goes through.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** Posts the call to the web view's androidBridge and returns the reply handed to window.Capacitor.fromNative. */
    private JSONObject call(String method, String options) throws Exception {
        // The object registered on the web view as androidBridge is the bridge's MessageHandler;
        // postMessage takes the same JSON the JavaScript side sends, with the method name reused
        // as callbackId.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", method).put("pluginId", "BackgroundAudio")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        // The latch opens once the bridge has run the queued runnable, which is taken as the sign
        // that the posted call has been handled; the main looper is then idled so the reply's
        // script is evaluated and recorded.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The reply is the argument of the last evaluated call, cut between the first '(' and the
        // last ')', so parentheses inside the JSON do not shorten it.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void startsAndReadsAppVersion() throws Exception {
        JSONObject reply = call("getAppVersion", "{}");
        assertTrue(reply.getBoolean("success"));
        // The values are nested under data, next to the top-level success flag.
        assertEquals("1.0", reply.getJSONObject("data").getString("version"));
        assertEquals(1, reply.getJSONObject("data").getInt("versionCode"));
    }

    /**
     * Pops the oldest service start not yet read, or returns null when none is left, so each test
     * reads the intents in the order its calls made them.
     */
    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void playInBackgroundStartsServiceOrRejectsBlankUrl() throws Exception {
        // Positions cross the bridge in seconds and reach the service in milliseconds: 12.5 s
        // becomes an EXTRA_POSITION of 12500.
        JSONObject reply = call("playInBackground", "{url: 'file:///lesson.mp3', position: 12.5, title: 'Lesson', speed: 1.5}");
        assertTrue(reply.getJSONObject("data").getBoolean("success"));
        assertEquals(12.5, reply.getJSONObject("data").getDouble("position"), 0);
        Intent intent = nextStartedService();
        assertEquals(PlaybackService.class.getName(), intent.getComponent().getClassName());
        assertEquals(PlaybackService.ACTION_PLAY_URL, intent.getAction());
        assertEquals("file:///lesson.mp3", intent.getStringExtra(PlaybackService.EXTRA_URL));
        assertEquals(12500, intent.getLongExtra(PlaybackService.EXTRA_POSITION, 0));
        assertEquals("Lesson", intent.getStringExtra(PlaybackService.EXTRA_TITLE));
        assertEquals(1.5f, intent.getFloatExtra(PlaybackService.EXTRA_SPEED, 0), 0);

        // A URL of only spaces counts as blank, so the call is rejected with an error and no
        // service start is queued.
        reply = call("playInBackground", "{url: '  '}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Video URL is required", reply.getJSONObject("error").getString("message"));
        assertNull(nextStartedService());
    }

    @Test
    public void controlsSendTheirActions() throws Exception {
        // Each row pairs a plugin method with the action its Intent must carry; each call's intent
        // is read before the next call is made.
        String[][] methods = {
            {"pauseBackground", PlaybackService.ACTION_PAUSE},
            {"stopBackground", PlaybackService.ACTION_STOP},
            {"muteBackground", PlaybackService.ACTION_MUTE},
            {"unmuteBackground", PlaybackService.ACTION_UNMUTE},
            {"hideNotification", PlaybackService.ACTION_HIDE_NOTIFICATION},
        };
        for (String[] method : methods) {
            assertTrue(call(method[0], "{}").getBoolean("success"));
            Intent intent = nextStartedService();
            assertEquals(PlaybackService.class.getName(), intent.getComponent().getClassName());
            assertEquals(method[1], intent.getAction());
        }
    }

    @Test
    public void seekBackgroundSendsMilliseconds() throws Exception {
        // 3.25 s is sent as 3250 ms.
        assertTrue(call("seekBackground", "{position: 3.25}").getBoolean("success"));
        Intent intent = nextStartedService();
        assertEquals(PlaybackService.ACTION_SEEK, intent.getAction());
        assertEquals(3250, intent.getLongExtra(PlaybackService.EXTRA_POSITION, 0));
    }

    @Test
    public void reportsStateOfThePlayingService() throws Exception {
        String url = PlaybackServiceTest.wav("state");
        call("playInBackground", "{url: '" + url + "', position: 1.5}");
        // The Intent the plugin sent is handed to a real PlaybackService, created and given one
        // start command, so getBackgroundState reads the state of a playing service.
        ServiceController<PlaybackService> service =
                Robolectric.buildService(PlaybackService.class, nextStartedService()).create().startCommand(0, 1);
        JSONObject state = call("getBackgroundState", "{}").getJSONObject("data");
        // The player may have moved on from 1.5 s by the time the state is read.
        double position = PlaybackService.getLastKnownPosition() / 1000.0;
        // The service is destroyed before the assertions, so it is released even when one of them
        // fails.
        service.destroy();
        assertEquals(url, state.getString("url"));
        // The reported position must equal the service's last known position converted to seconds,
        // and must not be earlier than the 1.5 s start.
        assertEquals(position, state.getDouble("position"), 0);
        assertTrue(position >= 1.5);
        assertFalse(state.getBoolean("muted"));
        // serverTime is compared with the test's own clock, allowing up to a minute of difference.
        assertTrue(Math.abs(System.currentTimeMillis() - state.getLong("serverTime")) < 60000);
    }
}
