/*
 * Exposes a Capacitor plugin named BackgroundAudio whose methods turn JavaScript calls into
 * explicit intents for PlaybackService, plus one lookup of the app's version. Each playback method
 * sets one of the service's action constants, adds any extras, and resolves the call as soon as
 * the intent is sent, without waiting for the service to act on it. Only playInBackground uses
 * startForegroundService on Android 8.0 and later; the other actions use plain startService.
 * getBackgroundState does not message the service and instead reads its static fields directly.
 */
package com.cylelor.box;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundAudio")
public class BackgroundAudioPlugin extends Plugin {

    @PluginMethod
    public void playInBackground(PluginCall call) {
        String url = call.getString("url");
        // The JavaScript side passes position in seconds, and a missing value means start from 0.
        Double position = call.getDouble("position", 0.0);
        String title = call.getString("title", "Pandora Box");
        Double speed = call.getDouble("speed", 1.0);

        // A blank or missing URL is rejected here, so the service's branch that resumes the last
        // URL is never reached from this method.
        if (url == null || url.trim().isEmpty()) {
            call.reject("Video URL is required");
            return;
        }

        // Seconds become whole milliseconds by truncation, for example 12.3456 s becomes 12345 ms,
        // which is the unit the service hands to the player.
        long positionMs = (long) (position * 1000);

        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PLAY_URL);
        intent.putExtra(PlaybackService.EXTRA_URL, url);
        intent.putExtra(PlaybackService.EXTRA_POSITION, positionMs);
        intent.putExtra(PlaybackService.EXTRA_TITLE, title);
        intent.putExtra(PlaybackService.EXTRA_SPEED, speed.floatValue());

        // From Android 8.0 a service started this way must call startForeground shortly
        // afterwards, and PlaybackService.playUrl does so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }

        // The returned position echoes the requested seconds, not a value read back from the
        // player.
        JSObject ret = new JSObject();
        ret.put("success", true);
        ret.put("position", position);
        call.resolve(ret);
    }

    @PluginMethod
    public void pauseBackground(PluginCall call) {
        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_PAUSE);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void stopBackground(PluginCall call) {
        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_STOP);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void seekBackground(PluginCall call) {
        // There is no URL here, and a missing position seeks to 0 ms.
        Double position = call.getDouble("position", 0.0);
        long positionMs = (long) (position * 1000);

        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_SEEK);
        intent.putExtra(PlaybackService.EXTRA_POSITION, positionMs);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void muteBackground(PluginCall call) {
        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_MUTE);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void unmuteBackground(PluginCall call) {
        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_UNMUTE);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void hideNotification(PluginCall call) {
        Intent intent = new Intent(getContext(), PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_HIDE_NOTIFICATION);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            String packageName = getContext().getPackageName();
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);
            ret.put("version", pInfo.versionName);
            // API 28 added the long version code; older releases only have the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ret.put("versionCode", pInfo.getLongVersionCode());
            } else {
                ret.put("versionCode", pInfo.versionCode);
            }
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not get app version", e);
        }
    }

    @PluginMethod
    public void getBackgroundState(PluginCall call) {
        JSObject ret = new JSObject();
        // The service stores milliseconds, so dividing by 1000.0 gives fractional seconds, for
        // example 12345 ms becomes 12.345. The static values are sampled every 250 ms and stay in
        // place after the service is destroyed, so serverTime lets the caller judge how old they
        // may be.
        ret.put("position", PlaybackService.getLastKnownPosition() / 1000.0);
        ret.put("url", PlaybackService.getLastKnownUrl());
        ret.put("muted", PlaybackService.getIsMuted());
        ret.put("serverTime", System.currentTimeMillis());
        call.resolve(ret);
    }
}
