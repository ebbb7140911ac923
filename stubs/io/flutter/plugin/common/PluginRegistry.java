// Stand-in for the Flutter embedding: the listener types and the v1 Registrar that the plugins use.
package io.flutter.plugin.common;

import android.content.Context;
import android.content.Intent;
import io.flutter.view.FlutterNativeView;

public interface PluginRegistry {
  /**
   * Narrower than Flutter's Registrar, which also gives the activity and textures.
   */
  interface Registrar {
    Context context();

    BinaryMessenger messenger();

    Registrar addViewDestroyListener(ViewDestroyListener listener);
  }

  interface ViewDestroyListener {
    boolean onViewDestroy(FlutterNativeView view);
  }

  interface ActivityResultListener {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }

  interface NewIntentListener {
    boolean onNewIntent(Intent intent);
  }
}
