/*
 * Checks TerminalView against the emulator it wraps and against the colour scheme it draws with.
 * After each onData the test idles the main looper before reading the screen through
 * TerminalEmulatorTest's helpers. Drawing onto a bitmap canvas lets ShadowCanvas record each text
 * run and filled rectangle. The colour test writes config through TestHost and calls reset,
 * showing that a COLOR_SHEMA line wins over single colour keys and that the first such line
 * counts.
 */
package com.syronix.te.termux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.syronix.te.TestHost;
import com.syronix.te.termux.view.TerminalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TerminalViewTest {

    @Test
    public void sessionOutputShowsAndDraws() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TerminalView view = new TerminalView(activity, null);
        activity.setContentView(view);
        List<String> cursorMoves = new ArrayList<>();
        view.setTypeface(Typeface.MONOSPACE, 20);
        // Sets up a 20-column by 4-row screen; the listener records each cursor position it is
        // told.
        view.createEmulator(20, 4, (row, col) -> cursorMoves.add(row + "," + col));
        view.createSession();

        // A login screen: clear, a red title, a prompt; then more lines than the screen holds.
        String stream = "\u001b[2J\u001b[H\u001b[31mWAREHOUSE\u001b[0m\r\n\u001b[3;1HUser: \u001b[K";
        // Traced: WAREHOUSE goes on row 0, CR LF moves to row 1, ESC[3;1H jumps to index 2, and
        // "User: " leaves the cursor at column 6.
        view.onData(stream.getBytes(StandardCharsets.UTF_8));
        ShadowLooper.idleMainLooper();
        TerminalEmulator emulator = view.getEmulator();
        assertEquals("WAREHOUSE\n\nUser:\n", TerminalEmulatorTest.screen(emulator));
        assertEquals("2,6", emulator.getCursorRow() + "," + emulator.getCursorCol());
        assertEquals("the listener hears the final cursor of each read", "2,6", cursorMoves.get(cursorMoves.size() - 1));

        // Four more rows on a four-row screen push WAREHOUSE and the blank row into the
        // transcript, read back as rows -2 to -1.
        view.onData("admin\r\nLine A\r\nLine B\r\n\u001b[7mPick".getBytes(StandardCharsets.UTF_8));
        ShadowLooper.idleMainLooper();
        assertEquals("User: admin\nLine A\nLine B\nPick", TerminalEmulatorTest.screen(emulator));
        assertEquals("WAREHOUSE\n", TerminalEmulatorTest.text(emulator, -2, -1));
        assertEquals(0, emulator.getScrollCounter());

        // The renderer draws every character of the rows, and the cursor cell.
        view.layout(0, 0, 480, 320);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        StringBuilder drawn = new StringBuilder();
        // Joins every drawn text run; the expected string has no spaces, so blank cells are not
        // drawn as text.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) drawn.append(shadow.getDrawnTextEvent(i).text);
        assertEquals("User:admin" + "LineA" + "LineB" + "Pick", drawn.toString());
        // At least two filled rectangles are expected, one for the inverse run Pick and one for
        // the cursor cell.
        assertTrue("inverse text and cursor fill their cells", shadow.getRectPaintHistoryCount() >= 2);
    }

    @Test
    public void colorSchemeFirstThenSingleColors() {
        // Keeps the live array; reset writes into it, so the values read after reset come from
        // this same reference.
        int[] colors = TerminalColors.COLOR_SCHEME.mCurrentColors;
        TestHost.writeConfig("TEXT_COLOR:#FF00FF00\nCOLOR_SHEMA:#FF0000FF,#FF111111,#FF222222\n"
                + "COLOR_SHEMA:#FF333333,#FF444444,#FF555555\n");
        TerminalColors.COLOR_SCHEME.reset();
        assertEquals(0xFF0000FF, colors[TerminalRow.COLOR_INDEX_FOREGROUND]);
        assertEquals(0xFF111111, colors[TerminalRow.COLOR_INDEX_BACKGROUND]);
        assertEquals(0xFF222222, colors[TerminalRow.COLOR_INDEX_CURSOR]);

        TestHost.writeConfig("TEXT_COLOR:#FF00FF00\nBACKGROUND_COLOR:#FF101010\nCURSOR_COLOR:#FF202020\n");
        TerminalColors.COLOR_SCHEME.reset();
        assertEquals(0xFF00FF00, colors[TerminalRow.COLOR_INDEX_FOREGROUND]);
        assertEquals(0xFF101010, colors[TerminalRow.COLOR_INDEX_BACKGROUND]);
        assertEquals(0xFF202020, colors[TerminalRow.COLOR_INDEX_CURSOR]);
        // Index 1 still holds its built-in value, so the single colour keys change only the
        // foreground, background and cursor slots checked above.
        assertEquals(0xFFCD0000, colors[1]);
    }
}
