/*
 * Shadows SessionManager.start so that every session started in these tests, including a test's
 * own seeder, has its parameters changed before the real start runs. Sessions only open on the
 * loopback address, so peers must be connected by hand.
 */
package tv.pandora.pandora_torrent_client;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.swig.settings_pack.bool_types;
import org.libtorrent4j.swig.settings_pack.string_types;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Keeps the real libtorrent session of the runs on this machine: no DHT (its bootstrap hosts are
 * never asked), no local peer discovery, UPnP or NAT-PMP, listening on 127.0.0.1 only; and files are
 * read and written with plain file calls instead of memory maps, whose SIGSEGV handler would take
 * the JVM's own signals (Android chains them, a plain JVM does not).
 */
@Implements(value = SessionManager.class, isInAndroidSdk = false)
public class ShadowSessionManager {
  /**
   * The SessionManager instance this shadow stands over, handed to the reflector below.
   */
  @RealObject private SessionManager real;

  @Implementation
  protected void start(SessionParams params) {
    params.setPosixDiskIO();
    SettingsPack settings = params.getSettings();
    // Each flag is written through its native swig value.
    for (bool_types off : new bool_types[] {bool_types.enable_dht, bool_types.enable_lsd, bool_types.enable_upnp, bool_types.enable_natpmp}) {
      settings.setBoolean(off.swigValue(), false);
    }
    settings.setString(string_types.dht_bootstrap_nodes.swigValue(), "");
    // Port 0 lets the system choose a free port, so the chosen port has to be read back from the
    // session (listen_port).
    settings.setString(string_types.listen_interfaces.swigValue(), "127.0.0.1:0");
    // Calls the original start; a plain call to real.start would come back into this shadow.
    reflector(Real.class, real).start(params);
  }

  @ForType(SessionManager.class)
  interface Real {
    @Direct
    void start(SessionParams params);
  }
}
