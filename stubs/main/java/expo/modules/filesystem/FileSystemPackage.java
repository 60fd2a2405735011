// Stand-in for Expo's FileSystemPackage, which comes only as Gradle Android library sources.
package expo.modules.filesystem;

import org.unimodules.core.interfaces.Package;

public class FileSystemPackage implements Package {
}
