/*
 * Attaches the app's plugins to one engine: four are added straight to the engine's plugin
 * registry, and one registrar-style plugin registers through a shim registrar keyed by its class
 * name.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry;

/**
 * Registers every plugin of the app on the engine, as the Flutter tool generates it.
 */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    // The shim wraps the engine so a plugin that expects a registrar can still attach to it.
    ShimPluginRegistry shimPluginRegistry = new ShimPluginRegistry(flutterEngine);
    flutterEngine.getPlugins().add(new tv.pandora.vlcplayer.VlcPlayerPlugin());
    flutterEngine.getPlugins().add(new com.weltabex.and_receive_intent.AndReceiveIntentPlugin());
    flutterEngine.getPlugins().add(new com.selbeVio.flutterShareItPlugin.share_it.ShareItPlugin());
    flutterEngine.getPlugins().add(new com.weltabex.ytplugin.yt_plugin.YtPlugin());
    tv.pandora.pandora_torrent_client.PandoraTorrentClientPlugin.registerWith(
        shimPluginRegistry.registrarFor("tv.pandora.pandora_torrent_client.PandoraTorrentClientPlugin"));
  }
}
