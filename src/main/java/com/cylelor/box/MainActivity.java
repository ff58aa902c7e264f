package com.cylelor.box;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's launcher activity: Capacitor's web view with BackgroundAudioPlugin registered. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundAudioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
