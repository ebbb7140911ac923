// Stand-in for the Flutter embedding: the shim that gives a v1 plugin its Registrar on a v2 engine.
package io.flutter.embedding.engine.plugins.shim;

import android.content.Context;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry {
  private final FlutterEngine engine;

  public ShimPluginRegistry(FlutterEngine engine) {
    this.engine = engine;
  }

  public PluginRegistry.Registrar registrarFor(String pluginKey) {
    // A key already used is accepted again; Flutter's shim throws IllegalStateException for it.
    return new PluginRegistry.Registrar() {
      @Override
      public Context context() {
        return engine.getPlugins().getPluginBinding().getApplicationContext();
      }

      @Override
      public BinaryMessenger messenger() {
        return engine.getDartExecutor();
      }

      @Override
      public PluginRegistry.Registrar addViewDestroyListener(PluginRegistry.ViewDestroyListener listener) {
        engine.getPlugins().addViewDestroyListener(listener);
        return this;
      }
    };
  }
}
