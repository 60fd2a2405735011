/*
 * Registers two native modules with React Native, the album writer and the alert dialog, and
 * registers no view managers.
 */
package com.calvonix.tours;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ToursPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new pair of modules, each bound to the context it is given.
        return Arrays.<NativeModule>asList(
                new AlbumWriterModule(reactContext),
                new AlertDialogModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
