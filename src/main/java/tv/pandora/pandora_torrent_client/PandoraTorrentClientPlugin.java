/*
 * Connects a PandoraTorrentClient to Flutter through the older Registrar API, using one client
 * instance as both the event stream handler and the Messages.TorrentClientApi implementation. When
 * the Flutter view is destroyed on Android 9 or later, the process is killed unless an initialized
 * service reports a running server. If the process survives, the service is told Flutter has
 * detached.
 */
package tv.pandora.pandora_torrent_client;

import android.os.Build;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.PluginRegistry;

public class PandoraTorrentClientPlugin {
  private PandoraTorrentClient client = null;
  private EventChannel eventChannel = null;

  public static void registerWith(PluginRegistry.Registrar registrar) {
    final PandoraTorrentClientPlugin plugin = new PandoraTorrentClientPlugin();
    plugin.client = new PandoraTorrentClient( registrar.context() );
    plugin.eventChannel = new EventChannel( registrar.messenger(), "tv.pandora.torrent_client_plugin.eventchannel" );
    plugin.eventChannel.setStreamHandler( plugin.client );
    Messages.TorrentClientApi.setup( registrar.messenger(), plugin.client );
    registrar.addViewDestroyListener( (view) -> {
      int os_ver = android.os.Build.VERSION.SDK_INT; // android 9 => 28 , android 10 => 29
      if ( plugin.client.isServiceInitialized() ) {
        // A running server keeps the process alive, so the kill happens only when the server is
        // stopped.
        if ( plugin.client.mService.isServerRunning() == false ) {
          if ( os_ver >= Build.VERSION_CODES.P )
            android.os.Process.killProcess( android.os.Process.myPid() );
        }
      } else {
          if ( os_ver >= Build.VERSION_CODES.P )
            android.os.Process.killProcess( android.os.Process.myPid() );
      }
      // Reached only when the process was not killed above.
      if ( plugin.client.isServiceInitialized() )
        plugin.client.mService.flutterAttached( false );
      // Returning false tells Flutter this plugin does not adopt the destroyed native view.
      return false;
    });
  }
}
