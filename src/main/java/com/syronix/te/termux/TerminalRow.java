package com.syronix.te.termux;

import java.util.Arrays;

/**
 * One row of the terminal: a character and a style per column.
 * A style packs the foreground colour index (bits 0-4), the background colour index (bits 5-9)
 * and the effect bits; the indices point into {@link TerminalColors#mCurrentColors}.
 */
public final class TerminalRow {

    public static final int COLOR_INDEX_FOREGROUND = 16;
    public static final int COLOR_INDEX_BACKGROUND = 17;
    public static final int COLOR_INDEX_CURSOR = 18;

    public static final int EFFECT_BOLD = 1 << 10;
    public static final int EFFECT_UNDERLINE = 1 << 11;
    public static final int EFFECT_INVERSE = 1 << 12;

    public static final int DEFAULT_STYLE = encodeStyle(COLOR_INDEX_FOREGROUND, COLOR_INDEX_BACKGROUND, 0);

    public final char[] mText;
    public final int[] mStyle;
    /** Whether the text continues on the next row because of an automatic wrap. */
    boolean mLineWrap;

    TerminalRow(int columns, int style) {
        mText = new char[columns];
        mStyle = new int[columns];
        clear(style);
    }

    public static int encodeStyle(int foreground, int background, int effects) {
        return (foreground & 0x1F) | ((background & 0x1F) << 5) | effects;
    }

    public static int decodeForeground(int style) {
        return style & 0x1F;
    }

    public static int decodeBackground(int style) {
        return (style >> 5) & 0x1F;
    }

    void clear(int style) {
        Arrays.fill(mText, ' ');
        Arrays.fill(mStyle, style);
        mLineWrap = false;
    }

    void fill(int from, int to, int style) {
        from = Math.max(0, from);
        to = Math.min(mText.length, to);
        for (int i = from; i < to; i++) {
            mText[i] = ' ';
            mStyle[i] = style;
        }
    }

    /** Columns up to the last one holding a character, or a blank with a visible background. */
    public int getUsedColumnCount() {
        for (int i = mText.length - 1; i >= 0; i--) {
            int s = mStyle[i];
            if (mText[i] != ' ' || (s & EFFECT_INVERSE) != 0 || decodeBackground(s) != COLOR_INDEX_BACKGROUND)
                return i + 1;
        }
        return 0;
    }

    String getText(int from, int to) {
        from = Math.max(0, from);
        to = Math.min(mText.length, to);
        return from >= to ? "" : new String(mText, from, to - from);
    }
}
