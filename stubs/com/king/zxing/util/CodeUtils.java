/*
 * Stand-in for the scanner library's CodeUtils (com.king.zxing, not served here): only the members
 * this library calls, doing the work through zxing core.
 */
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.Map;

public class CodeUtils {

    /**
     * A square QR code of the content, UTF-8 encoded so that any text reads back as it was.
     */
    public static Bitmap createQRCode(String content, int heightPix) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        return toBitmap(matrix, heightPix);
    }

    /**
     * A bar code of the given size; with showText the content is drawn in a band under the bars.
     */
    public static Bitmap createBarCode(String content, BarcodeFormat format, int width, int height,
                                       Map<EncodeHintType, ?> hints, boolean showText) throws WriterException {
        int textHeight = showText ? height / 5 : 0;
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height - textHeight, hints);
        Bitmap bitmap = toBitmap(matrix, height);
        if (showText) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(textHeight * 0.8f);
            paint.setTextAlign(Paint.Align.CENTER);
            new Canvas(bitmap).drawText(content, width / 2f, height - textHeight * 0.2f, paint);
        }
        return bitmap;
    }

    /**
     * The text of the code in the image file, or null when the file holds no code that zxing reads.
     */
    public static String parseCode(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Black modules on white, in a bitmap of the matrix's width and the given height.
     */
    private static Bitmap toBitmap(BitMatrix matrix, int height) {
        int width = matrix.getWidth();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = y < matrix.getHeight() && matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
