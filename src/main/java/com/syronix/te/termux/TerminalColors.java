package com.syronix.te.termux;

import com.syronix.te.App;
import com.syronix.te.conf.Config;
import com.syronix.te.conf.ConfItemSchema;

/**
 * Colours used by the renderer: the 16 ANSI colours, then the default text, background and
 * cursor colours at the TerminalRow.COLOR_INDEX_* indices.
 */
public final class TerminalColors {

    private static final int[] DEFAULT_PALETTE = {
            0xFF000000, 0xFFCD0000, 0xFF00CD00, 0xFFCDCD00, 0xFF0000EE, 0xFFCD00CD, 0xFF00CDCD, 0xFFE5E5E5,
            0xFF7F7F7F, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00, 0xFF5C5CFF, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF
    };

    /** Declared after the palette, which its constructor reads. */
    public static final TerminalColors COLOR_SCHEME = new TerminalColors();

    public final int[] mCurrentColors = new int[TerminalRow.COLOR_INDEX_CURSOR + 1];

    private TerminalColors() {
        System.arraycopy(DEFAULT_PALETTE, 0, mCurrentColors, 0, DEFAULT_PALETTE.length);
        setDefaults(0xFF39FF14, 0xFF000000, 0xFFFFFFFF);
    }

    /** Takes the colours of the first COLOR_SHEMA item, else TEXT_COLOR, BACKGROUND_COLOR and CURSOR_COLOR. */
    public void reset() {
        System.arraycopy(DEFAULT_PALETTE, 0, mCurrentColors, 0, DEFAULT_PALETTE.length);
        App app = App.getInstance();
        Config config = app == null ? null : app.getConfig();
        if (config == null) return;
        ConfItemSchema scheme = config.getColorScheme();
        if (scheme != null)
            setDefaults(scheme.getColorText(), scheme.getColorBg(), scheme.getColorCursor());
        else
            setDefaults(config.getTextColor(), config.getBgColor(), config.getCursorColor());
    }

    private void setDefaults(int text, int background, int cursor) {
        mCurrentColors[TerminalRow.COLOR_INDEX_FOREGROUND] = text;
        mCurrentColors[TerminalRow.COLOR_INDEX_BACKGROUND] = background;
        mCurrentColors[TerminalRow.COLOR_INDEX_CURSOR] = cursor;
    }
}
