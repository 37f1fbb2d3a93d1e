/*
 * Tests ScreenBuffer directly, with no world. It covers clipping by write and blit at the edges
 * while the cursor still advances, and blit's rule for keeping the current colour. It also covers
 * scrolling, resizing that keeps overlapping content, and the frame stream from a server buffer to
 * a client buffer, with its byte budget, snapshots and refusal of bad input. Each frame from
 * drainUpdate is passed to readUpdate in order until drainUpdate returns null.
 */
package ru.rennonor.monitors.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

class ScreenBufferTest {

    private static int[] codes(String s) {
        return s.codePoints().toArray();
    }

    /**
     * Reads row y from every column's code point; callers strip the result so only written text is
     * compared.
     */
    private static String row(ScreenBuffer b, int y) {
        StringBuilder s = new StringBuilder();
        for (int x = 0; x < b.cols(); x++) s.appendCodePoint(b.charAt(x, y));
        return s.toString();
    }

    /**
     * readUpdate accepts this zlib output, so the tests can hand-craft frames.
     */
    private static byte[] deflate(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(out)) {
            d.write(raw);
        }
        return out.toByteArray();
    }

    @Test
    void writeAndBlitClipAtTheEdgesWhileTheCursorAdvances() {
        ScreenBuffer b = new ScreenBuffer(1, 1);
        // Starting two columns left of the screen, a and b fall off and c and d land in columns 0
        // and 1; the cursor still ends at -2 + 4 = 2.
        b.setCursor(-2, 0);
        b.write(codes("abcd"));
        assertEquals("cd", row(b, 0).strip());
        assertEquals(2, b.cursorX());
        // One block gives 21 columns, so from column 19 x and y fit, z is clipped and the cursor
        // moves to 22.
        b.setCursor(19, 1);
        b.write(codes("xyz"));
        assertEquals("xy", row(b, 1).strip());
        assertEquals(22, b.cursorX());
        // Row 20 is off the screen, yet the cursor still advances by one.
        b.setCursor(0, 20);
        b.write(codes("q"));
        assertEquals(1, b.cursorX());

        // A negative colour in blit keeps the current one.
        b.setTextColor(3);
        b.setBackgroundColor(5);
        b.setCursor(0, 2);
        // Foreground -1 at column 0 keeps 3, and background -1 at column 1 keeps 5.
        b.blit(codes("ab"), new byte[]{-1, 7}, new byte[]{2, -1});
        assertEquals(List.of(3, 7, 2, 5), List.of(b.fgAt(0, 2), b.fgAt(1, 2), b.bgAt(0, 2), b.bgAt(1, 2)));
        // With a transparent background, a -1 background writes TRANSPARENT rather than the
        // current 5.
        b.setTransparentBackground(true);
        b.blit(codes("c"), new byte[]{1}, new byte[]{-1});
        assertEquals(ScreenBuffer.TRANSPARENT, b.bgAt(2, 2));
    }

    @Test
    void scrollMovesRowsUpAndDown() {
        ScreenBuffer b = new ScreenBuffer(1, 1);
        b.write(codes("A"));
        b.setCursor(0, 1);
        b.write(codes("B"));
        // Scrolling by 1 moves B from row 1 to row 0, drops A and blanks the bottom row; then -2
        // moves B down to row 2.
        b.scroll(1);
        assertEquals(List.of("B", "", ""), List.of(row(b, 0).strip(), row(b, 1).strip(), row(b, b.rows() - 1).strip()));
        b.scroll(-2);
        assertEquals(List.of("", "", "B"), List.of(row(b, 0).strip(), row(b, 1).strip(), row(b, 2).strip()));
    }

    @Test
    void aResizeKeepsTheOverlappingCellsAndPixels() {
        ScreenBuffer b = new ScreenBuffer(1, 1);
        b.write(codes("hi"));
        b.setPixel(127, 127, (byte) 3);
        // Going to 2 by 1 blocks doubles the columns from 21 to 42 and the pixel width from 128 to
        // 256, keeping the text and the pixel at (127,127).
        b.setBlocks(2, 1);
        assertEquals(List.of(42, 256), List.of(b.cols(), b.pixelWidth()));
        assertEquals("hi", row(b, 0).strip());
        assertEquals(3, b.pixel(127, 127));
        // The text survives a scale change; 4 and 40 are accepted and 10 is refused.
        assertTrue(b.setScale2(4));
        assertEquals("hi", row(b, 0).strip());
        assertTrue(b.setScale2(40));
        assertFalse(b.setScale2(10));
    }

    @Test
    void framesAreSplitUnderTheBudgetAndRebuildTheScreen() throws IOException {
        ScreenBuffer server = new ScreenBuffer(1, 1);
        server.fillPixels(0, 0, 128, 128, (byte) 2);
        server.write(codes("top"));
        ScreenBuffer client = new ScreenBuffer(1, 1);
        int frames = 0;
        for (byte[] f; (f = server.drainUpdate(4000)) != null; frames++) {
            client.readUpdate(f);
        }
        // 14 text rows and 128 pixel rows at about 4000 bytes a frame
        assertTrue(frames >= 5, "frames: " + frames);
        assertEquals("top", row(client, 0).strip());
        assertEquals(2, client.pixel(127, 127));
        // Once drained, the server has nothing pending, and fullSnapshot rebuilds the whole screen
        // in as many frames as the drain took.
        assertNull(server.drainUpdate(4000));
        assertEquals(frames, server.fullSnapshot(4000).size());
    }

    @Test
    void truncatedOversizedAndBadRowPacketsAreRefused() throws IOException {
        ScreenBuffer b = new ScreenBuffer(1, 1);
        byte[] frame = new ScreenBuffer(1, 1).drainUpdate(1 << 19);
        assertThrows(IOException.class, () -> b.readUpdate(Arrays.copyOf(frame, frame.length / 2)));
        // 5 MiB of zeros compresses to little but is too large once inflated, so readUpdate
        // refuses it.
        assertThrows(IOException.class, () -> b.readUpdate(deflate(new byte[5 * 1024 * 1024])));

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(raw);
        // Bytes 1, 1, 2, then 73 zero bytes, then 1 and 99: readUpdate reaches a text row numbered
        // 99, which the screen does not have, and names it in the error.
        out.write(new byte[]{1, 1, 2});
        out.write(new byte[4 + 4 + 1 + 16 * 4]);
        out.write(new byte[]{1, 99});
        IOException e = assertThrows(IOException.class, () -> b.readUpdate(deflate(raw.toByteArray())));
        assertEquals("text row 99", e.getMessage());
    }
}
