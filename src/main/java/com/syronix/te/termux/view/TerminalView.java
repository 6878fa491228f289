package com.syronix.te.termux.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.syronix.te.termux.TerminalEmulator;

/**
 * View displaying a terminal emulator.
 */
public final class TerminalView extends View {

    private static final int DEFAULT_TEXT_SIZE  = 40;
    private static final int DEFAULT_COLS = 256;
    private static final int DEFAULT_ROWS = 256;
    private int keybWidth;
    private int keybHeight;
    private int xto;
    private int yto;
    private float marginX;
    private float marginY;
    boolean mIsSelectingText = false;
    int mSelX1 = -1, mSelX2 = -1, mSelY1 = -1, mSelY2 = -1;
    private int origViewWidth;
    private int origViewHeight;
    private int viewWidth;
    private int viewHeight;
    private boolean keyboardVisible;
    private boolean keyboardRight;
    private String autoScaleMode;
    private int currentColCount = DEFAULT_COLS;
    private int currentRowCount = DEFAULT_ROWS;

    /** The terminal emulator shown by this view, or null if none has been created. */
    TerminalEmulator mEmulator;
    TerminalRenderer mRenderer;

    /** The top row of text to display. Ranges from -activeTranscriptRows to 0. */
    int mTopRow;
    
    int mCombiningAccent;
    /** Whether accessibility is enabled, in which case the screen text is set as content description. */
    private final boolean mAccessibilityEnabled;
    private boolean mAutoSize;

    public TerminalView(Context context, AttributeSet attributes) {
        super(context, attributes);
        
        // Read once; later accessibility changes are not seen.
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        mAccessibilityEnabled = am.isEnabled();
    }

    public void setKeybWidth(int keybWidth) {
        this.keybWidth = keybWidth;
    }

    public void setKeybHeight(int keybHeight) {
        this.keybHeight = keybHeight;
    }

    public void setXto(int xto) {
        this.xto = xto;
    }

    public void setMarginX(float marginX) {
        this.marginX = marginX;
    }

    public void setMarginY(float marginY) {
        this.marginY = marginY;
    }


    @Override
    protected int computeVerticalScrollRange() {
        // Without an emulator all scroll values are 1.
        return mEmulator == null ? 1 : mEmulator.getScreen().getActiveRows();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return mEmulator == null ? 1 : mEmulator.mRows;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // Rows scrolled above the viewport. Example: 124 active rows, 24 screen rows and mTopRow 0
        // give 100, the bottom; mTopRow -100 gives 0, the top.
        return mEmulator == null ? 1 : mEmulator.getScreen().getActiveRows() + mTopRow - mEmulator.mRows;
    }


    /** Whether the text size is scaled automatically to fit the screen content. */
    public boolean isAutoSize() {
        return mAutoSize;
    }

    public void setYto(int yto) {
        this.yto = yto;
    }

    

    private void calcAutoTextSize() {
        // Scale factors relating the available cell size to the text size.
        float xscale = (float) viewWidth / (float) currentColCount;
        // Example: width 1080 over 80 columns gives 13.5, times 1.665625 gives about 22.49.
        xscale *= 1.665625F;
        float yscale = (float) viewHeight / (float) currentRowCount;
        
        // Example: height 1920 over 24 rows gives 80, times 0.75 gives 60. "auto" would pick
        // 22.49.
        yscale *= 0.75F;
        float fontSize = DEFAULT_TEXT_SIZE;

            // Any other mode keeps DEFAULT_TEXT_SIZE.
            if (autoScaleMode.equalsIgnoreCase("x")) {
                fontSize = xscale;
            } else if (autoScaleMode.equalsIgnoreCase("y")) {
                fontSize = yscale;
            } else if (autoScaleMode.equalsIgnoreCase("auto")) {
                fontSize = Math.min(xscale, yscale);
            }
       
        mRenderer.setTextSize(fontSize);
        // Posted, so it also works while the view is not attached and has no handler yet.
        post(this::invalidate);
    }


    public void onScreenUpdated() {
        if (mEmulator == null) return;

        int rowsInHistory = mEmulator.getScreen().getActiveTranscriptRows();
        // Keeps the top row within history if the transcript shrank.
        if (mTopRow < -rowsInHistory) mTopRow = -rowsInHistory;

        boolean skipScrolling = false;
        if (mIsSelectingText) {
            // Do not scroll when selecting text, unless we're hitting the end
            // of history transcript, in which case we scroll to end.
            int rowShift = mEmulator.getScrollCounter();
            // While selecting, the viewport and selection rows move up by the rows scrolled, so
            // the same text stays selected. This applies only while the shifted top row stays
            // within history; otherwise the view jumps to the bottom.
            if (-mTopRow + rowShift <= rowsInHistory) {
                skipScrolling = true;
                mTopRow -= rowShift;
                mSelY1 -= rowShift;
                mSelY2 -= rowShift;
            }
        }

        if (!skipScrolling && mTopRow != 0) {
            // Scroll down if not already there.
            if (mTopRow < -3) {
                // Awaken scroll bars only if scrolling a noticeable amount
                // - we do not want visible scroll bars during normal typing
                // of one row at a time.
                awakenScrollBars();
            }
            mTopRow = 0;
        }

        // Reset so the next update only counts rows scrolled after this one.
        mEmulator.clearScrollCounter();

        if (isAutoSize())
           beginCalcRowsCols();
        else
          post(this::invalidate);
        if (mAccessibilityEnabled) setContentDescription(getText());
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is consumed while text is selected.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsSelectingText) {    
                return true;
            }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean isOpaque() {
         
            // Reporting opaque means onDraw must cover the whole view.
            return true;
        
    }

    public void setTypeface(Typeface tf, int fontSize) {
        // A font size of 0 turns on auto size, starting from DEFAULT_TEXT_SIZE.
        mAutoSize = fontSize == 0;
        mRenderer = new TerminalRenderer(isAutoSize()?DEFAULT_TEXT_SIZE:fontSize, tf, marginX, marginY);
        updateSize();
        invalidate();
    }


    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }


    private static final boolean LOG_KEY_EVENTS = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mEmulator == null) return true;
        boolean rightAltDown = (event.getMetaState() & KeyEvent.META_ALT_RIGHT_ON) != 0;

        // Keys without the Function modifier are consumed with no further handling.
        if (!event.isFunctionPressed()) return true;

        int bitsToClear = KeyEvent.META_CTRL_MASK;
        if (rightAltDown) {
            // Let right Alt/Alt Gr be used to compose characters.
        } else {
            // Clear alt so that it does not change the resulting character.
            bitsToClear |= KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
        }
        int result = event.getUnicodeChar(event.getMetaState() & ~bitsToClear);
        return result != 0;
    }

    /**
     * Called when a key is released in the view.
     *
     * @param keyCode The keycode of the key which was released.
     * @param event A {@link KeyEvent} describing the event.
     * @return Whether the event was handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mEmulator == null) return true;

        // Only system keys reach the default handling; all others are consumed.
        if (event.isSystem()) {
            // Let system key events through.
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    public TerminalEmulator getEmulator() {
        return  mEmulator;
    }

    public void beginCalcRowsCols() {
        // Posted to the UI thread, where the screen is appended to and drawn, so the scan and the
        // new text size never race them. Any exception silently abandons the recalculation.
        post(() -> {
            try {
                int maxCols = 0;
                int maxRows = 0;
                if (mEmulator != null && mEmulator.getScreen() != null) {
                    boolean lastLineNotEmpty = false;
                    // Scans from the bottom: the first non-empty row sets the row count, and the
                    // widest row sets the column count. Example: rows 0 to 2 used gives maxRows 3.
                    for (int row = mEmulator.mRows - 1; row >= 0; row--) {
                        int lc = mEmulator.getScreen().allocateFullLineIfNecessary(mEmulator.getScreen().externalToInternalRow(row)).getUsedColumnCount();
                        if (lc > maxCols) maxCols = lc;
                        if (!lastLineNotEmpty && lc > 0) {
                            maxRows = row + 1;
                            lastLineNotEmpty = true;
                        }
                    }
                    // The visible cursor counts as content, so it is never scaled out of view.
                    if (mEmulator.isShowingCursor()) {
                        if (mEmulator.getCursorCol() + 1 > maxCols) maxCols = mEmulator.getCursorCol() + 1;
                        if (mEmulator.getCursorRow() + 1 > maxRows) maxRows = mEmulator.getCursorRow() + 1;
                    }
                }

                if (currentColCount != maxCols || currentRowCount != maxRows) {
                    // One spare column and a floor of 8. Example: maxCols 3 gives 8 and maxCols 79
                    // gives 80.
                    currentColCount = Math.max(maxCols + 1, 8);
                    currentRowCount = Math.max(maxRows, 8);
                    calcAutoTextSize();
                }
            } catch (Exception e) {
                // Ignored.
            }
        });
    }


    public void onKeyboardVisibleChanged(boolean visible, boolean onTop) {
        keyboardVisible = visible;
        keyboardRight = onTop;
        // Recalculates only once a real size has been seen.
        if (origViewWidth != 0 && origViewHeight != 0)
          recalculateSize(origViewWidth, origViewHeight);

    }
    private void recalculateSize(int w, int h) {
        origViewWidth = w;
        origViewHeight = h;
        // True reserves keyboard width; false reserves keyboard height.
        boolean hv = keyboardRight;
        // xto and yto are percentages of the size; -1 disables them. Example: xto 50 with w 1080
        // gives 540. With keybWidth 30 and the keyboard at the side, 756.
        if (xto != -1) {
            viewWidth = xto * w / 100;
        }
        else if (keyboardVisible && hv) {
            viewWidth = (100 - keybWidth) * w / 100;
        }
        else viewWidth = w;
        if (yto != -1)
        {
            viewHeight = (yto * h) / 100;
        }
        else if (keyboardVisible && !hv) {
           viewHeight = (100 - keybHeight) * h / 100;

        }
        else viewHeight = h;
        
        if (isAutoSize())
            calcAutoTextSize();
        updateSize();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
     // Skips recalculation when the size is unchanged. recalculateSize stores the last size.
     if (w == origViewWidth && h == origViewHeight)
       return;  
     recalculateSize(w, h);
    }

    public void updateSize() {
        // These locals shadow the fields and hold the actual view size, not the reduced area.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0) return;
        
        if (mEmulator == null) {
            mTopRow = 0;
            scrollTo(0, 0);
            invalidate();
        } 
    }
    public void setCursorInBlink( boolean blink) {
        if (mRenderer != null)
          mRenderer.setCursorInBlink(blink);
        post(this::invalidate);
    }

    public void setCursorChar( String cursorChar) {
        if (mRenderer != null)
          mRenderer.setCursorChar(cursorChar);
        post(this::invalidate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       
        // With no emulator the view is filled black.
        if (mEmulator == null)
            canvas.drawColor(Color.BLACK);
        else
          mRenderer.render(mEmulator, canvas, mTopRow, mSelY1, mSelY2, mSelX1, mSelX2);
    }

    
    
    private CharSequence getText() {
        // Text of the rows currently displayed, starting at mTopRow.
        return mEmulator.getScreen().getSelectedText(0, mTopRow, mEmulator.mColumns, mTopRow + mEmulator.mRows);
      }
    
    public void createEmulator(int w, int h, ITerminalListener listener) {
        mEmulator = new TerminalEmulator( w, h, listener);
    }

    public void createSession() {
        mTopRow = 0;
        mCombiningAccent = 0;
        updateSize();
        setVerticalScrollBarEnabled(true);
    }

    public boolean isSessionCreated() {
        return mEmulator != null;
    }

    public void setAutoScaleMode(String mode) {
        this.autoScaleMode = mode;
    }

    public void onData(byte[] data) {
        // Requires createEmulator first. The screen update is posted to the UI thread.
        mEmulator.append(data, data.length);
        post(this::onScreenUpdated);
    }
}
