// Stand-in for Expo's PermissionsPackage, which comes only as Gradle Android library sources.
package expo.modules.permissions;

import org.unimodules.core.interfaces.Package;

public class PermissionsPackage implements Package {
}
