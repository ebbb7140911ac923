// Stand-in for the Flutter embedding: an activity that hosts a FlutterEngine. It creates the engine in
// onCreate, lets the subclass configure it, attaches the ActivityAware plugins, forwards activity results
// and new intents to their listeners, and tears the engine down in onDestroy. No Flutter view is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    flutterEngine.setInitialRoute(getInitialRoute());
    configureFlutterEngine(flutterEngine);
    flutterEngine.getPlugins().attachToActivity(this);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  /**
   * Always opaque here and render mode always surface, whereas the Flutter embedding reads the
   * background mode from the intent and uses texture rendering for transparent.
   */
  protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
    return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
  }

  protected RenderMode getRenderMode() {
    return RenderMode.surface;
  }

  protected String getInitialRoute() {
    return getIntent().getStringExtra("route");
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    flutterEngine.getPlugins().onNewIntent(intent);
  }

  @Override
  protected void onDestroy() {
    flutterEngine.getPlugins().detachFromActivity();
    cleanUpFlutterEngine(flutterEngine);
    flutterEngine.destroy();
    super.onDestroy();
  }
}
