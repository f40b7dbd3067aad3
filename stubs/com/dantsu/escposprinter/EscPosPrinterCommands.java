// Replaces the ESC/POS printer library com.dantsu.escposprinter, which no registry reachable here serves.
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

/** ESC/POS commands; each one is sent to the printer as soon as it is written. */
public class EscPosPrinterCommands {
    private final DeviceConnection printerConnection;

    public EscPosPrinterCommands(DeviceConnection printerConnection) {
        this.printerConnection = printerConnection;
    }

    /**
     * The whole raster command GS v 0 for the bitmap: a dot where a pixel is dark. The gradient
     * flag is kept for the callers, which pass false; dots are always a plain threshold.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean gradient) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerLine = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPerLine * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        command[4] = (byte) (bytesPerLine & 0xFF);
        command[5] = (byte) ((bytesPerLine >> 8) & 0xFF);
        command[6] = (byte) (height & 0xFF);
        command[7] = (byte) ((height >> 8) & 0xFF);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    command[8 + y * bytesPerLine + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }

    public EscPosPrinterCommands connect() throws EscPosConnectionException {
        printerConnection.connect();
        return this;
    }

    /** ESC @: the printer's settings back to their defaults. */
    public EscPosPrinterCommands reset() throws EscPosConnectionException {
        return send(new byte[]{0x1B, 0x40});
    }

    public EscPosPrinterCommands printImage(byte[] image) throws EscPosConnectionException {
        return send(image);
    }

    /** ESC J: feeds the paper by the given dots, 255 at a time. */
    public EscPosPrinterCommands feedPaper(int dots) throws EscPosConnectionException {
        for (; dots > 0; dots -= 255) {
            printerConnection.write(new byte[]{0x1B, 0x4A, (byte) Math.min(dots, 255)});
        }
        printerConnection.send();
        return this;
    }

    /** GS V 1: a partial cut. */
    public EscPosPrinterCommands cutPaper() throws EscPosConnectionException {
        return send(new byte[]{0x1D, 0x56, 0x01});
    }

    private EscPosPrinterCommands send(byte[] command) throws EscPosConnectionException {
        printerConnection.write(command);
        printerConnection.send();
        return this;
    }
}
