// Written in this project from its callers (PandoraTorrentClientPlugin, PandoraTorrentClient, NotificationService),
// in the form of Pigeon's (v0.1.x) Java output: https://pub.dev/packages/pigeon

package tv.pandora.pandora_torrent_client;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.List;

/** The torrent client's pigeon messages and its TorrentClientApi channels. */
@SuppressWarnings("unused")
public class Messages {

  /** Data sent in messages. */
  public static class SessionStartMessage {
    /**
     * Ignores the map entirely, even a null one, and returns an empty instance, since sessionStart
     * carries no fields; the handler still casts the incoming message to HashMap before calling
     * this.
     */
    static SessionStartMessage fromMap(HashMap map) {
      SessionStartMessage fromMapResult = new SessionStartMessage();
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class SessionStartResultMessage {
    /**
     * Always an empty map, so the sessionStart reply's "result" entry holds no fields and only
     * tells Flutter that the implementation called success.
     */
    HashMap toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      return toMapResult;
    }
  }

  /** Data sent in messages. */
  public static class SessionStopResultMessage {
    /**
     * Empty in the same way: the sessionStop reply carries no data, only the fact that success was
     * invoked on its callback.
     */
    HashMap toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      return toMapResult;
    }
  }

  /** Data sent in messages. */
  public static class FetchMagnetMessage {
    /**
     * Filled by fromMap from the "magnetUri" key; the field stays null when the key is missing,
     * and nothing here checks its format.
     */
    private String magnetUri;
    /**
     * The public getters and setters are for the implementation; fromMap bypasses them and writes
     * the private fields directly.
     */
    public String getMagnetUri() { return magnetUri; }
    public void setMagnetUri(String setterArg) { this.magnetUri = setterArg; }

    private String saveDir;
    public String getSaveDir() { return saveDir; }
    public void setSaveDir(String setterArg) { this.saveDir = setterArg; }

    /**
     * Each key is read and cast to String: a missing key leaves the field null, and a value of any
     * other type throws ClassCastException, which the calling channel handler turns into an error
     * reply.
     */
    static FetchMagnetMessage fromMap(HashMap map) {
      FetchMagnetMessage fromMapResult = new FetchMagnetMessage();
      Object magnetUri = map.get("magnetUri");
      fromMapResult.magnetUri = (String)magnetUri;
      Object saveDir = map.get("saveDir");
      fromMapResult.saveDir = (String)saveDir;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class FetchTorrentFileMessage {
    private String torrentFilePath;
    public String getTorrentFilePath() { return torrentFilePath; }
    public void setTorrentFilePath(String setterArg) { this.torrentFilePath = setterArg; }

    private String saveDir;
    public String getSaveDir() { return saveDir; }
    public void setSaveDir(String setterArg) { this.saveDir = setterArg; }

    /**
     * Mirrors FetchMagnetMessage.fromMap with "torrentFilePath" in place of "magnetUri"; both
     * fetch calls share the saveDir key and both answer with a TorrentInfoMessage.
     */
    static FetchTorrentFileMessage fromMap(HashMap map) {
      FetchTorrentFileMessage fromMapResult = new FetchTorrentFileMessage();
      Object torrentFilePath = map.get("torrentFilePath");
      fromMapResult.torrentFilePath = (String)torrentFilePath;
      Object saveDir = map.get("saveDir");
      fromMapResult.saveDir = (String)saveDir;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class TorrentInfoMessage {
    /**
     * Reply-only message: it has toMap but no fromMap, so the implementation builds it and passes
     * it to success for fetchMagnet or fetchTorrentFile.
     */
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    private String name;
    public String getName() { return name; }
    public void setName(String setterArg) { this.name = setterArg; }

    /**
     * Long lets totals above 2,147,483,647 be held, which an int field could not.
     */
    private Long totalSize;
    public Long getTotalSize() { return totalSize; }
    public void setTotalSize(Long setterArg) { this.totalSize = setterArg; }

    private Long fileCount;
    public Long getFileCount() { return fileCount; }
    public void setFileCount(Long setterArg) { this.fileCount = setterArg; }

    /**
     * Entries are untyped Objects; toMap passes the list reference through unchanged, so each
     * entry is sent exactly as the implementation stored it.
     */
    private List<Object> files;
    public List<Object> getFiles() { return files; }
    public void setFiles(List<Object> setterArg) { this.files = setterArg; }

    /**
     * Every field is put even when null, so the map always has all five keys; a missing name shows
     * up on the Flutter side as a null entry, not an absent one.
     */
    HashMap toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("hash", hash);
      toMapResult.put("name", name);
      toMapResult.put("totalSize", totalSize);
      toMapResult.put("fileCount", fileCount);
      toMapResult.put("files", files);
      return toMapResult;
    }
  }

  /** Data sent in messages. */
  public static class AddTorrentSessionMessage {
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    private List<Object> prioritys;
    public List<Object> getPrioritys() { return prioritys; }
    public void setPrioritys(List<Object> setterArg) { this.prioritys = setterArg; }

    /**
     * A directory string that travels with the hash and priorities in one addTorrentSession call;
     * null when the key is omitted.
     */
    private String saveMoveDir;
    public String getSaveMoveDir() { return saveMoveDir; }
    public void setSaveMoveDir(String setterArg) { this.saveMoveDir = setterArg; }

    static AddTorrentSessionMessage fromMap(HashMap map) {
      AddTorrentSessionMessage fromMapResult = new AddTorrentSessionMessage();
      Object hash = map.get("hash");
      fromMapResult.hash = (String)hash;
      Object prioritys = map.get("prioritys");
      // The cast only checks at run time that the value is a List; its elements are not inspected,
      // so a wrongly typed entry surfaces later, where the implementation reads it.
      fromMapResult.prioritys = (List<Object>)prioritys;
      Object saveMoveDir = map.get("saveMoveDir");
      // saveMoveDir is null when the key is absent; nothing here falls back to another directory.
      fromMapResult.saveMoveDir = (String)saveMoveDir;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class TorrentRemoveMessage {
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    /**
     * Long, not int, because numbers from the message can arrive as either Integer or Long and
     * both fit in a long.
     */
    private Long option;
    public Long getOption() { return option; }
    public void setOption(Long setterArg) { this.option = setterArg; }

    /**
     * Both keys are optional as far as this code goes: each absent key simply leaves its field
     * null.
     */
    static TorrentRemoveMessage fromMap(HashMap map) {
      TorrentRemoveMessage fromMapResult = new TorrentRemoveMessage();
      Object hash = map.get("hash");
      fromMapResult.hash = (String)hash;
      Object option = map.get("option");
      // An Integer is widened to long, so 2 becomes 2L; a Long passes as is; null stays null; any
      // other type, such as a Double, throws ClassCastException.
      fromMapResult.option = (option == null) ? null : ((option instanceof Integer) ? (long)(Integer)option : (Long)option);
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class TorrentTaskMessage {
    /**
     * One hash and nothing else; this message is the argument of resumeTorrentTask,
     * pauseTorrentTask, saveResumeData and clearSeqDownload.
     */
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    static TorrentTaskMessage fromMap(HashMap map) {
      TorrentTaskMessage fromMapResult = new TorrentTaskMessage();
      Object hash = map.get("hash");
      // A missing "hash" yields a null hash; the handler does not reject it, so the implementation
      // receives null.
      fromMapResult.hash = (String)hash;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class RenameFileMessage {
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    /**
     * Carried as Long like every numeric field of these messages, so small and large values share
     * one type.
     */
    private Long index;
    public Long getIndex() { return index; }
    public void setIndex(Long setterArg) { this.index = setterArg; }

    private String name;
    public String getName() { return name; }
    public void setName(String setterArg) { this.name = setterArg; }

    static RenameFileMessage fromMap(HashMap map) {
      RenameFileMessage fromMapResult = new RenameFileMessage();
      Object hash = map.get("hash");
      fromMapResult.hash = (String)hash;
      Object index = map.get("index");
      // Same Integer-or-Long widening as TorrentRemoveMessage: an index 0 sent as Integer arrives
      // as 0L.
      fromMapResult.index = (index == null) ? null : ((index instanceof Integer) ? (long)(Integer)index : (Long)index);
      Object name = map.get("name");
      fromMapResult.name = (String)name;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class PriorityChangeMessage {
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    private Long index;
    public Long getIndex() { return index; }
    public void setIndex(Long setterArg) { this.index = setterArg; }

    /**
     * Stored as Long whatever width it arrived in; no range check here limits it to any set of
     * values.
     */
    private Long priority;
    public Long getPriority() { return priority; }
    public void setPriority(Long setterArg) { this.priority = setterArg; }

    /**
     * index and priority are widened independently, so one may arrive as Integer and the other as
     * Long and both still end up as Long.
     */
    static PriorityChangeMessage fromMap(HashMap map) {
      PriorityChangeMessage fromMapResult = new PriorityChangeMessage();
      Object hash = map.get("hash");
      fromMapResult.hash = (String)hash;
      Object index = map.get("index");
      fromMapResult.index = (index == null) ? null : ((index instanceof Integer) ? (long)(Integer)index : (Long)index);
      Object priority = map.get("priority");
      fromMapResult.priority = (priority == null) ? null : ((priority instanceof Integer) ? (long)(Integer)priority : (Long)priority);
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class MoveSaveLocationMessage {
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    /**
     * A plain string; nothing here checks that it names an existing directory.
     */
    private String movePath;
    public String getMovePath() { return movePath; }
    public void setMovePath(String setterArg) { this.movePath = setterArg; }

    static MoveSaveLocationMessage fromMap(HashMap map) {
      MoveSaveLocationMessage fromMapResult = new MoveSaveLocationMessage();
      Object hash = map.get("hash");
      fromMapResult.hash = (String)hash;
      Object movePath = map.get("movePath");
      fromMapResult.movePath = (String)movePath;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class FastResumeRequestMessage {
    /**
     * Opaque bytes handed through unchanged; this is the only incoming message here that carries
     * binary data.
     */
    private byte[] data;
    public byte[] getData() { return data; }
    public void setData(byte[] setterArg) { this.data = setterArg; }

    static FastResumeRequestMessage fromMap(HashMap map) {
      FastResumeRequestMessage fromMapResult = new FastResumeRequestMessage();
      Object data = map.get("data");
      // The cast keeps the same array object the map held, so no copy is made before the
      // implementation sees it.
      fromMapResult.data = (byte[])data;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class FastResumeFilePathsMessage {
    /**
     * Reply-only list of paths for getFastResumeFileList; entries are untyped and sent exactly as
     * stored.
     */
    private List<Object> paths;
    public List<Object> getPaths() { return paths; }
    public void setPaths(List<Object> setterArg) { this.paths = setterArg; }

    HashMap toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      // A null list is sent as a null "paths" entry rather than as an empty list.
      toMapResult.put("paths", paths);
      return toMapResult;
    }
  }

  /** Data sent in messages. */
  public static class RequestStreamUrlMessage {
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    private Long fileIndex;
    public Long getFileIndex() { return fileIndex; }
    public void setFileIndex(Long setterArg) { this.fileIndex = setterArg; }

    /**
     * hash and fileIndex are read independently; either one missing still yields a message, with
     * that field null.
     */
    static RequestStreamUrlMessage fromMap(HashMap map) {
      RequestStreamUrlMessage fromMapResult = new RequestStreamUrlMessage();
      Object hash = map.get("hash");
      fromMapResult.hash = (String)hash;
      Object fileIndex = map.get("fileIndex");
      // fileIndex is widened from Integer like every other Long field, so 3 arrives as 3L.
      fromMapResult.fileIndex = (fileIndex == null) ? null : ((fileIndex instanceof Integer) ? (long)(Integer)fileIndex : (Long)fileIndex);
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class GetStreamUrlMessage {
    private String streamUrl;
    public String getStreamUrl() { return streamUrl; }
    public void setStreamUrl(String setterArg) { this.streamUrl = setterArg; }

    /**
     * Produced synchronously by getStreamUrl; a null URL still puts the "streamUrl" key, with a
     * null value.
     */
    HashMap toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("streamUrl", streamUrl);
      return toMapResult;
    }
  }

  /** Data sent in messages. */
  public static class ShowNotificationMessage {
    /**
     * Only the id is numeric; title and content are plain String casts that allow null.
     */
    private String title;
    public String getTitle() { return title; }
    public void setTitle(String setterArg) { this.title = setterArg; }

    private String content;
    public String getContent() { return content; }
    public void setContent(String setterArg) { this.content = setterArg; }

    private Long id;
    public Long getId() { return id; }
    public void setId(Long setterArg) { this.id = setterArg; }

    static ShowNotificationMessage fromMap(HashMap map) {
      ShowNotificationMessage fromMapResult = new ShowNotificationMessage();
      Object title = map.get("title");
      fromMapResult.title = (String)title;
      Object content = map.get("content");
      fromMapResult.content = (String)content;
      Object id = map.get("id");
      // id arrives as Integer or Long and is stored as Long, so Integer 7 becomes 7L.
      fromMapResult.id = (id == null) ? null : ((id instanceof Integer) ? (long)(Integer)id : (Long)id);
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class HideNotificationMessage {
    /**
     * Reads nothing from the map; hideNotification gets an empty message, so Flutter names no
     * notification id in this call.
     */
    static HideNotificationMessage fromMap(HashMap map) {
      HideNotificationMessage fromMapResult = new HideNotificationMessage();
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class UpdateNotificationMessage {
    /**
     * Same title, content and id as ShowNotificationMessage, plus a progress value.
     */
    private String title;
    public String getTitle() { return title; }
    public void setTitle(String setterArg) { this.title = setterArg; }

    private String content;
    public String getContent() { return content; }
    public void setContent(String setterArg) { this.content = setterArg; }

    private Long id;
    public Long getId() { return id; }
    public void setId(Long setterArg) { this.id = setterArg; }

    private Double progress;
    public Double getProgress() { return progress; }
    public void setProgress(Double setterArg) { this.progress = setterArg; }

    static UpdateNotificationMessage fromMap(HashMap map) {
      UpdateNotificationMessage fromMapResult = new UpdateNotificationMessage();
      Object title = map.get("title");
      fromMapResult.title = (String)title;
      Object content = map.get("content");
      fromMapResult.content = (String)content;
      Object id = map.get("id");
      fromMapResult.id = (id == null) ? null : ((id instanceof Integer) ? (long)(Integer)id : (Long)id);
      Object progress = map.get("progress");
      // Unlike id, progress is cast straight to Double with no widening, so it must arrive as a
      // Double or be absent; an Integer value throws ClassCastException and the call gets an error
      // reply.
      fromMapResult.progress = (Double)progress;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class ServerRunningResultMessage {
    /**
     * Reply-only flag; isServerRunning passes an instance to success, and toMap sends it under the
     * "result" key.
     */
    private Boolean result;
    public Boolean getResult() { return result; }
    public void setResult(Boolean setterArg) { this.result = setterArg; }

    HashMap toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("result", result);
      return toMapResult;
    }
  }

  /** Data sent in messages. */
  public static class BackgroundModeMessage {
    /**
     * Used in both directions: getBackgroundMode replies with it through toMap and
     * setBackgroundMode receives it through fromMap, under the same "value" key.
     */
    private Boolean value;
    public Boolean getValue() { return value; }
    public void setValue(Boolean setterArg) { this.value = setterArg; }

    HashMap toMap() {
      HashMap<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("value", value);
      return toMapResult;
    }
    /**
     * A missing "value" gives a null Boolean, which reaches setBackgroundMode as is rather than
     * defaulting to false.
     */
    static BackgroundModeMessage fromMap(HashMap map) {
      BackgroundModeMessage fromMapResult = new BackgroundModeMessage();
      Object value = map.get("value");
      fromMapResult.value = (Boolean)value;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class AllowMobileDataMessage {
    private Boolean value;
    public Boolean getValue() { return value; }
    public void setValue(Boolean setterArg) { this.value = setterArg; }

    /**
     * Incoming only: the value is cast straight to Boolean, so a non-boolean "value" throws and
     * becomes an error reply.
     */
    static AllowMobileDataMessage fromMap(HashMap map) {
      AllowMobileDataMessage fromMapResult = new AllowMobileDataMessage();
      Object value = map.get("value");
      fromMapResult.value = (Boolean)value;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class DownloadCompleteAutoStopMessage {
    private Boolean value;
    public Boolean getValue() { return value; }
    public void setValue(Boolean setterArg) { this.value = setterArg; }

    /**
     * Same single-Boolean shape as AllowMobileDataMessage, read under the "value" key with no
     * default.
     */
    static DownloadCompleteAutoStopMessage fromMap(HashMap map) {
      DownloadCompleteAutoStopMessage fromMapResult = new DownloadCompleteAutoStopMessage();
      Object value = map.get("value");
      fromMapResult.value = (Boolean)value;
      return fromMapResult;
    }
  }

  /** Data sent in messages. */
  public static class StreamingModeMessage {
    /**
     * Combines a task hash, a file index and an on/off flag in one incoming message.
     */
    private String hash;
    public String getHash() { return hash; }
    public void setHash(String setterArg) { this.hash = setterArg; }

    private Long fileIndex;
    public Long getFileIndex() { return fileIndex; }
    public void setFileIndex(Long setterArg) { this.fileIndex = setterArg; }

    private Boolean value;
    public Boolean getValue() { return value; }
    public void setValue(Boolean setterArg) { this.value = setterArg; }

    static StreamingModeMessage fromMap(HashMap map) {
      StreamingModeMessage fromMapResult = new StreamingModeMessage();
      Object hash = map.get("hash");
      fromMapResult.hash = (String)hash;
      Object fileIndex = map.get("fileIndex");
      // fileIndex goes through the Integer-to-Long widening, while value is cast to Boolean
      // directly.
      fromMapResult.fileIndex = (fileIndex == null) ? null : ((fileIndex instanceof Integer) ? (long)(Integer)fileIndex : (Long)fileIndex);
      Object value = map.get("value");
      fromMapResult.value = (Boolean)value;
      return fromMapResult;
    }
  }

  /**
   * Single-method callback with no error path: an implementation can report failure only by
   * throwing before its method returns, which the handler's catch turns into an error reply.
   */
  public interface Result<T> {
    void success(T result);
  }

  /** A handler of messages from Flutter.*/
  public interface TorrentClientApi {
    /**
     * Calls that take a Result reply only when success is invoked, which may happen after the
     * method returns; calls without one reply as soon as the method returns.
     */
    void sessionStart(SessionStartMessage arg, Result<SessionStartResultMessage> result);
    /**
     * sessionStop takes no argument but still answers through a callback, with an empty result
     * map.
     */
    void sessionStop(Result<SessionStopResultMessage> result);
    /**
     * fetchMagnet and fetchTorrentFile both answer with a TorrentInfoMessage through their
     * callback.
     */
    void fetchMagnet(FetchMagnetMessage arg, Result<TorrentInfoMessage> result);
    void fetchTorrentFile(FetchTorrentFileMessage arg, Result<TorrentInfoMessage> result);
    /**
     * Void calls with no argument still get a reply once they return, with a null "result".
     */
    void sessionPause();
    void sessionResume();
    /**
     * These one-argument void calls each parse their message with fromMap, then reply with a null
     * result once the method returns.
     */
    void addTorrentSession(AddTorrentSessionMessage arg);
    void removeTorrentSession(TorrentRemoveMessage arg);
    void resumeTorrentTask(TorrentTaskMessage arg);
    void pauseTorrentTask(TorrentTaskMessage arg);
    void renameFile(RenameFileMessage arg);
    void filePriorityChange(PriorityChangeMessage arg);
    void moveSaveLocation(MoveSaveLocationMessage arg);
    void saveResumeData(TorrentTaskMessage arg);
    void fastResume(FastResumeRequestMessage arg);
    /**
     * Methods that return a message reply synchronously; a null return makes the handler's toMap
     * call throw, which is sent back as an error.
     */
    FastResumeFilePathsMessage getFastResumeFileList();
    /**
     * getStreamUrl is the only call that both takes an argument and returns its reply directly.
     */
    GetStreamUrlMessage getStreamUrl(RequestStreamUrlMessage arg);
    void showNotification(ShowNotificationMessage arg);
    void hideNotification(HideNotificationMessage arg);
    void updateNotification(UpdateNotificationMessage arg);
    void clearSeqDownload(TorrentTaskMessage arg);
    /**
     * The only callback call besides the session and fetch calls, so its answer can also come
     * after the handler has returned.
     */
    void isServerRunning(Result<ServerRunningResultMessage> result);
    BackgroundModeMessage getBackgroundMode();
    void setBackgroundMode(BackgroundModeMessage arg);
    void setAllowMobileDataMode(AllowMobileDataMessage arg);
    void setAutoStopMode(DownloadCompleteAutoStopMessage arg);
    void setStreamingMode(StreamingModeMessage arg);
    /**
     * loadTasks takes no argument and returns nothing; its handler replies once the call finishes.
     */
    void loadTasks();

    /** Sets up an instance of `TorrentClientApi` to handle messages through the `binaryMessenger` */
    static void setup(BinaryMessenger binaryMessenger, TorrentClientApi api) {
      {
        // Each channel name is this fixed prefix plus the method name; the Flutter side must use
        // the identical string or its message finds no handler.
        String channel = "dev.flutter.pigeon.TorrentClientApi.sessionStart";
        // Passing a null api clears every channel's handler instead of installing one, so a single
        // setup call attaches or detaches the whole interface.
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            // A new map per message, so replies to overlapping calls never share state.
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              SessionStartMessage input = SessionStartMessage.fromMap((HashMap)message);
              // The reply is sent from the callback: if success is called later, the Flutter call
              // waits until then, and if it is never called, no reply is sent for this message.
              api.sessionStart(input, result -> { wrapped.put("result", result.toMap()); reply.reply(wrapped); });
            }
            catch (Exception exception) {
              // Reached for exceptions thrown before sessionStart returns, such as a
              // ClassCastException from the cast or from fromMap; an exception raised later inside
              // a deferred callback does not pass through this block.
              wrapped.put("error", wrapError(exception));
              reply.reply(wrapped);
            }
          });
        } else {
          // With the handler removed, messages on this channel get no handler until setup runs
          // again with a non-null api.
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.sessionStop";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              // The message is not read at all; sessionStop has no argument, so any payload is
              // ignored.
              api.sessionStop(result -> { wrapped.put("result", result.toMap()); reply.reply(wrapped); });
            }
            catch (Exception exception) {
              // The catch sends its own reply because the success path here replies only from
              // inside the callback.
              wrapped.put("error", wrapError(exception));
              reply.reply(wrapped);
            }
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.fetchMagnet";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              FetchMagnetMessage input = FetchMagnetMessage.fromMap((HashMap)message);
              // On success the reply's "result" is the TorrentInfoMessage map with its five keys,
              // each possibly null.
              api.fetchMagnet(input, result -> { wrapped.put("result", result.toMap()); reply.reply(wrapped); });
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
              reply.reply(wrapped);
            }
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.fetchTorrentFile";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              FetchTorrentFileMessage input = FetchTorrentFileMessage.fromMap((HashMap)message);
              // Same flow as fetchMagnet; only the input message type and channel name differ.
              api.fetchTorrentFile(input, result -> { wrapped.put("result", result.toMap()); reply.reply(wrapped); });
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
              reply.reply(wrapped);
            }
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.sessionPause";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              // The message is ignored; sessionPause and sessionResume take no argument.
              api.sessionPause();
              // A void call reports success as an explicit null "result" entry.
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              // On failure "result" was never put, so the reply holds only "error".
              wrapped.put("error", wrapError(exception));
            }
            // Outside the try, so each message gets exactly one reply whether the call succeeded
            // or threw.
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.sessionResume";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              api.sessionResume();
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.addTorrentSession";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              AddTorrentSessionMessage input = AddTorrentSessionMessage.fromMap((HashMap)message);
              // Runs synchronously; the Flutter call completes only after addTorrentSession
              // returns.
              api.addTorrentSession(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.removeTorrentSession";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              TorrentRemoveMessage input = TorrentRemoveMessage.fromMap((HashMap)message);
              // The decoded option, Long or null, reaches the implementation unchanged; this
              // handler gives no meaning to its values.
              api.removeTorrentSession(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.resumeTorrentTask";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              TorrentTaskMessage input = TorrentTaskMessage.fromMap((HashMap)message);
              // resumeTorrentTask and pauseTorrentTask differ only in channel and method; both
              // parse the same single-hash message.
              api.resumeTorrentTask(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.pauseTorrentTask";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              TorrentTaskMessage input = TorrentTaskMessage.fromMap((HashMap)message);
              api.pauseTorrentTask(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.renameFile";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              RenameFileMessage input = RenameFileMessage.fromMap((HashMap)message);
              // hash, index and name are passed together; a missing key arrives as null in the
              // message rather than failing here.
              api.renameFile(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.filePriorityChange";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              PriorityChangeMessage input = PriorityChangeMessage.fromMap((HashMap)message);
              // Both numbers are already Long by now, whichever width they arrived in.
              api.filePriorityChange(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.moveSaveLocation";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              MoveSaveLocationMessage input = MoveSaveLocationMessage.fromMap((HashMap)message);
              // movePath reaches the implementation unchecked, possibly null.
              api.moveSaveLocation(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.saveResumeData";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              TorrentTaskMessage input = TorrentTaskMessage.fromMap((HashMap)message);
              // saveResumeData shares TorrentTaskMessage with resume, pause and clearSeqDownload.
              api.saveResumeData(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.fastResume";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              FastResumeRequestMessage input = FastResumeRequestMessage.fromMap((HashMap)message);
              // The resume data array passes straight through to the implementation.
              api.fastResume(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.getFastResumeFileList";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              // No input is read; the returned message is converted with toMap before the reply,
              // so its list is sent under "paths".
              FastResumeFilePathsMessage output = api.getFastResumeFileList();
              wrapped.put("result", output.toMap());
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            // Sent once, after either the result or the error was put.
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.getStreamUrl";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              RequestStreamUrlMessage input = RequestStreamUrlMessage.fromMap((HashMap)message);
              // getStreamUrl must produce the URL before it returns, since this channel has no
              // callback to reply later.
              GetStreamUrlMessage output = api.getStreamUrl(input);
              wrapped.put("result", output.toMap());
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.showNotification";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              ShowNotificationMessage input = ShowNotificationMessage.fromMap((HashMap)message);
              // title, content and id reach showNotification as decoded; a missing id is null, not
              // zero.
              api.showNotification(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.hideNotification";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              HideNotificationMessage input = HideNotificationMessage.fromMap((HashMap)message);
              // The parsed message is empty, so hideNotification acts with no data from Flutter.
              api.hideNotification(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.updateNotification";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              UpdateNotificationMessage input = UpdateNotificationMessage.fromMap((HashMap)message);
              // progress reaches the implementation as a Double or null, with id already widened
              // to Long.
              api.updateNotification(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.clearSeqDownload";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              TorrentTaskMessage input = TorrentTaskMessage.fromMap((HashMap)message);
              // clearSeqDownload gets only the task hash.
              api.clearSeqDownload(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.isServerRunning";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              // Replies from the callback like sessionStart, so the running check may finish after
              // the handler returns; the reply then holds the "result" boolean.
              api.isServerRunning(result -> { wrapped.put("result", result.toMap()); reply.reply(wrapped); });
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
              // Only a synchronous throw lands here, so this catch sends the single error reply
              // itself.
              reply.reply(wrapped);
            }
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.getBackgroundMode";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              // Read synchronously; the reply's "result" is the map built by
              // BackgroundModeMessage.toMap, holding "value".
              BackgroundModeMessage output = api.getBackgroundMode();
              wrapped.put("result", output.toMap());
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.setBackgroundMode";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              BackgroundModeMessage input = BackgroundModeMessage.fromMap((HashMap)message);
              // A null value reaches setBackgroundMode unchanged; no default is applied here.
              api.setBackgroundMode(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.setAllowMobileDataMode";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              AllowMobileDataMessage input = AllowMobileDataMessage.fromMap((HashMap)message);
              // Receives the Boolean from the "value" key, possibly null.
              api.setAllowMobileDataMode(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.setAutoStopMode";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              DownloadCompleteAutoStopMessage input = DownloadCompleteAutoStopMessage.fromMap((HashMap)message);
              // Same one-flag shape as setAllowMobileDataMode, under its own channel.
              api.setAutoStopMode(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.setStreamingMode";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              @SuppressWarnings("ConstantConditions")
              StreamingModeMessage input = StreamingModeMessage.fromMap((HashMap)message);
              // The hash, the widened fileIndex and the flag arrive together in one call.
              api.setStreamingMode(input);
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
      {
        String channel = "dev.flutter.pigeon.TorrentClientApi.loadTasks";
        if (api != null) {
          binaryMessenger.setMessageHandler(channel, (message, reply) -> {
            HashMap<String, Object> wrapped = new HashMap<>();
            try {
              // The message is ignored; loadTasks runs to completion before the reply goes out.
              api.loadTasks();
              wrapped.put("result", null);
            }
            catch (Exception exception) {
              wrapped.put("error", wrapError(exception));
            }
            reply.reply(wrapped);
          });
        } else {
          // Like every other channel, a null api leaves this one without a handler.
          binaryMessenger.setMessageHandler(channel, null);
        }
      }
    }
  }

  /**
   * Builds the "error" entry: "message" is the exception's toString, which is the full class name
   * plus a colon and the text when there is one, "code" is only the simple class name, such as
   * "ClassCastException", and "details" is always null.
   */
  private static HashMap wrapError(Exception exception) {
    HashMap<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", null);
    return errorMap;
  }
}
