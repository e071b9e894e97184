/*
 * Renders text as a barcode image. barcodeBitmap chooses ZXing encode hints for the format and
 * rewrites the leading-'|' GS1 notation, and MultiFormatWriter turns the result into a bit matrix.
 * bitmapFromBitMatrix converts that matrix into an opaque black-and-white bitmap, and
 * base64PngBarcode compresses it to PNG and returns it as single-line Base64.
 */
package de.cyletix.wms.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeGenerator {
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * The quality value is ignored for PNG, which is lossless; NO_WRAP keeps the Base64 output on
     * one line without line breaks.
     */
    public static String base64PngBarcode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        Bitmap image = barcodeBitmap(contents, format, width, height);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }

    private static Bitmap barcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        Writer writer = new MultiFormatWriter();
        Map<EncodeHintType, Object> encodeHints = new EnumMap<>(EncodeHintType.class);
        String encodeContents = contents;

        // A leading '|' marks GS1 content, and any further '|' is a field separator. Formats other
        // than the three below are encoded without hints and without rewriting.
        switch (format) {
            case QR_CODE:
                encodeHints.put(EncodeHintType.QR_COMPACT, true);

                if (contents.startsWith("|")) {
                    encodeHints.put(EncodeHintType.GS1_FORMAT, true);
                    // Drops the marker and turns each separator into the GS control character, so
                    // "|A|B" is encoded in GS1 mode as A, GS, B.
                    encodeContents = contents.substring(1).replaceAll("\\|", "\u001D");
                }

                break;

            case DATA_MATRIX:
                encodeHints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);

                if (contents.startsWith("|")) {
                    encodeHints.put(EncodeHintType.GS1_FORMAT, true);
                    encodeContents = contents.substring(1).replaceAll("\\|", "\u001D");
                }

                break;

            case CODE_128:
                encodeHints.put(EncodeHintType.CODE128_COMPACT, true);

                if (contents.startsWith("|")) {
                    // Keeps the leading bar and turns every bar into U+00F1, which ZXing's Code
                    // 128 writer encodes as FNC1, so "|A|B" becomes FNC1 A FNC1 B.
                    encodeContents = contents.replaceAll("\\|", "\u00F1");
                }

                break;
        }

        BitMatrix bitMatrix;
        // Rewrapped so that callers only have to handle the checked WriterException.
        try {
            bitMatrix = writer.encode(encodeContents, format, width, height, encodeHints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            throw new WriterException(e);
        }

        return bitmapFromBitMatrix(bitMatrix);
    }

    /**
     * Stores pixels row by row at index y * width + x, matching setPixels with stride width. Set
     * modules become opaque black and all others opaque white.
     */
    private static Bitmap bitmapFromBitMatrix(BitMatrix bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; ++y) {
            int offset = y * width;

            for (int x = 0; x < width; ++x) {
                pixels[offset + x] = bm.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
