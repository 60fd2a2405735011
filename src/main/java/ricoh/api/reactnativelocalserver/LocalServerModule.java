/*
 * Exposes the server's fixed port to JavaScript as the constant PORT of the native module named
 * LocalServer. The constant map is built once in the constructor and then returned as an
 * unmodifiable view.
 */
package ricoh.api.reactnativelocalserver;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class LocalServerModule extends ReactContextBaseJavaModule {

  private final Map<String, Object> mConstants;

  LocalServerModule(ReactApplicationContext context) {
    super(context);

    Map<String, Object> constants = new HashMap<>();
    constants.put("PORT", PortFinder.PORT);
    mConstants = Collections.unmodifiableMap(constants);
  }

  @Nullable @Override public Map<String, Object> getConstants() {
    return mConstants;
  }

  @Override
  public String getName() {
    return "LocalServer";
  }
}
