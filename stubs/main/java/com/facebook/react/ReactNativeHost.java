// Stand-in for React Native's ReactNativeHost. React Native's bridge loads native libraries that
// the JVM can't; this one makes the context and the modules of the registered packages in Java.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private final Map<String, NativeModule> mNativeModules = new HashMap<>();
    private ReactApplicationContext mReactApplicationContext;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /**
     * Made at first use, with the modules of every package that getPackages registers.
     */
    public synchronized ReactApplicationContext getReactApplicationContext() {
        if (mReactApplicationContext == null) {
            mReactApplicationContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(mReactApplicationContext)) {
                    // A later module with a taken name replaces the earlier one, where React
                    // Native refuses the clash unless override is allowed.
                    mNativeModules.put(module.getName(), module);
                }
            }
        }
        return mReactApplicationContext;
    }

    /**
     * The module that JavaScript reaches under this name, or null.
     */
    public synchronized NativeModule getNativeModule(String name) {
        getReactApplicationContext();
        return mNativeModules.get(name);
    }
}
