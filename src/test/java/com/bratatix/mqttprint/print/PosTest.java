/*
 * Drives Pos through a MEMIO port and compares the exact bytes read back with GetWriteBuffer.
 * JUnit makes a new instance for each test, so every test starts with a fresh Pos and an empty
 * buffer.
 */
package com.bratatix.mqttprint.print;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PosTest {

    private final MEMIO io = new MEMIO();
    private final Pos pos = new Pos();

    PosTest() {
        pos.SetPrintIO(io);
    }

    @Test
    void commentedExamplesGiveTheirBytes() {
        // The two scales are packed into the one byte 0x12.
        assertTrue(pos.SetTextScale(1, 2));
        // -10 goes out as a little-endian two's-complement pair, F6 FF.
        assertTrue(pos.SetHorizontalRelativePrintPosition(-10));
        // 300 characters give the length pair 2C 01. With 3 + 4 + 7 header bytes before the data,
        // the output is 14 + 300 bytes.
        assertTrue(pos.PrintQRCode(0, 1, "x".repeat(300)));
        byte[] out = io.GetWriteBuffer();
        assertArrayEquals(new byte[] {0x1D, 0x21, 0x12, 0x1B, 0x5C, (byte) 0xF6, (byte) 0xFF,
                0x1D, 0x6B, 0x61, 0, 1, 0x2C, 0x01, 'x'}, Arrays.copyOf(out, 15));
        assertEquals(14 + 300, out.length);

        MEMIO line = new MEMIO();
        pos.SetPrintIO(line);
        assertTrue(pos.PrintHorizontalLineSpecifyThickness(0, 300, 3));
        // The last 7 of the 21 bytes carry 0 and 300 as little-endian pairs, 00 00 and 2C 01.
        assertEquals(21, line.GetWriteBuffer().length);
        assertArrayEquals(new byte[] {0x1D, 0x27, 1, 0, 0, 0x2C, 1},
                Arrays.copyOfRange(line.GetWriteBuffer(), 14, 21));
    }

    @Test
    void imageBecomesOneRasterRowPerPixelRow() {
        BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; x++) {
            image.setRGB(x, 0, 0xFFFFFF);
            image.setRGB(x, 1, 0xFFFFFF);
        }
        image.setRGB(0, 0, 0x000000);
        image.setRGB(9, 0, 0x202020);
        // Gray 127 falls just below the threshold and prints black, while 0x808080 (gray 128)
        // stays white.
        image.setRGB(1, 1, 0x7F7F7F);
        image.setRGB(2, 1, 0x808080);

        assertTrue(pos.PrintBufferedImage(image));
        // Row 0 sets x = 0 (0x80 in byte 0) and x = 9 (0x40 in byte 1, since gray 32 is black).
        // Row 1 sets only x = 1, 0x40.
        assertArrayEquals(new byte[] {
                0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0x80, 0x40,
                0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0x40, 0x00}, io.GetWriteBuffer());
    }

    @Test
    void defaultPortWritesNothingAndReportsFailure() {
        // A new Pos starts on the base IO, which is never opened, so its commands report false.
        Pos unconnected = new Pos();
        assertFalse(unconnected.GetPrintIO().IsOpened());
        assertFalse(unconnected.ResetPrinter());
        assertFalse(unconnected.PrintTextInUTF8("abc"));
        // A null port also reports false instead of throwing.
        unconnected.SetPrintIO(null);
        assertFalse(unconnected.FeedLine(1));
    }
}
