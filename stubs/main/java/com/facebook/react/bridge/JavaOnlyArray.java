// Stand-in for React Native's JavaOnlyArray: a ReadableArray made in Java, as the bridge makes one
// from JavaScript's arguments.
package com.facebook.react.bridge;

public class JavaOnlyArray implements ReadableArray {
    private final Object[] mValues;

    private JavaOnlyArray(Object[] values) {
        mValues = values;
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(values.clone());
    }

    @Override
    public int size() {
        // Only size and getString exist here; React Native's ReadableArray also has typed getters
        // for other values.
        return mValues.length;
    }

    @Override
    public String getString(int index) {
        return (String) mValues[index];
    }
}
