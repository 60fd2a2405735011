// Stand-in for unimodules' Package: an Expo package that the app registers. Expo's packages come
// only as Gradle Android library sources, which can't be built here.
package org.unimodules.core.interfaces;

public interface Package {
}
