/*
 * Turns an Android Bitmap into a one-bit ZPL graphic field and sends it over raw TCP to a label
 * printer. The constructor resolves the printer address once. printBitmap packs dark pixels into
 * bits and frames the ^GF command with STX and ETX. The finished buffer goes out through
 * sendBitmap, which opens a new connection for each copy.
 */
package de.cyletix.wms.print.label;

import android.graphics.Bitmap;

import de.cyletix.wms.R;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

class ZplConnection {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;

    private final SocketAddress address;

    public ZplConnection(String printerAddress) {
        // Without a colon the port is 9100. Otherwise the text is split at the first colon, so
        // printer:6101 gives host printer and port 6101; a non-numeric port throws
        // NumberFormatException.
        int colon = printerAddress.indexOf(':');
        if (colon == -1) {
            address = new InetSocketAddress(printerAddress, 9100);
        } else {
            String host = printerAddress.substring(0, colon);
            String portStr = printerAddress.substring(colon + 1);
            address = new InetSocketAddress(host, Integer.parseInt(portStr));
        }
    }

    public void printBitmap(Bitmap bitmap, int nCopies) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Each byte holds eight horizontal pixels and rows get no padding.
        if (width % 8 != 0) {
            throw new IllegalArgumentException("Bitmap width must be multiple of 8.");
        }

        int[] bitmapArray = new int[width * height];
        bitmap.getPixels(bitmapArray, 0, width, 0, 0, width, height);
        int bytesPerLine = width / 8;
        // Example: a 400x300 bitmap gives 50 bytes per row and 15000 bytes in total.
        int nBytes = bytesPerLine * height;

        // Above 99999 bytes the print is refused unless the settings allow it or the profile is
        // FOOD or ICE.
        if (nBytes > 99999) {
            Logger.debug("ZPL bitmap size limit exceeded: " + nBytes);
            if (!PrintSettings.get().zplIgnoreSizeLimit && Profile.prof != Profile.FOOD && Profile.prof != Profile.ICE) {
                throw new IOException(App.app.getString(R.string.print_error_zpl_bitmap_size));
            }
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(nBytes + 100);

        baos.write(STX);
        // Binary (B) graphic field header; the raw bytes follow directly after its last comma.
        String cmd = "^GF" + 'B' + ","                // Graphic field
                + nBytes + ","          // Total byte count
                + nBytes + ","          // Number of bytes in data section
                + bytesPerLine + ",";   // Bytes per line

        baos.write(cmd.getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < height; y++) {
            for (int xByte = 0; xByte < width; xByte += 8) {
                int xs = width * y + xByte;
                int sum = 0;
                for (int xBit = 0; xBit < 8; xBit++) {
                    // Pixels are ARGB ints. Only red, green and blue are read and weighted by
                    // luminance, and alpha is ignored.
                    int xPixel = bitmapArray[xs + xBit];
                    int red = (xPixel >> 16) & 0xFF;
                    int green = (xPixel >> 8) & 0xFF;
                    int blue = (xPixel) & 0xFF;
                    double grayscale = 0.2126 * red + 0.7152 * green + 0.0722 * blue;

                    if (grayscale < 128) {
                        // A dark pixel sets its bit, with the leftmost pixel in the highest bit;
                        // if only the first of eight pixels is dark, the byte is 0x80.
                        sum += 1 << (7 - xBit);
                    }
                }
                baos.write(sum);
            }
        }
        baos.write(ETX); // After this ASCII content is again allowed.

        // The same buffer is sent once per copy, so zero copies sends nothing.
        for (int i = 0; i < nCopies; i++) {
            sendBitmap(baos);
        }
    }

    private void sendBitmap(ByteArrayOutputStream baos) throws IOException {
        try (Socket socket = new Socket()) {
            // The buffer size is set before connecting. The connect waits at most 5000 ms, and the
            // socket closes after the write.
            socket.setSendBufferSize(PrintSettings.get().getZplTcpSendBuffer());
            socket.connect(address, 5000);
            baos.writeTo(socket.getOutputStream());
        }
    }
}
