// Stand-in for unimodules' ModuleRegistryAdapter: hands the Expo packages to React Native. The
// stand-in packages export no modules and no views.
package org.unimodules.adapters.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class ModuleRegistryAdapter implements ReactPackage {
    /**
     * Ignores the provider, which unimodules builds its exported modules from.
     */
    public ModuleRegistryAdapter(ReactModuleRegistryProvider moduleRegistryProvider) {
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
