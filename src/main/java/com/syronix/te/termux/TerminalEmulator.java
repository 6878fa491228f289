/*
 * Turns the bytes a host sends into screen contents: append decodes UTF-8 into code points,
 * processCodePoint routes them through a state machine for plain text, ESC, CSI and swallowed
 * strings, and the handlers edit rows of the TerminalBuffer. Cursor moves go through setCursor,
 * which clamps to the screen and flags the move so the listener hears once per append. Decoder and
 * parser state persist between append calls, so a sequence split across two buffers is finished by
 * the next call. Scrolling inside the margins is delegated to the buffer, which moves rows to the
 * transcript only when the region spans the whole screen.
 */
package com.syronix.te.termux;

import com.syronix.te.termux.view.ITerminalListener;

import java.util.Arrays;

/**
 * VT100/VT220 emulation: interprets the host output (UTF-8) into a {@link TerminalBuffer}.
 */
public final class TerminalEmulator {

    /** Rows kept above the screen for scrolling back. */
    private static final int TRANSCRIPT_ROWS = 500;
    /**
     * Parameters past the sixteenth in a CSI sequence are dropped.
     */
    private static final int MAX_PARAMS = 16;

    private static final int STATE_NORMAL = 0;
    private static final int STATE_ESC = 1;
    private static final int STATE_CSI = 2;
    /** ESC followed by a charset designator or '#': the next character is swallowed. */
    private static final int STATE_ESC_SKIP_ONE = 3;
    /** OSC, DCS, APC, PM, SOS: swallowed until BEL or ST. */
    private static final int STATE_STRING = 4;
    /**
     * An ESC seen inside a string; the next character decides whether the string ends.
     */
    private static final int STATE_STRING_ESC = 5;

    public final int mRows;
    public final int mColumns;

    private final TerminalBuffer mScreen;
    private final ITerminalListener mListener;

    /**
     * Always within 0..mRows-1 and 0..mColumns-1, because only setCursor assigns them.
     */
    private int mCursorRow, mCursorCol;
    /**
     * Set after a character lands in the last column with autowrap on; the cursor stays there and
     * the wrap happens only when the next printable character arrives. Any cursor move clears it.
     */
    private boolean mAboutToAutoWrap;
    private boolean mAutoWrap = true;
    private boolean mOriginMode;
    private boolean mInsertMode;
    private boolean mShowCursor = true;
    /**
     * Scrolling region: top row inclusive, bottom row exclusive; reset makes it the whole screen.
     */
    private int mTopMargin, mBottomMargin;
    private int mStyle = TerminalRow.DEFAULT_STYLE;
    private final boolean[] mTabStops;

    /**
     * Filled by ESC 7 or CSI s and read back by ESC 8 or CSI u; one slot, so each save replaces
     * the last.
     */
    private int mSavedRow, mSavedCol, mSavedStyle = TerminalRow.DEFAULT_STYLE;
    private boolean mSavedAboutToAutoWrap, mSavedOriginMode;

    private int mScrollCounter;

    private int mState = STATE_NORMAL;
    /**
     * -1 marks a parameter with no digits yet; values are capped at 9999.
     */
    private final int[] mArgs = new int[MAX_PARAMS];
    private int mArgCount;
    /**
     * Private marker (<, =, > or ?) and intermediate byte (0x20..0x2F) of the CSI being parsed; a
     * sequence with an intermediate is ignored at its final byte.
     */
    private char mCsiPrivate;
    private char mCsiIntermediate;

    /**
     * Pending UTF-8 sequence: continuation bytes still expected, bits gathered so far, and the
     * smallest code point that length may encode.
     */
    private int mUtf8Remaining, mUtf8CodePoint, mUtf8Min;

    private boolean mCursorMoved;

    /**
     * Sizes below 1 become 1. The buffer holds the screen plus 500 transcript rows; mTabStops must
     * exist before reset runs.
     */
    public TerminalEmulator(int columns, int rows, ITerminalListener listener) {
        mColumns = Math.max(1, columns);
        mRows = Math.max(1, rows);
        mListener = listener;
        mScreen = new TerminalBuffer(mColumns, mRows + TRANSCRIPT_ROWS, mRows);
        mTabStops = new boolean[mColumns];
        reset();
    }

    private void reset() {
        mTopMargin = 0;
        mBottomMargin = mRows;
        mStyle = TerminalRow.DEFAULT_STYLE;
        mAutoWrap = true;
        mOriginMode = false;
        mInsertMode = false;
        mShowCursor = true;
        mSavedRow = mSavedCol = 0;
        mSavedStyle = TerminalRow.DEFAULT_STYLE;
        mSavedAboutToAutoWrap = mSavedOriginMode = false;
        // Stops every eight columns: 0, 8, 16 and so on.
        for (int i = 0; i < mColumns; i++) mTabStops[i] = i % 8 == 0;
        // Only screen rows are cleared; transcript rows and the scroll counter are kept.
        for (int r = 0; r < mRows; r++) mScreen.screenRow(r).clear(TerminalRow.DEFAULT_STYLE);
        setCursor(0, 0);
    }

    public TerminalBuffer getScreen() {
        return mScreen;
    }

    public int getCursorRow() {
        return mCursorRow;
    }

    public int getCursorCol() {
        return mCursorCol;
    }

    public boolean isShowingCursor() {
        return mShowCursor;
    }

    /** Rows moved to the transcript since the last {@link #clearScrollCounter()}. */
    public int getScrollCounter() {
        return mScrollCounter;
    }

    public void clearScrollCounter() {
        mScrollCounter = 0;
    }

    /** Whether text stands on one of the n screen rows ending with the cursor row. */
    public boolean containsText(String text, int n) {
        if (text == null) return false;
        // Rows from the cursor row upward, e.g. cursor on row 5 and n = 3 checks rows 3, 4 and 5;
        // n of 0 or less finds nothing.
        for (int r = Math.max(0, mCursorRow - n + 1); r <= mCursorRow; r++) {
            if (mScreen.screenRow(r).getText(0, mColumns).contains(text)) return true;
        }
        return false;
    }

    /** Interprets the first length bytes of the host output. */
    public void append(byte[] buffer, int length) {
        // Cleared per call so the listener fires at most once, with the final position, however
        // many moves the bytes cause.
        mCursorMoved = false;
        for (int i = 0; i < length; i++) {
            int b = buffer[i] & 0xFF;
            if (mUtf8Remaining > 0) {
                if ((b & 0xC0) == 0x80) {
                    // Each continuation byte adds six bits. E2 82 AC: start bits 0x2, then 0x82,
                    // then 0x20AC, which is at least 0x800 and so is emitted.
                    mUtf8CodePoint = (mUtf8CodePoint << 6) | (b & 0x3F);
                    if (--mUtf8Remaining == 0) {
                        int cp = mUtf8CodePoint;
                        // Overlong forms (C0 80 gives 0, below the 0x80 minimum), surrogates and
                        // values above 0x10FFFF become U+FFFD.
                        boolean bad = cp < mUtf8Min || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF);
                        processCodePoint(bad ? 0xFFFD : cp);
                    }
                    continue;
                }
                // A truncated sequence: replace it and handle this byte on its own.
                mUtf8Remaining = 0;
                // One U+FFFD stands for the whole cut-off sequence; the current byte then falls
                // through to the checks below.
                processCodePoint(0xFFFD);
            }
            if (b < 0x80) {
                processCodePoint(b);
            } else if ((b & 0xE0) == 0xC0) {
                startUtf8(b & 0x1F, 1, 0x80);
            } else if ((b & 0xF0) == 0xE0) {
                startUtf8(b & 0x0F, 2, 0x800);
            } else if ((b & 0xF8) == 0xF0) {
                startUtf8(b & 0x07, 3, 0x10000);
            } else {
                // A stray continuation byte or a byte F8..FF has no meaning on its own.
                processCodePoint(0xFFFD);
            }
        }
        if (mCursorMoved && mListener != null) mListener.onCursorChanged(mCursorRow, mCursorCol);
    }

    private void startUtf8(int bits, int remaining, int min) {
        mUtf8CodePoint = bits;
        mUtf8Remaining = remaining;
        mUtf8Min = min;
    }

    private void processCodePoint(int c) {
        // Control characters act in every state, so a CR inside a CSI sequence moves the cursor
        // and the sequence then continues.
        if (c < 0x20 || c == 0x7F) {
            processControl(c);
            return;
        }
        // C1 controls arriving as code points U+0080..U+009F are dropped in every state.
        if (c >= 0x80 && c < 0xA0) return;
        switch (mState) {
            case STATE_NORMAL:
                emit(c);
                break;
            case STATE_ESC:
                doEsc(c);
                break;
            case STATE_CSI:
                doCsi(c);
                break;
            case STATE_ESC_SKIP_ONE:
                mState = STATE_NORMAL;
                break;
            case STATE_STRING_ESC:
                // ESC \ ends the string; any other ESC sequence also ends it and is dropped.
                mState = c == '\\' ? STATE_NORMAL : STATE_STRING;
                break;
            // STATE_STRING drops every printable character.
            default:
                break;
        }
    }

    private void processControl(int c) {
        // Inside a string BEL ends it, ESC may start its ST, CAN and SUB abort it, and any other
        // control is swallowed.
        if (mState == STATE_STRING || mState == STATE_STRING_ESC) {
            if (c == 7) mState = STATE_NORMAL;
            else if (c == 27) mState = STATE_STRING_ESC;
            else if (c == 0x18 || c == 0x1A) mState = STATE_NORMAL;
            return;
        }
        switch (c) {
            case 8: // BS
                setCursor(mCursorRow, mCursorCol - 1);
                break;
            case 9: { // TAB
                // Next stop strictly right of the cursor, else the last column: with 80 columns,
                // column 5 goes to 8 and column 77 to 79.
                int col = mCursorCol + 1;
                while (col < mColumns - 1 && !mTabStops[col]) col++;
                setCursor(mCursorRow, col);
                break;
            }
            case 10: case 11: case 12: // LF, VT, FF
                // No carriage return is implied; the column stays.
                index();
                break;
            case 13: // CR
                setCursor(mCursorRow, 0);
                break;
            case 0x18: case 0x1A: // CAN, SUB
                mState = STATE_NORMAL;
                break;
            case 27: // ESC
                // Reached from any state outside strings, so an ESC abandons an unfinished CSI.
                mState = STATE_ESC;
                break;
            default:
                // NUL, BEL, SO, SI, DEL and the rest are ignored.
                break;
        }
    }

    private void doEsc(int c) {
        // Set first so each branch that picks no new state returns to plain text.
        mState = STATE_NORMAL;
        switch (c) {
            case '[':
                mArgCount = 0;
                // Slot 0 starts absent; later slots are marked absent as each separator arrives.
                mArgs[0] = -1;
                mCsiPrivate = 0;
                mCsiIntermediate = 0;
                mState = STATE_CSI;
                break;
            case ']': case 'P': case '_': case '^': case 'X':
                mState = STATE_STRING;
                break;
            case '(': case ')': case '*': case '+': case '-': case '.': case '/': case '#': case '%': case ' ':
                // The one character after the designator is swallowed; character sets are not
                // switched.
                mState = STATE_ESC_SKIP_ONE;
                break;
            case '7':
                saveCursor();
                break;
            case '8':
                restoreCursor();
                break;
            case 'D': // IND
                index();
                break;
            case 'E': // NEL
                setCursor(mCursorRow, 0);
                index();
                break;
            case 'M': // RI
                reverseIndex();
                break;
            case 'H': // HTS
                mTabStops[mCursorCol] = true;
                break;
            case 'c': // RIS
                // Modes, tab stops and the screen are reset; the transcript is untouched.
                reset();
                break;
            default:
                // DECKPAM, DECKPNM, ST and others are ignored.
                break;
        }
    }

    private void doCsi(int c) {
        if (c >= '0' && c <= '9') {
            if (mArgCount < MAX_PARAMS) {
                int v = mArgs[mArgCount];
                // Digits build up in the current slot: -1 counts as 0 first, so 12 gives 1 then
                // 12.
                mArgs[mArgCount] = Math.min(9999, (v < 0 ? 0 : v * 10) + (c - '0'));
            }
            return;
        }
        if (c == ';' || c == ':') {
            // After the sixteenth slot mArgCount is parked at MAX_PARAMS, so later digits and
            // separators change nothing.
            if (mArgCount < MAX_PARAMS - 1) mArgs[++mArgCount] = -1;
            else mArgCount = MAX_PARAMS;
            return;
        }
        if (c >= '<' && c <= '?') {
            mCsiPrivate = (char) c;
            return;
        }
        if (c >= 0x20 && c <= 0x2F) {
            mCsiIntermediate = (char) c;
            return;
        }
        mState = STATE_NORMAL;
        // Turns the index of the last slot into a count: 1;5H has mArgCount 1 here and becomes 2;
        // a bare CSI H becomes 1 with slot 0 absent.
        if (mArgCount < MAX_PARAMS) mArgCount++;
        // Final bytes outside 0x40..0x7E, and any sequence with an intermediate, end parsing
        // without effect.
        if (c < 0x40 || c > 0x7E || mCsiIntermediate != 0) return;
        if (mCsiPrivate == '?') {
            // Each parameter is applied as a DEC private mode; other private finals are dropped.
            if (c == 'h' || c == 'l') for (int i = 0; i < mArgCount; i++) setDecMode(mArgs[i], c == 'h');
            return;
        }
        if (mCsiPrivate != 0) return;
        // A missing or zero count means 1, so CSI 0 A moves one row like CSI A.
        int n = arg(0, 1);
        switch (c) {
            case '@': { // ICH
                TerminalRow row = mScreen.screenRow(mCursorRow);
                // Cells shift right from the cursor and those pushed past the end are lost. At
                // column 78 of 80, n = 5 becomes 2 and nothing is copied.
                n = Math.min(n, mColumns - mCursorCol);
                System.arraycopy(row.mText, mCursorCol, row.mText, mCursorCol + n, mColumns - mCursorCol - n);
                System.arraycopy(row.mStyle, mCursorCol, row.mStyle, mCursorCol + n, mColumns - mCursorCol - n);
                row.fill(mCursorCol, mCursorCol + n, eraseStyle());
                mAboutToAutoWrap = false;
                break;
            }
            case 'A': // CUU
                // Stops at the top margin when the cursor is on or below it, otherwise at row 0.
                setCursor(Math.max(mCursorRow >= mTopMargin ? mTopMargin : 0, mCursorRow - n), mCursorCol);
                break;
            case 'B': // CUD
                // Stops at the last region row when the cursor is above the bottom margin,
                // otherwise at the last screen row.
                setCursor(Math.min(mCursorRow < mBottomMargin ? mBottomMargin - 1 : mRows - 1, mCursorRow + n), mCursorCol);
                break;
            case 'C': case 'a': // CUF, HPR
                setCursor(mCursorRow, mCursorCol + n);
                break;
            case 'D': // CUB
                setCursor(mCursorRow, mCursorCol - n);
                break;
            case 'E': // CNL
                setCursor(Math.min(mCursorRow < mBottomMargin ? mBottomMargin - 1 : mRows - 1, mCursorRow + n), 0);
                break;
            case 'F': // CPL
                setCursor(Math.max(mCursorRow >= mTopMargin ? mTopMargin : 0, mCursorRow - n), 0);
                break;
            case 'G': case '`': // CHA, HPA
                setCursor(mCursorRow, n - 1);
                break;
            case 'H': case 'f': // CUP, HVP
                // Parameters are 1-based: CSI 5;10H puts the cursor on row 4, column 9, offset by
                // the top margin in origin mode.
                setCursorOrigin(n - 1, arg(1, 1) - 1);
                break;
            case 'd': // VPA
                setCursorOrigin(n - 1, mCursorCol);
                break;
            case 'e': // VPR
                setCursor(mCursorRow + n, mCursorCol);
                break;
            case 'J': // ED
                eraseInDisplay(arg(0, 0));
                break;
            case 'K': // EL
                eraseInLine(arg(0, 0));
                break;
            case 'L': case 'M': // IL, DL
                // Only inside the scrolling region. Each repetition shifts the rows from the
                // cursor to the bottom margin by one; deleted rows are discarded, never sent to
                // the transcript.
                if (mCursorRow >= mTopMargin && mCursorRow < mBottomMargin) {
                    for (int i = Math.min(n, mBottomMargin - mCursorRow); i > 0; i--) {
                        if (c == 'L') mScreen.scrollDown(mCursorRow, mBottomMargin, eraseStyle());
                        else mScreen.scrollUp(mCursorRow, mBottomMargin, eraseStyle(), false);
                    }
                    setCursor(mCursorRow, 0);
                }
                break;
            case 'P': { // DCH
                TerminalRow row = mScreen.screenRow(mCursorRow);
                n = Math.min(n, mColumns - mCursorCol);
                // Cells right of the deleted span move left and the freed tail takes the erase
                // style.
                System.arraycopy(row.mText, mCursorCol + n, row.mText, mCursorCol, mColumns - mCursorCol - n);
                System.arraycopy(row.mStyle, mCursorCol + n, row.mStyle, mCursorCol, mColumns - mCursorCol - n);
                row.fill(mColumns - n, mColumns, eraseStyle());
                mAboutToAutoWrap = false;
                break;
            }
            case 'X': // ECH
                mScreen.screenRow(mCursorRow).fill(mCursorCol, mCursorCol + n, eraseStyle());
                mAboutToAutoWrap = false;
                break;
            case 'S': // SU
                // Rows reach the transcript only when the region is the whole screen; at most
                // mRows repetitions.
                for (int i = Math.min(n, mRows); i > 0; i--) scrollUp();
                break;
            case 'T': // SD
                for (int i = Math.min(n, mRows); i > 0; i--) mScreen.scrollDown(mTopMargin, mBottomMargin, eraseStyle());
                break;
            case 'g': // TBC
                // 0 clears the stop at the cursor column, 3 clears all; other values do nothing.
                if (arg(0, 0) == 0) mTabStops[mCursorCol] = false;
                else if (arg(0, 0) == 3) Arrays.fill(mTabStops, false);
                break;
            case 'h': case 'l': // SM, RM
                // Only ANSI mode 4, insert/replace, is handled.
                for (int i = 0; i < mArgCount; i++) if (mArgs[i] == 4) mInsertMode = c == 'h';
                break;
            case 'm':
                selectGraphicRendition();
                break;
            case 'r': { // DECSTBM
                // Parameters are 1-based with an inclusive bottom, which equals an exclusive
                // 0-based index: CSI 5;20r on 24 rows gives rows 4..19. A region under two rows is
                // ignored; a valid one homes the cursor.
                int top = arg(0, 1) - 1;
                int bottom = Math.min(arg(1, mRows), mRows);
                if (top >= 0 && bottom - top >= 2) {
                    mTopMargin = top;
                    mBottomMargin = bottom;
                    setCursorOrigin(0, 0);
                }
                break;
            }
            case 's':
                saveCursor();
                break;
            case 'u':
                restoreCursor();
                break;
            default:
                // DSR, DA and others need a reply channel that this emulator does not have.
                break;
        }
    }

    /** Parameter i, or def when it is missing or 0. */
    private int arg(int i, int def) {
        // Zero counts as missing, so CSI 0;0H acts like CSI H.
        return i >= mArgCount || mArgs[i] <= 0 ? def : mArgs[i];
    }

    private void setDecMode(int mode, boolean on) {
        switch (mode) {
            case 6:
                mOriginMode = on;
                // Switching origin mode either way homes the cursor, to the region top when on.
                setCursorOrigin(0, 0);
                break;
            case 7:
                mAutoWrap = on;
                if (!on) mAboutToAutoWrap = false;
                break;
            case 25:
                mShowCursor = on;
                break;
            default:
                break;
        }
    }

    private void selectGraphicRendition() {
        // Starts from the current style so parameters modify it; bits above the lowest ten are
        // kept as effects.
        int fg = TerminalRow.decodeForeground(mStyle);
        int bg = TerminalRow.decodeBackground(mStyle);
        int effects = mStyle & ~0x3FF;
        // With no parameters the loop runs once with 0, a full reset.
        for (int i = 0; i < Math.max(1, mArgCount); i++) {
            // An empty parameter, stored as -1, counts as 0.
            int p = i < mArgCount ? Math.max(0, mArgs[i]) : 0;
            if (p == 0) {
                fg = TerminalRow.COLOR_INDEX_FOREGROUND;
                bg = TerminalRow.COLOR_INDEX_BACKGROUND;
                effects = 0;
            } else if (p == 1) {
                effects |= TerminalRow.EFFECT_BOLD;
            } else if (p == 4) {
                effects |= TerminalRow.EFFECT_UNDERLINE;
            } else if (p == 7) {
                effects |= TerminalRow.EFFECT_INVERSE;
            } else if (p == 22) {
                effects &= ~TerminalRow.EFFECT_BOLD;
            } else if (p == 24) {
                effects &= ~TerminalRow.EFFECT_UNDERLINE;
            } else if (p == 27) {
                effects &= ~TerminalRow.EFFECT_INVERSE;
            } else if (p >= 30 && p <= 37) {
                fg = p - 30;
            } else if (p == 39) {
                fg = TerminalRow.COLOR_INDEX_FOREGROUND;
            } else if (p >= 40 && p <= 47) {
                bg = p - 40;
            } else if (p == 49) {
                bg = TerminalRow.COLOR_INDEX_BACKGROUND;
            } else if (p >= 90 && p <= 97) {
                fg = p - 90 + 8;
            } else if (p >= 100 && p <= 107) {
                bg = p - 100 + 8;
            } else if ((p == 38 || p == 48) && i + 1 < mArgCount) {
                // Extended colours: only palette indices below 16 are kept.
                int color = -1;
                // 38;5;n and 48;5;n consume two more parameters and 38;2;r;g;b skips four, so true
                // colour is dropped; 38;5;196 is consumed but not applied.
                if (mArgs[i + 1] == 5 && i + 2 < mArgCount) {
                    color = mArgs[i + 2];
                    i += 2;
                } else if (mArgs[i + 1] == 2) {
                    i += 4;
                }
                if (color >= 0 && color < 16) {
                    if (p == 38) fg = color;
                    else bg = color;
                }
            }
        }
        mStyle = TerminalRow.encodeStyle(fg, bg, effects);
    }

    /** Blank cells take the current background and nothing else. */
    private int eraseStyle() {
        // Default foreground, current background, no effects.
        return TerminalRow.encodeStyle(TerminalRow.COLOR_INDEX_FOREGROUND, TerminalRow.decodeBackground(mStyle), 0);
    }

    private void eraseInLine(int mode) {
        TerminalRow row = mScreen.screenRow(mCursorRow);
        if (mode == 0) {
            // Erasing to the end also clears the wrap flag, so getSelectedText no longer joins
            // this row with the next.
            row.fill(mCursorCol, mColumns, eraseStyle());
            row.mLineWrap = false;
        } else if (mode == 1) {
            row.fill(0, mCursorCol + 1, eraseStyle());
        } else if (mode == 2) {
            row.clear(eraseStyle());
        }
        mAboutToAutoWrap = false;
    }

    private void eraseInDisplay(int mode) {
        // 0 erases from the cursor to the end, 1 from the start through the cursor, 2 the whole
        // screen without moving the cursor; transcript rows are never erased here.
        if (mode == 0) {
            eraseInLine(0);
            for (int r = mCursorRow + 1; r < mRows; r++) mScreen.screenRow(r).clear(eraseStyle());
        } else if (mode == 1) {
            for (int r = 0; r < mCursorRow; r++) mScreen.screenRow(r).clear(eraseStyle());
            eraseInLine(1);
        } else if (mode == 2) {
            for (int r = 0; r < mRows; r++) mScreen.screenRow(r).clear(eraseStyle());
            mAboutToAutoWrap = false;
        }
    }

    private void emit(int c) {
        if (mAboutToAutoWrap) {
            // A pending wrap marks the row wrapped, which getSelectedText uses to join it with the
            // next, then goes to column 0 of the next row, scrolling at the bottom margin.
            mScreen.screenRow(mCursorRow).mLineWrap = true;
            setCursor(mCursorRow, 0);
            index();
        }
        TerminalRow row = mScreen.screenRow(mCursorRow);
        int col = mCursorCol;
        // Insert mode shifts the rest of the row right, dropping the last cell.
        if (mInsertMode && col < mColumns - 1) {
            System.arraycopy(row.mText, col, row.mText, col + 1, mColumns - col - 1);
            System.arraycopy(row.mStyle, col, row.mStyle, col + 1, mColumns - col - 1);
        }
        // A cell holds one char, so code points beyond U+FFFF show as U+FFFD.
        row.mText[col] = c > 0xFFFF ? '\uFFFD' : (char) c;
        row.mStyle[col] = mStyle;
        // At the last column the cursor stays; with autowrap off, later characters keep
        // overwriting that cell.
        if (col < mColumns - 1) {
            setCursor(mCursorRow, col + 1);
        } else if (mAutoWrap) {
            mAboutToAutoWrap = true;
        }
    }

    /** IND / LF: down one row, scrolling the region at its bottom margin. */
    private void index() {
        mAboutToAutoWrap = false;
        // Scrolls only at the region's bottom; below the region the cursor moves down to the last
        // screen row and then stays.
        if (mCursorRow == mBottomMargin - 1) scrollUp();
        else if (mCursorRow < mRows - 1) setCursor(mCursorRow + 1, mCursorCol);
    }

    private void reverseIndex() {
        mAboutToAutoWrap = false;
        // At the top margin the region scrolls down and its bottom row is lost.
        if (mCursorRow == mTopMargin) mScreen.scrollDown(mTopMargin, mBottomMargin, eraseStyle());
        else if (mCursorRow > 0) setCursor(mCursorRow - 1, mCursorCol);
    }

    private void scrollUp() {
        // Counts only rows that went to the transcript, which needs margins spanning the whole
        // screen.
        if (mScreen.scrollUp(mTopMargin, mBottomMargin, eraseStyle(), true)) mScrollCounter++;
    }

    private void saveCursor() {
        mSavedRow = mCursorRow;
        mSavedCol = mCursorCol;
        mSavedStyle = mStyle;
        mSavedAboutToAutoWrap = mAboutToAutoWrap;
        mSavedOriginMode = mOriginMode;
    }

    private void restoreCursor() {
        mStyle = mSavedStyle;
        mOriginMode = mSavedOriginMode;
        // setCursor clears the pending wrap, so the saved flag is restored after it.
        setCursor(mSavedRow, mSavedCol);
        mAboutToAutoWrap = mSavedAboutToAutoWrap;
    }

    /** Moves the cursor to a row counted from the top margin in origin mode. */
    private void setCursorOrigin(int row, int col) {
        // Rows are offset by the top margin and kept above the bottom margin; the column is not
        // offset.
        if (mOriginMode) setCursor(Math.min(mTopMargin + Math.max(0, row), mBottomMargin - 1), col);
        else setCursor(row, col);
    }

    private void setCursor(int row, int col) {
        row = Math.max(0, Math.min(row, mRows - 1));
        // Out-of-range values are clamped, so BS at column 0 leaves the cursor at 0.
        col = Math.max(0, Math.min(col, mColumns - 1));
        // Cleared on every call, even when the position does not change.
        mAboutToAutoWrap = false;
        if (row != mCursorRow || col != mCursorCol) {
            mCursorRow = row;
            mCursorCol = col;
            mCursorMoved = true;
        }
    }
}
