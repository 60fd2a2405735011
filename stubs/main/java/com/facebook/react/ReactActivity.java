// Stand-in for React Native's ReactActivity, which hosts the JavaScript app's views; here it only
// tells the bridge stand-in which activity is current, as React Native does on resume.
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public class ReactActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        // Unlike React Native's, this passes on only resume, never pause or destroy.
        super.onResume();
        ((ReactApplication) getApplication()).getReactNativeHost().getReactApplicationContext().onHostResume(this);
    }
}
