/*
 * Tests VideoPlayerPlugin over the pandora.tv/videoPlayer channel with a simulated Dart side,
 * using a libVLC Media class that is given its clip data through Media.give. The static helpers
 * are shared with PlaybackServiceTest. create registers a clip, sends create, subscribes to the
 * player's event channel and waits for initialized. until reads that channel, and args builds
 * arguments keyed by textureId. media reads a private field of the media held by a player, found
 * through the plugin's static player table by reflection.
 */
package tv.pandora.vlcplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.SparseArray;
import com.weltabex.DartSide;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerPluginTest {
  static final String CH = "pandora.tv/videoPlayer";
  DartSide app;

  @Before
  public void launch() {
    app = DartSide.launch();
    assertNull(app.result(CH, "init", null));
  }

  static int fourcc(String s) {
    // Packs four characters into an int with the first character in the lowest byte, so "h264"
    // puts 'h' (0x68) in bits 0 to 7 and '4' (0x34) in bits 24 to 31.
    return s.charAt(0) | s.charAt(1) << 8 | s.charAt(2) << 16 | s.charAt(3) << 24;
  }

  /** Gives the clip at uri a 60 s title, a video track and an audio track, as the engine would read them. */
  static void giveClip(String uri) {
    // The tests rely on these values: duration 60000, codecs "h264,mp4a", width 1920, one video
    // track, and one audio track that later gets id 1.
    Media.give(uri, 60000, new MediaPlayer.Title[] {new MediaPlayer.Title(60000, "Main", false, false)},
        new IMedia.VideoTrack("h264", "h264", fourcc("h264"), 0, 0, 0, 0, null, null, 1080, 1920, 1, 1, 25, 1, 0, 0),
        new IMedia.AudioTrack("mp4a", "mp4a", fourcc("mp4a"), 1, 0, 0, 0, "eng", null, 2, 48000));
  }

  static Map<String, Object> createArgs(String uri, String title) {
    Map<String, Object> a = new HashMap<>();
    a.put("uri", uri);
    a.put("subtitleList", new ArrayList<String>());
    a.put("audioTrackList", new ArrayList<String>());
    a.put("options", new ArrayList<String>());
    // -1 for titleIdx and equalizerPreset selects none; hwDecode starts true, which
    // filtersEqualizerAndSnapshot checks again after resetting the filters.
    a.put("titleIdx", -1);
    a.put("hwDecode", true);
    a.put("equalizerPreset", -1);
    a.put("title", title);
    a.put("artist", "Artist");
    a.put("albumTitle", "Album");
    a.put("cover", "");
    a.put("audioAmp", 1.0);
    a.put("isVideo", true);
    return a;
  }

  /** Creates a player, listens to its events and waits for "initialized"; returns the texture id. */
  @SuppressWarnings("unchecked")
  static int create(DartSide app, String name, Map<String, Object>[] initialized) {
    // The clip lives under external storage, and its title "Title " plus name is what
    // PlaybackServiceTest expects in the notification and widget.
    String uri = "file://" + new File(Environment.getExternalStorageDirectory(), name).getPath();
    giveClip(uri);
    Map<String, Object> reply = (Map<String, Object>) app.result(CH, "create", createArgs(uri, "Title " + name));
    int id = ((Number) reply.get("textureId")).intValue();
    // The video texture is the player's texture id; the subtitle texture is a separate one that
    // must also exist.
    assertEquals(reply.get("textureId"), reply.get("videoTextureId"));
    assertNotNull(reply.get("subtitleTextureId"));
    // Subscribing before waiting matters, since until reads only from this per-player event
    // channel.
    app.listen(CH + "/videoEvents" + id, null);
    Map<String, Object> event = until(app, id, "initialized");
    // initialized is a one-slot out-parameter; passing null skips returning the event.
    if (initialized != null) initialized[0] = event;
    return id;
  }

  @SuppressWarnings("unchecked")
  static Map<String, Object> until(DartSide app, int id, String name) {
    // Up to 20 events are read, each with a 3000 ms wait. Events with other names are consumed and
    // dropped, so a test that needs two events must wait for them in the order they are sent.
    for (int i = 0; i < 20; i++) {
      Object event = app.nextEvent(CH + "/videoEvents" + id, 3000);
      if (event instanceof Map && name.equals(((Map<String, Object>) event).get("event"))) {
        return (Map<String, Object>) event;
      }
    }
    throw new AssertionError("no " + name);
  }

  static Map<String, Object> args(int id, Object... kv) {
    Map<String, Object> a = new HashMap<>();
    a.put("textureId", id);
    // kv must hold key, value pairs; an odd count throws at kv[i + 1].
    for (int i = 0; i < kv.length; i += 2) a.put((String) kv[i], kv[i + 1]);
    return a;
  }

  static Object field(Class<?> type, Object of, String name) throws Exception {
    // Reflection reaches private fields; with of null it reads a static field, as media does for
    // videoPlayers.
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(of);
  }

  /** What the stand-in media of player id keeps in the field. */
  @SuppressWarnings("unchecked")
  static Object media(int id, String name) throws Exception {
    // videoPlayers is a static SparseArray keyed by texture id.
    VideoPlayer player = ((SparseArray<VideoPlayer>) field(VideoPlayerPlugin.class, null, "videoPlayers")).get(id);
    return field(Media.class, player.getMediaPlayer().getMedia(), name);
  }

  Object call(int id, String method, Object... kv) {
    return app.result(CH, method, args(id, kv));
  }

  double json(Object reply, String key) throws Exception {
    return new JSONObject((String) reply).getDouble(key);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void createPlayPauseSeekAndDispose() throws Exception {
    Map<String, Object>[] init = new Map[1];
    int id = create(app, "clip.mp4", init);
    assertEquals(60000L, init[0].get("duration"));
    assertEquals("h264,mp4a", init[0].get("codecs"));
    assertEquals(1920, init[0].get("width"));
    assertEquals(1, init[0].get("videoTrackCount"));
    // With no username in the create arguments, the option is still added with an empty value.
    assertTrue(((List<?>) media(id, "options")).contains(":smb-user=")); // no username given

    assertEquals(60000L, call(id, "getDuration"));
    assertNull(call(id, "pause"));
    assertNull(call(id, "seekTo", "location", 30000, "fast", false));
    // A seek while paused still moves the position to 30000.
    assertEquals(30000L, call(id, "position"));
    assertEquals(true, new JSONObject((String) call(id, "isSeekable")).getBoolean("isSeekable"));
    // play with a location seeks there before playing, so the position becomes 45000.
    call(id, "play", "location", 45000);
    assertEquals(45000L, call(id, "position"));
    call(id, "setSpeed", "speed", 1.5);
    call(id, "setVolume", "volume", 0.5);
    call(id, "setLooping", "looping", true);
    assertEquals("Android VLC videoPlayer 1.0.0", app.result(CH, "version", null));
    assertNull(app.result(CH, "vlcSetOptions", new HashMap<>(Map.of("options", new ArrayList<>(Arrays.asList("--no-audio"))))));

    // Renderers: the engine finds none, so casting stays on the device.
    call(id, "startCastDiscovery");
    // With no renderer found, the device list is an empty map and reconnecting answers false.
    assertEquals(new HashMap<>(), call(id, "getCastDevices"));
    call(id, "startCasting", "device", "tv");
    assertEquals(false, call(id, "reconnectRenderer"));
    call(id, "stopCastDiscovery");

    // The native renderer puts a layout into the window; gestures scale it; dispose takes it away.
    call(id, "rendererChange", "type", 0);
    // Renderer type 0 adds a layout with view id 0 to the activity window.
    assertNotNull(app.activity.findViewById(0));
    call(id, "gestureScaleUpdate", "scale", 2.0, "moveX", 0.0, "moveY", 0.0, "pivotX", 0.0, "pivotY", 0.0);
    // A gesture scale of 2.0 sets the layout's scaleX to 2.
    assertEquals(2f, app.activity.findViewById(0).getScaleX(), 0f);
    call(id, "videoRatioChange", "type", 2);
    call(id, "stop");
    assertNull(call(id, "dispose"));
    // Dispose removes the layout, and any later call with this id fails.
    assertNull(app.activity.findViewById(0));
    Map<String, Object> reply = app.call(CH, "play", args(id, "location", 0));
    // app.call returns the error map in place of a result, so the error text can be checked.
    assertEquals("Unknown textureId", reply.get("error"));
  }

  @Test
  public void tracksSubtitlesTitlesAndCodecs() throws Exception {
    int id = create(app, "tracks.mkv", null);
    JSONArray audio = new JSONArray((String) call(id, "getAudioTracks"));
    assertEquals(2, audio.length()); // "Disable" and the audio track
    // The clip's only audio track has id 1, which follows the Disable entry at index 0.
    assertEquals(1, audio.getJSONObject(1).getInt("id"));
    // -1 disables audio; selecting 1 turns the track back on.
    call(id, "selectAudioTrack", "trackIdx", -1);
    call(id, "selectAudioTrack", "trackIdx", 1);
    assertEquals("[]", call(id, "getSubtitleTracks"));

    // An added .ass subtitle is selected at once and reported as ASS.
    call(id, "addSubtitleTrack", "uri", "file:///sdcard/tracks.ass");
    // The added subtitle becomes track 2 and is selected without a separate select call.
    assertEquals(2, ((Number) until(app, id, "subtitleTrackChanged").get("value")).intValue());
    assertEquals(true, until(app, id, "subtitleIsAss").get("value"));
    JSONArray subs = new JSONArray((String) call(id, "getSubtitleTracks"));
    // The track name is the file name taken from the URI.
    assertEquals("tracks.ass", subs.getJSONObject(1).getString("name"));
    call(id, "selectSubtitleTrack", "trackIdx", -1);
    call(id, "addAudioTrack", "uri", "file:///sdcard/dub.mp3");
    // Three entries: Disable, the clip's own track and the added dub.mp3.
    assertEquals(3, new JSONArray((String) call(id, "getAudioTracks")).length());

    call(id, "setSubtitleDelay", "delay", 500);
    call(id, "setAudioDelay", "delay", -200);
    call(id, "setSubtitleFontSize", "value", 20);
    call(id, "setSubtitleColor", "value", 0xFF0000);
    call(id, "setSubtitleBold", "value", true);
    call(id, "setEnableVideoTrack", "value", false);
    call(id, "setEnableVideoTrack", "value", true);
    call(id, "setTitle", "idx", 0);
    // The title duration comes from the 60000 ms Title given in giveClip.
    assertEquals(60000, new JSONArray((String) call(id, "getTitles")).getJSONObject(0).getLong("duration"));
    assertEquals(Arrays.asList("mp4a"), call(id, "getAudioCodecList", "path", "x"));
    // Without a path argument the codec list is null rather than empty.
    assertNull(call(id, "getAudioCodecList"));
  }

  @Test
  public void filtersEqualizerAndSnapshot() throws Exception {
    int id = create(app, "filters.mp4", null);
    // Any picture adjustment rebuilds the player without hardware decoding; neutral values bring it back.
    call(id, "setBrightness", "value", 1.5);
    call(id, "setContrast", "value", 1.2);
    call(id, "setHue", "value", 10.0);
    call(id, "setSaturation", "value", 0.8);
    call(id, "setGamma", "value", 1.1);
    // Any of the five adjustments turns hardware decoding off.
    assertFalse(new JSONObject((String) call(id, "isHwDecode")).getBoolean("isHwDecode"));
    assertEquals(1.5, json(call(id, "getBrightness"), "brightness"), 1e-6);
    assertEquals(1.2, json(call(id, "getContrast"), "contrast"), 1e-6);
    assertEquals(10.0, json(call(id, "getHue"), "hue"), 1e-6);
    assertEquals(0.8, json(call(id, "getSaturation"), "saturation"), 1e-6);
    assertEquals(1.1, json(call(id, "getGamma"), "gamma"), 1e-6);
    // Neutral values are 1.0 for these four and 0.0 for hue; all five must be neutral before
    // hardware decoding returns.
    for (String f : new String[] {"Brightness", "Contrast", "Saturation", "Gamma"}) call(id, "set" + f, "value", 1.0);
    call(id, "setHue", "value", 0.0);
    assertTrue(new JSONObject((String) call(id, "isHwDecode")).getBoolean("isHwDecode"));
    // The rebuilt media is checked as well as the reported flag.
    assertEquals(true, media(id, "hwDecoderEnabled"));

    JSONArray presets = new JSONArray((String) call(id, "getPresetEqualizer"));
    // Preset index 2 is named Club, and setting it gives band 2 an amp of 5.0.
    assertEquals("Club", presets.getJSONObject(2).getString("name"));
    assertEquals(10, new JSONArray((String) call(id, "getBandFrequency")).length());
    call(id, "setPresetEqualizer", "index", 2);
    assertEquals(5.0, json(call(id, "getAmp", "index", 2), "amp"), 1e-6);
    call(id, "setAmp", "index", 2, "amp", 7.5);
    // A manual setAmp replaces the preset's value for that band only.
    assertEquals(7.5, json(call(id, "getAmp", "index", 2), "amp"), 1e-6);
    call(id, "setPreAmp", "amp", 3.0);
    assertEquals(3.0, json(call(id, "getPreAmp"), "preAmp"), 1e-6);
    call(id, "setAudioAmp", "amp", 1.5);

    call(id, "doSnapshot");
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "weltabex");
    // The snapshot is named after the clip, with a filters- prefix and .jpg ending, in
    // Pictures/weltabex.
    String[] shots = dir.list((d, n) -> n.startsWith("filters-") && n.endsWith(".jpg"));
    assertEquals(1, shots.length);
    assertTrue(new File(dir, shots[0]).length() > 0);
  }
}
