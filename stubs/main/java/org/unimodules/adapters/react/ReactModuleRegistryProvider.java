// Stand-in for unimodules' ReactModuleRegistryProvider: takes the Expo packages that the app
// registers, which the stand-in packages need no registry for.
package org.unimodules.adapters.react;

import org.unimodules.core.interfaces.Package;

import java.util.List;

public class ReactModuleRegistryProvider {
    public ReactModuleRegistryProvider(List<Package> packages, List<?> singletonModules) {
    }
}
