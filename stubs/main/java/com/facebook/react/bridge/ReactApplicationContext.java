// Stand-in for React Native's ReactApplicationContext: the application's context and the activity
// that is current.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
    private volatile Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        // Only stores the activity; React Native also notifies its lifecycle listeners here.
        mCurrentActivity = activity;
    }
}
