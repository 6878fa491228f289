package com.syronix.te.termux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The screen rules of the emulator, fed as a host's byte stream. */
public class TerminalEmulatorTest {

    static TerminalEmulator emulator(int columns, int rows, String... chunks) {
        TerminalEmulator emulator = new TerminalEmulator(columns, rows, null);
        feed(emulator, chunks);
        return emulator;
    }

    static void feed(TerminalEmulator emulator, String... chunks) {
        for (String chunk : chunks) {
            byte[] bytes = chunk.getBytes(StandardCharsets.UTF_8);
            emulator.append(bytes, bytes.length);
        }
    }

    /** Rows from..to (external) joined by newlines, trailing blanks cut. */
    static String text(TerminalEmulator emulator, int from, int to) {
        return emulator.getScreen().getSelectedText(0, from, emulator.mColumns, to);
    }

    static String screen(TerminalEmulator emulator) {
        return text(emulator, 0, emulator.mRows - 1);
    }

    static TerminalRow row(TerminalEmulator emulator, int row) {
        TerminalBuffer buffer = emulator.getScreen();
        return buffer.allocateFullLineIfNecessary(buffer.externalToInternalRow(row));
    }

    static void assertCursor(TerminalEmulator emulator, int row, int col) {
        assertEquals("cursor", row + "," + col, emulator.getCursorRow() + "," + emulator.getCursorCol());
    }

    @Test
    public void wrapsAtTheRightMargin() {
        // The last column holds the cursor until the next character wraps it.
        TerminalEmulator e = emulator(5, 3, "abcde");
        assertCursor(e, 0, 4);
        feed(e, "f");
        assertCursor(e, 1, 1);
        assertEquals("a wrapped row joins the next one", "abcdef\n", screen(e));

        // CR LF after a full row gives no blank row.
        e = emulator(5, 3, "12345\r\nX");
        assertEquals("12345\nX\n", screen(e));

        // Wrapping on the bottom row scrolls.
        e = emulator(5, 3, "aaaaabbbbbcccccd");
        assertEquals("bbbbbcccccd", screen(e));
        assertEquals("aaaaa", text(e, -1, -1));

        // Backspace after a pending wrap stays on the row.
        e = emulator(5, 3, "abcde\bX");
        assertEquals("abcXe\n\n", screen(e));

        // Auto wrap off: the last column is overwritten.
        e = emulator(5, 3, "\u001b[?7labcdefg");
        assertEquals("abcdg\n\n", screen(e));
        assertCursor(e, 0, 4);

        // A tab stops at every eighth column, and at the last one.
        e = emulator(20, 2, "\tA\tB\tC");
        assertEquals("        A       B  C", screen(e).split("\n")[0]);
    }

    @Test
    public void scrollRegionKeepsOtherRows() {
        TerminalEmulator e = emulator(10, 5, "0\r\n1\r\n2\r\n3\r\n4\u001b[2;4r");
        assertCursor(e, 0, 0);
        // LF on the bottom margin scrolls rows 2..4 only; nothing goes to the transcript.
        feed(e, "\u001b[4;1H\n");
        assertEquals("0\n2\n3\n\n4", screen(e));
        assertCursor(e, 3, 0);
        assertEquals(0, e.getScreen().getActiveTranscriptRows());
        // Reverse index on the top margin scrolls the region down.
        feed(e, "\u001b[2;1H\u001bM");
        assertEquals("0\n\n2\n3\n4", screen(e));
        // Delete and insert line act inside the region.
        feed(e, "\u001b[3;1H\u001b[M");
        assertEquals("0\n\n3\n\n4", screen(e));
        feed(e, "\u001b[2;1H\u001b[2L");
        assertEquals("0\n\n\n\n4", screen(e));
        // Cursor moves stop at the margins; origin mode counts rows from the top margin.
        feed(e, "\u001b[2;1H\u001b[9B");
        assertCursor(e, 3, 0);
        feed(e, "\u001b[?6h\u001b[1;3H");
        assertCursor(e, 1, 2);
        feed(e, "\u001b[9;1H");
        assertCursor(e, 3, 0);
        // Reset margins: a scroll at the bottom row goes to the transcript again.
        feed(e, "\u001b[?6l\u001b[r\u001b[5;1H\n");
        assertEquals(1, e.getScreen().getActiveTranscriptRows());
        assertEquals("0", text(e, -1, -1));
        // A region of one row is refused.
        feed(e, "\u001b[3;3r\u001b[5;1H\n");
        assertEquals(2, e.getScreen().getActiveTranscriptRows());
    }

    @Test
    public void erasesTheirRanges() {
        String rows = "\u001b[1;1Habcdef\u001b[2;1Habcdef\u001b[3;1Habcdef";
        assertEquals("ab\n   def\n", screen(emulator(6, 3, rows,
                "\u001b[1;3H\u001b[K\u001b[2;3H\u001b[1K\u001b[3;3H\u001b[2K")));
        assertEquals("abcdef\nab\n", screen(emulator(6, 3, rows, "\u001b[2;3H\u001b[J")));
        assertEquals("\n   def\nabcdef", screen(emulator(6, 3, rows, "\u001b[2;3H\u001b[1J")));
        assertEquals("\n\n", screen(emulator(6, 3, rows, "\u001b[2J")));
        // Erase, delete and insert characters.
        assertEquals("a  def", text(emulator(6, 1, "abcdef\u001b[1;2H\u001b[2X"), 0, 0));
        assertEquals("adef", text(emulator(6, 1, "abcdef\u001b[1;2H\u001b[2P"), 0, 0));
        assertEquals("a  bcd", text(emulator(6, 1, "abcdef\u001b[1;2H\u001b[2@"), 0, 0));
        assertEquals("aXbcde", text(emulator(6, 1, "abcdef\u001b[1;2H\u001b[4hX"), 0, 0));

        // Erased cells take the current background, not the other attributes.
        TerminalEmulator e = emulator(6, 2, "\u001b[1;7;44m\u001b[2K");
        int style = row(e, 0).mStyle[5];
        assertEquals(4, TerminalRow.decodeBackground(style));
        assertEquals(TerminalRow.COLOR_INDEX_FOREGROUND, TerminalRow.decodeForeground(style));
        assertEquals(0, style & (TerminalRow.EFFECT_BOLD | TerminalRow.EFFECT_INVERSE));
        assertEquals(TerminalRow.DEFAULT_STYLE, row(e, 1).mStyle[0]);
    }

    @Test
    public void transcriptGrowsToItsLimit() {
        TerminalEmulator e = emulator(4, 3);
        for (int i = 0; i < 10; i++) feed(e, i + "\r\n");
        assertEquals(8, e.getScreen().getActiveTranscriptRows());
        assertEquals(8, e.getScrollCounter());
        assertEquals("0\n1\n2\n3\n4\n5\n6\n7", text(e, -8, -1));
        assertEquals("8\n9\n", screen(e));
        e.clearScrollCounter();
        // Scroll up (SU) also feeds the transcript; erasing the screen does not.
        feed(e, "\u001b[2S\u001b[2J");
        assertEquals(10, e.getScreen().getActiveTranscriptRows());
        assertEquals(2, e.getScrollCounter());
        assertEquals("8\n9", text(e, -2, -1));

        // 500 rows are kept; the oldest go.
        for (int i = 10; i < 1000; i++) feed(e, i + "\r\n");
        assertEquals(500, e.getScreen().getActiveTranscriptRows());
        assertEquals(503, e.getScreen().getActiveRows());
        assertEquals("498\n499", text(e, -500, -499));
        assertEquals("995\n996\n997\n998\n999\n", text(e, -3, 2));
    }

    @Test
    public void containsTextLooksAtRowsEndingAtTheCursor() {
        TerminalEmulator e = emulator(20, 10, "\u001b[3;4HQTY TOTAL\u001b[7;1H");
        assertTrue(e.containsText("TOTAL", 5));
        assertFalse(e.containsText("TOTAL", 4));
        feed(e, "\u001b[2;1H");
        assertFalse("rows below the cursor are not read", e.containsText("TOTAL", 5));
        assertFalse(e.containsText(null, 5));
    }

    @Test
    public void sequencesAndCharactersSplitAcrossReads() {
        TerminalEmulator e = emulator(10, 3, "\u001b", "[2", ";3", "HX");
        assertCursor(e, 1, 3);
        assertEquals("X", text(e, 1, 1).trim());

        byte[] utf8 = "äЖ€".getBytes(StandardCharsets.UTF_8);
        e = emulator(10, 1);
        for (byte b : utf8) e.append(new byte[]{b}, 1);
        assertEquals("äЖ€", text(e, 0, 0));
        // A broken sequence gives one replacement and keeps the next character.
        e.append(new byte[]{(byte) 0xD0, 'A', (byte) 0xFF}, 3);
        assertEquals("äЖ€\uFFFDA\uFFFD", text(e, 0, 0));

        // Title strings, charset designators, private modes and unknown sequences print nothing.
        e = emulator(20, 1, "\u001b]0;title\u0007a\u001b]2;t\u001b\\b\u001b(Bc\u001b[?25ld\u001b[!pe\u001b[5ne");
        assertEquals("abcdee", text(e, 0, 0));
        assertFalse(e.isShowingCursor());

        // Colours and effects are kept per cell; reset restores the default.
        e = emulator(10, 1, "\u001b[1;31;42mA\u001b[0mB\u001b[38;5;9;48;2;1;2;3;44mC\u001b[97;7mD\u001b[39;27;22mE");
        int[] style = row(e, 0).mStyle;
        assertEquals(TerminalRow.encodeStyle(1, 2, TerminalRow.EFFECT_BOLD), style[0]);
        assertEquals(TerminalRow.DEFAULT_STYLE, style[1]);
        assertEquals(TerminalRow.encodeStyle(9, 4, 0), style[2]);
        assertEquals(TerminalRow.encodeStyle(15, 4, TerminalRow.EFFECT_INVERSE), style[3]);
        assertEquals(TerminalRow.encodeStyle(TerminalRow.COLOR_INDEX_FOREGROUND, 4, 0), style[4]);

        // Saved cursor and full reset.
        e = emulator(10, 3, "\u001b[2;5H\u001b7\u001b[3;1Hx\u001b8y");
        assertEquals("    y", text(e, 1, 1));
        feed(e, "\u001bc");
        assertCursor(e, 0, 0);
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(screen(e).split("\n", -1)));
    }
}
