/*
 * Makes a thumbnail for one media file and reports the outcome. run first asks
 * MediaMetadataRetriever for a frame from the middle of the file; if that yields no bitmap, it
 * asks LibVLC to render one at the requested size. It then writes the bitmap to saveToPath through
 * MetaExtractUtil.saveOnDisk and sends PluginMessages.sendExtractedThumbnail with the file id,
 * path and a success flag. getScaledDownBitmap and getResizedBitmap shrink a frame so its longer
 * side fits a limit while keeping its aspect ratio.
 */
package tv.pandora.vlcplayer.mediaPath.MetaExtractor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.VLCUtil;

import tv.pandora.vlcplayer.mediaPath.PluginMessages;

public class ThumbnailTask implements Runnable {
    private final Context context;

    private final String mediaFilePath, saveToPath;
    private final long fileId;
    private final int reqWidth, reqHeight;

    public ThumbnailTask(Context context, long fileId, String mediaFilePath, String saveToPath, int reqWidth, int reqHeight, Integer position) {
        this.context = context;
        this.mediaFilePath = mediaFilePath;
        this.saveToPath = saveToPath;
        this.fileId = fileId;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    public void run() {

        // 1. Android MediaMetadataRetriever 를 이용하여 썸네일 시도.
        // 2. VLC 를 통한 썸네일 시도.

        Bitmap bitmap = null;
        // Created before either attempt and released in the outer finally, so it is freed on every
        // path inside the try, even when the retriever succeeds and VLC is never used.
        LibVLC libVLC = new LibVLC(context, null);
        boolean success = false;

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {

                // 1. Android MediaMetadataRetriever 를 이용하여 썸네일 시도.
                retriever.setDataSource(mediaFilePath);

                String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration makes parseLong throw NumberFormatException; the catch below
                // logs it and the VLC attempt runs.
                long duration = Long.parseLong(timeString);

                // getScaledFrameAtTime exists from API 27 (O_MR1). Duration is in milliseconds and
                // frame times are in microseconds, so a 120000 ms file asks for the sync frame
                // nearest 60,000,000 µs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // 중간 시간의 프레임 정보로 썸네일 생성
                    Bitmap srcImage = retriever.getScaledFrameAtTime(1000 * duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, reqWidth, reqHeight);
                    ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                    // Encoding as JPEG at quality 50 and decoding it back gives a separate bitmap,
                    // so the frame can be recycled; if the retriever returned null, this line
                    // throws and control falls to the VLC attempt.
                    srcImage.compress(Bitmap.CompressFormat.JPEG, 50, byteArray);
                    srcImage.recycle();
                    byte[] artworkAsBytes = byteArray.toByteArray();

                    bitmap = BitmapFactory.decodeByteArray(artworkAsBytes, 0, artworkAsBytes.length);
                } else {
                    Bitmap srcImage = retriever.getFrameAtTime(1000 * duration / 2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                    if ( srcImage != null ) {
                        // The limit is the larger of reqWidth and a quarter of the frame width: a
                        // 1920x1080 frame with reqWidth 320 gets max(320, 480) = 480 and becomes
                        // 480x270. Passing owner true keeps srcImage from being recycled.
                        bitmap = getScaledDownBitmap(srcImage, Math.max(reqWidth, (srcImage.getWidth() / 4)), true);
                    }
                }
            } catch (Exception e) {
                Log.e("MediaMetaThumbnail", "filename : " + mediaFilePath + " \n" + e.getMessage());
            } finally {
                retriever.release();
            }

            if(bitmap == null) {
                // 2. VLC 를 통한 썸네일 시도.
                // 내장 파원으로 썸네일 시도
                Media media = new Media(libVLC, mediaFilePath);

                try {
                    // The VLC bytes are copied as raw ARGB_8888 pixels, so the buffer must hold at
                    // least reqWidth * reqHeight * 4 bytes. If VLC gives no frame or the copy
                    // throws, bitmap is dropped and the thumbnail fails.
                    bitmap = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(VLCUtil.getThumbnail(media, reqWidth, reqHeight));

                    byteBuffer.rewind();
                    bitmap.copyPixelsFromBuffer(byteBuffer);
                } catch (Exception e) {
                    Log.e("VlcThumbnail", "filename : " + mediaFilePath + " \n" + e.getMessage());
                    bitmap = null;
                } finally {
                    media.release();
                }
            }
            // The && skips the disk write when both attempts failed, so success is true only if a
            // bitmap exists and saveOnDisk returns true.
            success = bitmap != null && MetaExtractUtil.saveOnDisk(bitmap, saveToPath);

        } catch (Exception e) {
            Log.e("Thumbnail(2)", "filename : " + mediaFilePath + " \n" + e.getMessage());
        } finally {
            libVLC.release();
        }
        // Sent after the try, so a failure caught inside it still produces a message, with success
        // false.
        PluginMessages.sendExtractedThumbnail(fileId, saveToPath, success);
    }

    /**
     * Returns the same bitmap untouched when its longer side is already at most maxsize; otherwise
     * the longer side becomes maxsize and the other shrinks in proportion, e.g. 600x1200 with
     * maxsize 300 becomes 150x300, and a 500x500 square becomes 300x300.
     */
    public static Bitmap getScaledDownBitmap(Bitmap bitmap, int maxsize, boolean owner) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = width;
        int newHeight = height;

        if ((width > height) && (width > maxsize)) {
            newHeight = (int) ((float) height * maxsize / width);
            newWidth = maxsize;
        }

        if ((width > height) && (width <= maxsize)) {
            return bitmap;
        }

        if ((width < height) && (height > maxsize)) {
            newWidth = (int) ((float) width * maxsize / height);
            newHeight = maxsize;
        }

        if ((width < height) && (height <= maxsize)) {
            return bitmap;
        }

        if ((width == height) && (width > maxsize)) {
            newHeight = maxsize;
            newWidth = maxsize;
        }

        if ((width == height) && (width <= maxsize)) {
            return bitmap;
        }

        return getResizedBitmap(bitmap, newWidth, newHeight, owner);
    }

    /**
     * Separate x and y factors map the source onto exactly newWidth by newHeight, with filtering
     * off. When owner is false the source is recycled after the copy, so the caller must not use
     * bm afterwards.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight, boolean owner) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        if (!owner)
            bm.recycle();
        return resizedBitmap;
    }
}
