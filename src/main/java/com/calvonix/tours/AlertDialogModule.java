/*
 * Shows a single-choice list dialog for React Native and reports the tapped index through a
 * callback. itemDialog creates an ItemDialogFragment, hands it the labels, title and callback
 * through setParams, and shows it on the current activity's support fragment manager. setParams
 * must run before show, because onCreateDialog reads the arguments Bundle that setParams sets.
 */
package com.calvonix.tours;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.Objects;

public class AlertDialogModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AlertDialogModule";
    private static final String DESTRUCTIVE_COLOR = "#fc5252";

    AlertDialogModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "AlertDialogAndroid";
    }

    @ReactMethod
    public void itemDialog(int currentValue, ReadableArray items, String title, Callback callback) {
        Log.i(TAG, "itemDialog");

        // Only a ReactActivity supplies the support fragment manager used here; with any other
        // activity, or none, nothing is shown and the callback is never invoked.
        Activity activity = getCurrentActivity();
        if (activity instanceof ReactActivity) {
            FragmentManager fragmentManager = ((ReactActivity) activity).getSupportFragmentManager();
            ItemDialogFragment fragment = new ItemDialogFragment();
            fragment.setParams(currentValue, items, title, callback);
            fragment.show(fragmentManager, "item_dialog");
        }
    }

    public static class ItemDialogFragment extends AppCompatDialogFragment {
        private static final String ARG_LABELS = "ARG_LABELS";
        private static final String ARG_TITLE = "ARG_TITLE";
        /**
         * Held only in this field and not in the arguments, so a recreated fragment has none and
         * taps are ignored by the null check.
         */
        private Callback mOnSelected;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());

            Bundle args = requireArguments();
            String title = args.getString(ARG_TITLE);
            if (title != null) {
                dialogBuilder.setTitle(title);
            }

            dialogBuilder.setItems(args.getCharSequenceArray(ARG_LABELS),
                    (dialog, which) -> {
                        if (mOnSelected != null) {
                            mOnSelected.invoke(which);
                        }
                    });

            return dialogBuilder.create();
        }

        @Override
        public void onPause() {
            super.onPause();

            // Dismisses whenever the host pauses, so the dialog does not stay up once its screen
            // is left.
            dismiss();
        }

        public void setParams(int currentValue, ReadableArray items, String title, Callback callback) {
            mOnSelected = callback;

            CharSequence[] array = new CharSequence[items.size()];
            for (int i = 0; i < items.size(); i++) {
                // A null entry in items throws NullPointerException here, before any arguments are
                // set.
                String label = Objects.requireNonNull(items.getString(i));
                // The current item is tinted with DESTRUCTIVE_COLOR, e.g. currentValue 1 colors
                // the second label, and a value outside 0 to size-1 colors none; every label is
                // parsed as HTML either way.
                if (i == currentValue) {
                    array[i] = HtmlCompat.fromHtml(String.format("<font color=\"%s\">%s</font>", DESTRUCTIVE_COLOR, label), HtmlCompat.FROM_HTML_MODE_COMPACT);
                } else {
                    array[i] = HtmlCompat.fromHtml(label, HtmlCompat.FROM_HTML_MODE_COMPACT);
                }
            }

            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putCharSequenceArray(ARG_LABELS, array);
            setArguments(args);
        }
    }
}
