// Stand-in for the Flutter embedding: an engine that runs no Dart code. It holds the messenger, the
// plugins and the textures, and remembers the initial route that the activity gives it.
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PluginRegistry plugins;
  private final AtomicLong nextTextureId = new AtomicLong();
  private String initialRoute;

  private final TextureRegistry textureRegistry = () -> {
    final long id = nextTextureId.getAndIncrement();
    final SurfaceTexture texture = new SurfaceTexture(false);
    return new TextureRegistry.SurfaceTextureEntry() {
      @Override
      public SurfaceTexture surfaceTexture() {
        return texture;
      }

      @Override
      public long id() {
        return id;
      }

      @Override
      public void release() {
        texture.release();
      }
    };
  };

  public FlutterEngine(Context context) {
    plugins = new PluginRegistry(context.getApplicationContext(), this);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }

  public TextureRegistry getRenderer() {
    return textureRegistry;
  }

  public String getInitialRoute() {
    return initialRoute;
  }

  public void setInitialRoute(String initialRoute) {
    this.initialRoute = initialRoute;
  }

  /**
   * Only the plugins are torn down here; Flutter's engine also shuts down its Dart executor and
   * native resources.
   */
  public void destroy() {
    plugins.destroy();
  }
}
