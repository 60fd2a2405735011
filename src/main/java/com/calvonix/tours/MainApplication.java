/*
 * Sets up the app process, which holds one React Native host and starts the local server. The
 * host's native packages are the app's own modules, the local server's modules and the unimodules
 * adapter. The adapter gets its modules from the shared registry provider field.
 */
package com.calvonix.tours;

import android.app.Application;

import com.calvonix.tours.generated.BasePackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

import ricoh.api.reactnativelocalserver.LocalServer;
import ricoh.api.reactnativelocalserver.LocalServerPackage;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Built once from a new BasePackageList, with null passed as the second argument as it stands.
     */
    private final ReactModuleRegistryProvider mModuleRegistryProvider =
            new ReactModuleRegistryProvider(new BasePackageList().getPackageList(), null);

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new ToursPackage(),
                    new LocalServerPackage(),
                    new ModuleRegistryAdapter(mModuleRegistryProvider));
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The server is started in onCreate, so it is already running before any JavaScript code
        // asks for it.
        new LocalServer.Builder(this, false).build().start();
    }
}
