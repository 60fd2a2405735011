/*
 * Returns a fixed list of five Expo module packages, creating new package instances on each call
 * to getPackageList.
 */
package com.calvonix.tours.generated;

import expo.modules.constants.ConstantsPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.keepawake.KeepAwakePackage;
import expo.modules.permissions.PermissionsPackage;

import org.unimodules.core.interfaces.Package;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
    public List<Package> getPackageList() {
        // Arrays.asList gives a fixed-size list, so callers can't add or remove packages from it.
        return Arrays.<Package>asList(
            new ConstantsPackage(),
            new FileSystemPackage(),
            new ImageLoaderPackage(),
            new KeepAwakePackage(),
            new PermissionsPackage()
        );
    }
}
