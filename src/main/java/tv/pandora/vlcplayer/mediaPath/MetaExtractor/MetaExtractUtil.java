/*
 * Scales images to a fixed width, keeping their aspect ratio, and writes them to disk as JPEG
 * files. It also builds artwork file paths keyed by the MD5 hex of the artist and album or of an
 * art URL. Both resize overloads decode the image, scale it, and pass the result to saveOnDisk,
 * which serializes writes on one shared lock and skips files that already exist. Failures are
 * logged and reported as false or null rather than thrown.
 */
package tv.pandora.vlcplayer.mediaPath.MetaExtractor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import tv.pandora.vlcplayer.mediaPath.Util;

public class MetaExtractUtil {
  /**
   * Lock shared by every saveOnDisk call, so two writers cannot both see a path as missing and
   * write it at the same time.
   */
  private static Object sync = new Object();

  public static boolean resizeFixedWidthAndSave(File file, final int width, String savePath) {
    try {
      Bitmap bMap = BitmapFactory.decodeFile(file.getAbsolutePath());
      // Height is computed in double and then truncated, so 1920x1080 scaled to width 320 gives
      // 180. If decoding fails, bMap is null, getHeight throws, and the catch returns false.
      return saveOnDisk(Bitmap.createScaledBitmap(bMap, width, (int) ((double) width * bMap.getHeight() / bMap.getWidth()), true), savePath);
    } catch (Exception ex) {
      Log.e("MetaExtractUtil", ex.getMessage());
    }

    return false;
  }

  public static boolean resizeFixedWidthAndSave(byte[] byteArray, final int width, String savePath) {
    try {
      Bitmap bMap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
      return saveOnDisk(Bitmap.createScaledBitmap(bMap, width, (int) ((double) width * bMap.getHeight() / bMap.getWidth()), true), savePath);
    } catch (Exception ex) {
      Log.e("MetaExtractUtil", ex.getMessage());
    }

    return false;
  }

  public static boolean saveOnDisk(Bitmap bitmap, String savePath) {
    synchronized (sync) {
      File _file = new File(savePath);

      // An existing file is never overwritten, so a second save to the same path returns true and
      // keeps the old image.
      if (!_file.exists()) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole image is compressed at quality 100 into memory before the file is opened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        // The result of mkdirs is ignored; if the directory is still missing, opening the stream
        // throws and the method returns false.
        _file.getParentFile().mkdirs();
        FileOutputStream fos = null;

        try {
          fos = new FileOutputStream(savePath);
          fos.write(byteArray);
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        } finally {
          Util.close(fos);
          Util.close(baos);
        }
      }

      return _file.exists();
    }
  }

  private static String convertToHex(byte[] data) {
    StringBuilder buf = new StringBuilder();
    byte[] bytes = data;
    int length = data.length;

    for(int index = 0; index < length; ++index) {
      byte aData = bytes[index];
      // Takes the high nibble first and the low nibble on the second pass. The loop runs exactly
      // twice because 0 < 1 is true and 1 < 1 is false, so 0x3F gives "3f".
      int halfByte = aData >>> 4 & 0xf;
      int twoHalves = 0;

      do {
        if (0 <= halfByte && halfByte <= 9) {
          buf.append((char)('0' + halfByte));
        } else {
          buf.append((char)('a' + halfByte - 10));
        }

        halfByte = aData & 0xf;
      } while (twoHalves++ < 1);
    }

    return buf.toString();
  }

  public static String artworkPathForMediaItemWithTitle(String artworkDirPath, String source_arturl, String artist, String album) {
    try {
      String artPath;
      // Non-empty artist and album win; otherwise a non-empty art URL is used; otherwise a random
      // UUID gives a new path on every call. A null artist or album throws and the method returns
      // null.
      if (!artist.isEmpty() && !album.isEmpty() || source_arturl == null || source_arturl.isEmpty()) {
        if (!artist.isEmpty() && !album.isEmpty()) {
          // artworkDirPath is concatenated as is, so it must already end with a separator.
          artPath = artworkDirPath + "art/artistalbum/" + md5(artist) + "/" + md5(album) + "/art";
        } else {
          artPath = artworkDirPath + "art/unknown/" + UUID.randomUUID().toString() + "/art";
        }
      } else {
        artPath = artworkDirPath + "art/arturl/" + md5(source_arturl) + "/art";
      }

      return artPath;
    } catch (Exception e) {
      Log.e("MetaExtractUtil", e.getMessage());
    }

    return null;
  }

  public static final String md5(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so the same text can hash differently on
      // platforms with different defaults.
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();
      StringBuilder hexString = new StringBuilder();
      byte[] digestBytes = messageDigest;
      int length = digestBytes.length;

      for(int index = 0; index < length; ++index) {
        byte aMessageDigest = digestBytes[index];

        String h;
        // Masking with 255 turns negative bytes into 80..ff, and the loop left-pads single digits,
        // so 0x0A becomes "0a".
        for(h = Integer.toHexString(255 & aMessageDigest); h.length() < 2; h = "0" + h) {
          ;
        }

        hexString.append(h);
      }

      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      return "";
    }
  }
}
