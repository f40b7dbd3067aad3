// Replaces the ESC/POS printer library com.dantsu.escposprinter, which no registry reachable here serves.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.nio.charset.StandardCharsets;

/** Prints text marked up with [L], [C] and [R] alignments; tags such as <b> are left out. */
public class EscPosPrinter {
    private final EscPosPrinterCommands commands;
    private final DeviceConnection printerConnection;
    private final int charsPerLine;

    public EscPosPrinter(DeviceConnection printerConnection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) {
        this.printerConnection = printerConnection;
        this.commands = new EscPosPrinterCommands(printerConnection);
        this.charsPerLine = printerNbrCharactersPerLine;
    }

    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException {
        commands.connect().reset();
        for (String line : text.split("\n", -1)) {
            printerConnection.write((formatLine(line) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        printerConnection.send();
        commands.feedPaper(120).cutPaper();
        return this;
    }

    /** Lays out one line: [L] text at the left, [C] text centred, [R] text at the right. */
    private String formatLine(String line) {
        StringBuilder[] parts = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        int part = 0;
        for (String piece : line.replaceAll("<[^>]*>", "").split("(?=\\[[LCR]\\])")) {
            if (piece.matches("(?s)\\[[LCR]\\].*")) {
                part = "LCR".indexOf(piece.charAt(1));
                piece = piece.substring(3);
            }
            parts[part].append(piece);
        }
        StringBuilder formatted = new StringBuilder(parts[0]);
        if (parts[1].length() > 0) {
            pad(formatted, (charsPerLine - parts[1].length()) / 2);
            formatted.append(parts[1]);
        }
        if (parts[2].length() > 0) {
            pad(formatted, charsPerLine - parts[2].length());
            formatted.append(parts[2]);
        }
        return formatted.toString();
    }

    private static void pad(StringBuilder line, int column) {
        while (line.length() < column) {
            line.append(' ');
        }
    }
}
