package kr.ne.pridania.prmessage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads an image through the content resolver and makes a JPEG of it that fits a pixel box and a
 * byte limit, for an MMS attachment.
 */
public class ImageResizer {
    private static final String TAG = ImageResizer.class.getSimpleName();

    private final Context context;
    private final Uri uri;
    private int width;
    private int height;

    /**
     * Reads only the image's bounds, so the whole image is not decoded here; both sizes stay 0
     * when it can't be read.
     */
    public ImageResizer(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(options);
        width = options.outWidth;
        height = options.outHeight;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private Bitmap decode(BitmapFactory.Options options) {
        // Each decode opens a new stream, so the bounds pass and the full decode both read from
        // the start.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            Log.e(TAG, "decode error " + e.getMessage());
            return null;
        }
    }

    /**
     * Scales the image down, in proportion, to fit maxWidth x maxHeight (never up), then lowers
     * the JPEG quality and, past that, the size until the bytes fit maxBytes. Returns null when
     * the image can't be read or made small enough.
     */
    public byte[] resizeToBytes(int srcWidth, int srcHeight, int maxWidth, int maxHeight, int maxBytes) {
        if (srcWidth <= 0 || srcHeight <= 0 || maxBytes <= 0) {
            return null;
        }

        // For example, 2000x1500 into a 1280x960 box gives min(1, 0.64, 0.64) = 0.64. A box larger
        // than the image leaves the scale at 1.
        float scale = Math.min(1f, Math.min((float) maxWidth / srcWidth, (float) maxHeight / srcHeight));

        // Decodes at the largest power-of-two reduction that still leaves at least the target size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // With scale 0.64 on 2000 wide the sample size stays 1, since 1000 < 1280. With 0.25 it
        // reaches 4, since 500 >= 500 but 250 < 500.
        while (srcWidth / (options.inSampleSize * 2) >= srcWidth * scale
                && srcHeight / (options.inSampleSize * 2) >= srcHeight * scale) {
            options.inSampleSize *= 2;
        }
        Bitmap source = decode(options);
        if (source == null) {
            return null;
        }

        // The target comes from the source size, not the sampled bitmap's size, so
        // createScaledBitmap fixes any sampling rounding. Each side is at least 1 pixel.
        int targetWidth = Math.max(1, Math.round(srcWidth * scale));
        int targetHeight = Math.max(1, Math.round(srcHeight * scale));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
            // At each size this tries quality 90, 70, 50 and 30 in turn.
            for (int quality = 90; quality >= 30; quality -= 20) {
                out.reset();
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.size() <= maxBytes) {
                    return out.toByteArray();
                }
            }
            // Gives up once either side is 16 pixels or less and even quality 30 is too large.
            if (targetWidth <= 16 || targetHeight <= 16) {
                return null;
            }
            // Each round cuts both sides to three quarters with integer division, for example
            // 1280x960 to 960x720.
            targetWidth = targetWidth * 3 / 4;
            targetHeight = targetHeight * 3 / 4;
        }
    }
}
