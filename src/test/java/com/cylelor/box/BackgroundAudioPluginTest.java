package com.cylelor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowWebView;

/** Calls BackgroundAudioPlugin through the bridge of the running MainActivity, as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioPluginTest {

    private Bridge bridge;

    @Before
    public void launchApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** Posts the call to the web view's androidBridge and returns the reply handed to window.Capacitor.fromNative. */
    private JSONObject call(String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", method).put("pluginId", "BackgroundAudio")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void startsAndReadsAppVersion() throws Exception {
        JSONObject reply = call("getAppVersion", "{}");
        assertTrue(reply.getBoolean("success"));
        assertEquals("1.0", reply.getJSONObject("data").getString("version"));
        assertEquals(1, reply.getJSONObject("data").getInt("versionCode"));
    }
}
