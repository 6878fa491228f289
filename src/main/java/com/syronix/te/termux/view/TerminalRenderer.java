/*
 * Paints one frame of an emulator's screen onto a canvas on a fixed cell grid. setTextSize derives
 * the cell size and font ascent from the paint, and render places every rectangle and glyph with
 * them; the constructor calls it, so the metrics are set before any render. render walks each
 * visible row, splits it into runs that share style, selection state and cursor state, and paints
 * each run's background and then its characters. The colours come from TerminalColors.COLOR_SCHEME
 * through the indices packed in each style.
 */
package com.syronix.te.termux.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.syronix.te.App;
import com.syronix.te.conf.Config;
import com.syronix.te.termux.TerminalBuffer;
import com.syronix.te.termux.TerminalColors;
import com.syronix.te.termux.TerminalEmulator;
import com.syronix.te.termux.TerminalRow;

/**
 * Draws the rows of a {@link TerminalEmulator} on a canvas, one cell per character. The margins
 * are extra pixels between columns and between rows.
 */
public final class TerminalRenderer {

    private final Paint mTextPaint = new Paint();
    private final float mMarginX, mMarginY;
    private float mCellWidth, mCellHeight, mFontAscent;
    private boolean mCursorInBlink;
    private String mCursorChar;

    public TerminalRenderer(float textSize, Typeface typeface, float marginX, float marginY) {
        mMarginX = marginX;
        mMarginY = marginY;
        mTextPaint.setTypeface(typeface);
        // With no App instance or no config, antialiasing stays on.
        Config config = App.getInstance() == null ? null : App.getInstance().getConfig();
        mTextPaint.setAntiAlias(config == null || config.isAntialias());
        setTextSize(textSize);
    }

    public void setTextSize(float textSize) {
        mTextPaint.setTextSize(textSize);
        // Every column gets the width of "X", so a proportional font would not line up with the
        // grid.
        mCellWidth = mTextPaint.measureText("X") + mMarginX;
        // Font spacing is rounded up to whole pixels, e.g. 17.3 with a margin of 2 gives a
        // 20-pixel row.
        mCellHeight = (float) Math.ceil(mTextPaint.getFontSpacing()) + mMarginY;
        mFontAscent = (float) Math.ceil(-mTextPaint.ascent());
    }

    /** While in blink the cursor is not drawn. */
    public void setCursorInBlink(boolean cursorInBlink) {
        mCursorInBlink = cursorInBlink;
    }

    /** Text drawn in the cursor cell instead of the cell's character, or null for the character. */
    public void setCursorChar(String cursorChar) {
        mCursorChar = cursorChar;
    }

    /**
     * Draws the screen rows starting at external row topRow. The selection runs from column selX1
     * of row selY1 to column selX2 of row selY2, both inclusive; a negative selX1 means none.
     */
    public void render(TerminalEmulator emulator, Canvas canvas, int topRow, int selY1, int selY2, int selX1, int selX2) {
        int[] colors = TerminalColors.COLOR_SCHEME.mCurrentColors;
        int defaultBg = colors[TerminalRow.COLOR_INDEX_BACKGROUND];
        // The whole canvas gets the default background first, so a run paints a rectangle only
        // when its background differs.
        canvas.drawColor(defaultBg);
        TerminalBuffer screen = emulator.getScreen();
        int columns = emulator.mColumns;
        boolean cursorShown = emulator.isShowingCursor() && !mCursorInBlink;

        for (int i = 0; i < emulator.mRows; i++) {
            int y = topRow + i;
            // Rows above the oldest transcript row, or below the last screen row, are skipped and
            // stay default background.
            if (y < -screen.getActiveTranscriptRows() || y >= emulator.mRows) continue;
            TerminalRow row = screen.allocateFullLineIfNecessary(screen.externalToInternalRow(y));
            float top = i * mCellHeight;
            float baseline = top + mMarginY / 2 + mFontAscent;

            // With the start past the end, no column counts as selected.
            int selFrom = columns, selTo = -1;
            if (selX1 >= 0 && y >= selY1 && y <= selY2) {
                // For a selection from row 2 col 5 to row 4 col 3, row 2 covers 5 to the last
                // column, row 3 covers all columns, and row 4 covers 0 to 3.
                selFrom = y == selY1 ? selX1 : 0;
                selTo = y == selY2 ? selX2 : columns - 1;
            }
            int cursorCol = cursorShown && y == emulator.getCursorRow() ? emulator.getCursorCol() : -1;

            int col = 0;
            while (col < columns) {
                int style = row.mStyle[col];
                boolean selected = col >= selFrom && col <= selTo;
                boolean cursor = col == cursorCol;
                int end = col + 1;
                // The cursor cell is always a run of one. Other runs stop before the cursor column
                // or where the style or the selection changes, so each run has a single pair of
                // colours.
                if (!cursor) {
                    while (end < columns && end != cursorCol && row.mStyle[end] == style
                            && (end >= selFrom && end <= selTo) == selected) end++;
                }

                int fg = colors[TerminalRow.decodeForeground(style)];
                int bg = colors[TerminalRow.decodeBackground(style)];
                // Selecting swaps the colours, so selected inverse text shows its normal colours.
                if (((style & TerminalRow.EFFECT_INVERSE) != 0) != selected) {
                    int t = fg;
                    fg = bg;
                    bg = t;
                }
                if (cursor) {
                    bg = colors[TerminalRow.COLOR_INDEX_CURSOR];
                    fg = defaultBg;
                }
                if (bg != defaultBg) {
                    mTextPaint.setColor(bg);
                    canvas.drawRect(col * mCellWidth, top, end * mCellWidth, top + mCellHeight, mTextPaint);
                }

                boolean underline = (style & TerminalRow.EFFECT_UNDERLINE) != 0;
                mTextPaint.setColor(fg);
                mTextPaint.setFakeBoldText((style & TerminalRow.EFFECT_BOLD) != 0);
                mTextPaint.setUnderlineText(underline);
                // Each glyph is drawn at its own cell's x, so text stays on the grid. Blanks are
                // skipped unless underlined, because the underline is drawn only with text.
                for (int k = col; k < end; k++) {
                    float x = k * mCellWidth + mMarginX / 2;
                    if (cursor && mCursorChar != null)
                        canvas.drawText(mCursorChar, x, baseline, mTextPaint);
                    else if (row.mText[k] != ' ' || underline)
                        canvas.drawText(row.mText, k, 1, x, baseline, mTextPaint);
                }
                col = end;
            }
        }
        // Bold and underline are cleared so the shared paint has neither once the frame is done.
        mTextPaint.setFakeBoldText(false);
        mTextPaint.setUnderlineText(false);
    }
}
