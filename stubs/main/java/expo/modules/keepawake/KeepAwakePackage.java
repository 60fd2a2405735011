// Stand-in for Expo's KeepAwakePackage, which comes only as Gradle Android library sources.
package expo.modules.keepawake;

import org.unimodules.core.interfaces.Package;

public class KeepAwakePackage implements Package {
}
