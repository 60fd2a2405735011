// Stand-in for Expo's ImageLoaderPackage, which comes only as Gradle Android library sources.
package expo.modules.imageloader;

import org.unimodules.core.interfaces.Package;

public class ImageLoaderPackage implements Package {
}
