/*
 * Hands React Native a single SoundModule per application context and no views, so the host app
 * needs no more than this package in its list to reach the module.
 */
package com.galtavio.sound;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Added to the app's list of packages, it hands React Native the SoundModule.
 */
public class SoundPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list holds exactly one module, which is why the tests can take it with get(0) and
        // cast it.
        return Collections.<NativeModule>singletonList(new SoundModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
