// Stand-in for React Native's WritableNativeMap, which lives in a native library that the JVM
// can't load: a map that the bridge hands to JavaScript as an object.
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public String getString(String key) {
        return (String) mValues.get(key);
    }

    /**
     * The map as JavaScript sees it, in JSON.
     */
    @Override
    public String toString() {
        return new JSONObject(mValues).toString();
    }
}
