// Stand-in for Expo's ConstantsPackage, which comes only as Gradle Android library sources.
package expo.modules.constants;

import org.unimodules.core.interfaces.Package;

public class ConstantsPackage implements Package {
}
