package com.syronix.te.termux;

/**
 * Circular buffer holding the screen rows and the transcript above them.
 * External rows run from -getActiveTranscriptRows() (oldest transcript row) through 0 (top of
 * the screen) to mScreenRows - 1; internal rows are indices into mLines.
 */
public final class TerminalBuffer {

    final int mColumns;
    final int mScreenRows;
    final int mTotalRows;
    final TerminalRow[] mLines;
    /** Internal index of external row 0. */
    private int mScreenFirstRow;
    private int mActiveTranscriptRows;

    TerminalBuffer(int columns, int totalRows, int screenRows) {
        mColumns = columns;
        mScreenRows = screenRows;
        mTotalRows = totalRows;
        mLines = new TerminalRow[totalRows];
        for (int i = 0; i < screenRows; i++) mLines[i] = new TerminalRow(columns, TerminalRow.DEFAULT_STYLE);
    }

    public int getActiveTranscriptRows() {
        return mActiveTranscriptRows;
    }

    public int getActiveRows() {
        return mActiveTranscriptRows + mScreenRows;
    }

    public int externalToInternalRow(int externalRow) {
        if (externalRow < -mActiveTranscriptRows || externalRow >= mScreenRows)
            throw new IllegalArgumentException("row " + externalRow + " outside -" + mActiveTranscriptRows + ".." + mScreenRows);
        int internal = mScreenFirstRow + externalRow;
        return internal < 0 ? internal + mTotalRows : internal % mTotalRows;
    }

    public TerminalRow allocateFullLineIfNecessary(int internalRow) {
        TerminalRow row = mLines[internalRow];
        if (row == null) row = mLines[internalRow] = new TerminalRow(mColumns, TerminalRow.DEFAULT_STYLE);
        return row;
    }

    /** The screen row at external row 0..mScreenRows-1. */
    TerminalRow screenRow(int row) {
        return allocateFullLineIfNecessary(externalToInternalRow(row));
    }

    /**
     * Text from column x1 of row y1 through column x2 (inclusive) of row y2, in external rows.
     * Rows are clamped to the active rows; rows end with a newline unless they wrapped.
     */
    public String getSelectedText(int x1, int y1, int x2, int y2) {
        StringBuilder sb = new StringBuilder();
        int first = Math.max(y1, -mActiveTranscriptRows);
        int last = Math.min(y2, mScreenRows - 1);
        for (int y = first; y <= last; y++) {
            TerminalRow row = allocateFullLineIfNecessary(externalToInternalRow(y));
            int from = y == y1 ? x1 : 0;
            int to = y == y2 ? Math.min(x2 + 1, mColumns) : mColumns;
            String text = row.getText(from, to);
            boolean wrapped = row.mLineWrap && to == mColumns;
            if (!wrapped) {
                int end = text.length();
                while (end > 0 && text.charAt(end - 1) == ' ') end--;
                text = text.substring(0, end);
            }
            sb.append(text);
            if (!wrapped && y < last) sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Scrolls rows top..bottom-1 up one row, leaving a blank row of the given style at the bottom.
     * When that is the whole screen and toTranscript is set, the top row goes to the transcript.
     * @return whether the row went to the transcript
     */
    boolean scrollUp(int top, int bottom, int style, boolean toTranscript) {
        if (toTranscript && top == 0 && bottom == mScreenRows) {
            mScreenFirstRow = (mScreenFirstRow + 1) % mTotalRows;
            if (mActiveTranscriptRows < mTotalRows - mScreenRows) mActiveTranscriptRows++;
            screenRow(mScreenRows - 1).clear(style);
            return true;
        }
        TerminalRow recycled = screenRow(top);
        for (int r = top; r < bottom - 1; r++)
            mLines[externalToInternalRow(r)] = screenRow(r + 1);
        recycled.clear(style);
        mLines[externalToInternalRow(bottom - 1)] = recycled;
        return false;
    }

    /** Scrolls rows top..bottom-1 down one row, leaving a blank row at the top. */
    void scrollDown(int top, int bottom, int style) {
        TerminalRow recycled = screenRow(bottom - 1);
        for (int r = bottom - 1; r > top; r--)
            mLines[externalToInternalRow(r)] = screenRow(r - 1);
        recycled.clear(style);
        mLines[externalToInternalRow(top)] = recycled;
    }
}
