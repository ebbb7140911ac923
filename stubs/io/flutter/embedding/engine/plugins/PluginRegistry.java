// Stand-in for the Flutter embedding: the engine's plugins, their activity binding, and the
// activity results, new intents and view-destroy events that the activity forwards to them.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.ViewDestroyListener;
import io.flutter.view.FlutterNativeView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {
  private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private final List<ActivityResultListener> resultListeners = new ArrayList<>();
  private final List<NewIntentListener> intentListeners = new ArrayList<>();
  private final List<ViewDestroyListener> viewDestroyListeners = new ArrayList<>();
  private Activity activity;

  private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
    @Override
    public Activity getActivity() {
      return activity;
    }

    @Override
    public void addActivityResultListener(ActivityResultListener listener) {
      resultListeners.add(listener);
    }

    @Override
    public void addOnNewIntentListener(NewIntentListener listener) {
      intentListeners.add(listener);
    }
  };

  public PluginRegistry(Context applicationContext, FlutterEngine engine) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, engine.getDartExecutor(), engine.getRenderer());
  }

  public void add(FlutterPlugin plugin) {
    // A second plugin of the same class replaces the first, which is never detached; Flutter's
    // registry logs a warning and keeps the first.
    plugins.put(plugin.getClass(), plugin);
    plugin.onAttachedToEngine(pluginBinding);
    if (activity != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
    return plugins.get(pluginClass);
  }

  public FlutterPlugin.FlutterPluginBinding getPluginBinding() {
    return pluginBinding;
  }

  public void addViewDestroyListener(ViewDestroyListener listener) {
    viewDestroyListeners.add(listener);
  }

  /**
   * Attaching again does not detach the plugins from the previous activity first, as the engine
   * does.
   */
  public void attachToActivity(Activity activity) {
    this.activity = activity;
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
    resultListeners.clear();
    intentListeners.clear();
    activity = null;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean handled = false;
    for (ActivityResultListener listener : new ArrayList<>(resultListeners)) {
      handled |= listener.onActivityResult(requestCode, resultCode, data);
    }
    return handled;
  }

  public void onNewIntent(Intent intent) {
    for (NewIntentListener listener : new ArrayList<>(intentListeners)) {
      listener.onNewIntent(intent);
    }
  }

  /**
   * ActivityAware plugins are not detached from the activity before onDetachedFromEngine, unlike
   * the engine's destroy.
   */
  public void destroy() {
    for (ViewDestroyListener listener : new ArrayList<>(viewDestroyListeners)) {
      listener.onViewDestroy(new FlutterNativeView());
    }
    viewDestroyListeners.clear();
    for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
      plugin.onDetachedFromEngine(pluginBinding);
    }
    plugins.clear();
  }
}
