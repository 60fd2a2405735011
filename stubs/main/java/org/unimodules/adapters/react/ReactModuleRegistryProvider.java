// Stand-in for unimodules' ReactModuleRegistryProvider: holds the Expo packages that the app
// registers.
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ReactModuleRegistryProvider {
    private final List<Package> mPackages;

    public ReactModuleRegistryProvider(List<Package> packages, List<?> singletonModules) {
        mPackages = packages;
    }
}
