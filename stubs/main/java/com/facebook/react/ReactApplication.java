// Stand-in for React Native's ReactApplication: the application that holds the bridge's host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
