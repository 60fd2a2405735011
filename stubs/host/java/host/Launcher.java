// Stand-in for the Android device and for React Native's JavaScript side. It starts the app under
// Robolectric as Android would (the application, then MainActivity created and resumed) and prints
// the LocalServer module's PORT constant. Then it reads calls from standard input, one a line:
//   Module.method [JSON arguments]   calls that @ReactMethod of the registered module
//   tap N                            taps row N of the item dialog shown
// and prints what a Promise resolves or rejects or a Callback receives, and the title and rows of
// an item dialog shown. The local server serves until the input ends.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvonix.tours.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        System.out.println("LocalServer " + ((ReactContextBaseJavaModule) host.getNativeModule("LocalServer")).getConstants());

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        Dialog shown = null;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            try {
                if (line.startsWith("tap ")) {
                    ListView listView = ((AlertDialog) shown).getListView();
                    shadowOf(listView).performItemClick(Integer.parseInt(line.substring(4).trim()));
                } else if (!line.isEmpty()) {
                    call(host, line);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != shown && dialog instanceof AlertDialog && dialog.isShowing()) {
                shown = dialog;
                print((AlertDialog) dialog);
            }
        }
    }

    private static void call(ReactNativeHost host, String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        int dot = parts[0].lastIndexOf('.');
        NativeModule module = host.getNativeModule(parts[0].substring(0, dot));
        if (module == null) {
            throw new IllegalArgumentException("no module " + parts[0].substring(0, dot));
        }
        JSONArray arguments = new JSONArray(parts.length > 1 ? parts[1] : "[]");
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(parts[0].substring(dot + 1)) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = argument(types[i], arguments, i);
                }
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + parts[0]);
    }

    private static Object argument(Class<?> type, JSONArray arguments, int index) throws Exception {
        if (type == Promise.class) {
            return new Promise() {
                @Override
                public void resolve(Object value) {
                    System.out.println("resolved: " + value);
                }

                @Override
                public void reject(Throwable throwable) {
                    System.out.println("rejected: " + throwable);
                }
            };
        }
        if (type == Callback.class) {
            return (Callback) args -> System.out.println("callback: " + Arrays.toString(args));
        }
        if (type == ReadableArray.class) {
            JSONArray array = arguments.getJSONArray(index);
            Object[] values = new Object[array.length()];
            for (int i = 0; i < values.length; i++) {
                // Every element becomes its string form here, numbers and booleans included,
                // whereas React Native's bridge keeps each element's JavaScript type.
                values[i] = array.isNull(i) ? null : array.get(i).toString();
            }
            return JavaOnlyArray.of(values);
        }
        if (type == int.class) {
            return arguments.getInt(index);
        }
        // Any other parameter type, such as boolean or double, is handed a string here, which
        // invoke rejects, while React Native converts the argument to the declared type.
        return arguments.isNull(index) ? null : arguments.getString(index);
    }

    private static void print(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        System.out.println("dialog: " + (title == null ? "" : title.getText()));
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            CharSequence row = (CharSequence) adapter.getItem(i);
            String color = "";
            if (row instanceof Spanned) {
                for (ForegroundColorSpan span : ((Spanned) row).getSpans(0, row.length(), ForegroundColorSpan.class)) {
                    color = String.format(" (color #%06x)", span.getForegroundColor() & 0xffffff);
                }
            }
            System.out.println("  " + i + ": " + row + color);
        }
    }
}
