/*
 * A React Native activity that keeps every ReactActivity default.
 */
package com.calvonix.tours;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
