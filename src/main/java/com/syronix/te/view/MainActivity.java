/*
 * Runs one terminal session screen. It reads the session and licence details from the starting
 * intent, builds the emulator, key table and key processor on a background thread, then opens a
 * telnet or SSH client and shows the terminal once that client reports CONNECTED. Hardware keys go
 * through dispatchKeyEvent and keyEventAction: the modifier state in checkCursor, bracket capture,
 * the weight calculator, one-character scan replies and finally the KeyProcessor, whose output
 * comes back through onKeyProcessed. Scanned values go through onBarcode, which may hand them to
 * the calculator, a remote scan helper over a socket, weight rules or scan replies before sending
 * them. Everything reaches the host through sendBS, which drops data until the client exists,
 * while several Timer threads drive the demo dialog, popups, calculator warnings, cursor blink and
 * a cursor-position check.
 */
package com.syronix.te.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.App;
import com.syronix.te.ConnectionOptions;
import com.syronix.te.Const;
import com.syronix.te.KeyProcessor;
import com.syronix.te.R;
import com.syronix.te.TerminalKey;
import com.syronix.te.VirtualKeyboard;
import com.syronix.te.conf.AppKey;
import com.syronix.te.conf.ConfItemBarcodeWeightRule;
import com.syronix.te.conf.ConfItemCalculatorCond;
import com.syronix.te.conf.ConfItemMapping;
import com.syronix.te.conf.ConfItemScanReply;
import com.syronix.te.conf.ConfItemSession;
import com.syronix.te.telnet.BS;
import com.syronix.te.telnet.MyClient;
import com.syronix.te.termux.TerminalColors;
import com.syronix.te.termux.view.ITerminalListener;
import com.syronix.te.termux.view.TerminalView;
import com.syronix.te.utils.BeepManager;
import com.syronix.te.utils.ITelnetListener;
import com.syronix.te.utils.MyActivity;
import com.syronix.te.utils.TelnetState;
import com.syronix.te.utils.Utils;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Implements the telnet, virtual keyboard, key processor and terminal listener interfaces so those
 * components call back into this activity; several callbacks post their UI work through runOnUi.
 */
public class MainActivity extends MyActivity implements ITelnetListener, VirtualKeyboard.IVirtualKeyboardListener, KeyProcessor.IKeyProcessor, ITerminalListener {
    @BindView(R.id.terminalView)
    TerminalView terminalView;
    @BindView(R.id.buttonClose)
    ImageButton buttonClose;
    @BindView(R.id.buttonKeyboard) ImageButton buttonKeyboard;
    @BindView(R.id.buttonKeyboardL) ImageButton buttonKeyboardL;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.viewKeyboardLand) ViewGroup viewKeyboardLand;
    @BindView(R.id.viewKeyboard) ViewGroup viewKeyboard;
    @BindView(R.id.viewKeyboardG) View viewKeyboardG;
    @BindView(R.id.viewKeyboardGland) View viewKeyboardGland;
    @BindView(R.id.textPopup) TextView textPopup;
    @BindView(R.id.viewOrange) View viewOrange;
    @BindView(R.id.viewLeftBar) View viewLeftBar;
    @BindView(R.id.viewRightBar) View viewRightBar;
    @BindView(R.id.viewTerminal) View viewTerminal;

    @BindView(R.id.viewCalculator) View viewCalculator;
    @BindView(R.id.textCalcArt) TextView textCalcArt;
    @BindView(R.id.textCalcArtCount) TextView textCalcArtCount;
    @BindView(R.id.textCalcArtWeight) TextView textCalcArtWeight;
    @BindView(R.id.textCalcMessage) TextView textCalcMessage;
    @BindView(R.id.buttonCalcOk) TextView buttonCalcOk;
    @BindView(R.id.buttonCalcClose) TextView buttonCalcClose;
    @BindView(R.id.viewCalcContent) View viewCalcContent;

    /**
     * End of the licence period from the intent; when it is null, onPostCreate skips the expiry
     * warning.
     */
    private Date tillDate;
    /**
     * Replaced on a background thread in onPostCreate; it starts as an empty list, so key and
     * barcode lookups made before then find no reply.
     */
    private List<ConfItemScanReply> scanReplies = new ArrayList<>();
    private ConfItemSession session;
    private MyClient telnetClient;
    private VirtualKeyboard virtualKeyboard;
    private KeyProcessor keyProcessor;
    /**
     * True when the intent says a key is present or once a demo key is accepted; when it is false
     * at onPostCreate, the demo timer starts.
     */
    private boolean isKey;
    /**
     * Returned to the caller in the result intent; it becomes true only when onDialogDemoResult
     * accepts a key.
     */
    private boolean isKeyApplied;
    private Timer timerDemo;
    /**
     * Characters collected between a left and a right bracket key; startBracket and stopBracket
     * both reset it to an empty string.
     */
    private String bracketContent;
    /**
     * Key code from the previous checkCursor call, used to detect a second symbol-shift press
     * right after the first.
     */
    private int lastKeyCode;
    private boolean inBracket;
    /**
     * Milliseconds the battery view must stay pressed before onBatteryLongClick runs.
     */
    private final int longClickDuration = 1000;
    private boolean telnetStateActive = true;
    private boolean isConnectedOnce;
    /**
     * Set on touch down and cleared on touch up; the delayed long-click check reads it once
     * longClickDuration has passed.
     */
    private boolean isLongPress;
    private final BeepManager beepManager = new BeepManager(this);
    /**
     * Modifier state kept by checkCursor: isShift is a one-shot shift that the next key clears,
     * isCaps is a locked shift, and isAscii is flipped by the orange key.
     */
    private boolean isCaps;
    private boolean isAscii;
    private boolean isShift;
    private boolean blinkState;
    /**
     * Whether the terminal cursor is currently drawn as an up arrow; checkCursor compares against
     * it so that setCursorChar runs only on a change.
     */
    private boolean isUpArrow;
    /**
     * True only after the cursor timer has found the configured text while the cursor sat at the
     * configured row and column; it decides whether the calculator may open.
     */
    private boolean inCalcCondition;
    private Timer timerCalcCursor;
    /**
     * Set by onCursorChanged and cleared by the cursor timer, so the screen check runs at most
     * once per timer tick.
     */
    private boolean timerCursorEvent;

    private Timer timerCalc;
    /**
     * calcCondition comes from config in onPostCreate; calcArt, calcArtCount and calcArtWeight add
     * up scans of one article, and hideCalculator resets them.
     */
    private ConfItemCalculatorCond.Condition calcCondition;
    private String calcArt;
    private double calcArtWeight;
    private int calcArtCount;
    private Timer timerBlink;

    /**
     * Shows the demo dialog once, 600000 ms (ten minutes) after start; the Timer fires on its own
     * thread, so the dialog is posted to the UI thread.
     */
    private void initTimerDemo() {
        timerDemo = new Timer();
        timerDemo.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUi(MainActivity.this::onTimerDemo);
            }
        }, 600000L);
    }

    /**
     * Turns a press held for longClickDuration on either battery view into onBatteryLongClick. The
     * down event arms a delayed check and the up event clears isLongPress, so a release within
     * 1000 ms prevents the call; the listener returns true and therefore consumes every touch on
     * those views.
     */
    private void initBatteryClick() {
        View.OnTouchListener listener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isLongPress = true;
                handler.postDelayed(() -> {
                    if (isLongPress) {
                        onBatteryLongClick();
                    }
                }, longClickDuration);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isLongPress = false;
            }

            return true;
        };

        if (viewBattery != null) {
            viewBattery.setOnTouchListener(listener);
        }
        if (viewBatteryL != null) {
            viewBatteryL.setOnTouchListener(listener);
        }
    }

    /**
     * Vibrates and shows the close button for 5000 ms; onCreate hides that button, and this is the
     * only place in this activity that makes it visible again.
     */
    private void onBatteryLongClick() {
        vibrate(100);
        buttonClose.setVisibility(View.VISIBLE);
        handler.postDelayed(() -> buttonClose.setVisibility(View.GONE), 5000);
    }

    /**
     * Does nothing when the demo dialog is already showing.
     */
    private void onTimerDemo() {
        if (!isDialogDemoVisible()) {
            showDialogDemo();
        }
    }

    /**
     * Runs on a background thread. It sends the barcode to the scan helper framed by the bytes
     * 0x02 and 0x03, so "123" goes out as 0x02, the three UTF-8 bytes, then 0x03, five bytes in
     * all. It then waits for a reply framed the same way, and every outcome is passed to
     * endCheckBarcode on the UI thread.
     */
    private void beginCheckBarcode(String value) {
        log("beginCheckBarcode(\"%s\")", value);

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(config.getScanHelperIp(), config.getScanHelperPort()), 5000);
            log("connected to %s", config.getScanHelperAddress());
            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
            byte[] out = new byte[valueBytes.length + 2];
            System.arraycopy(valueBytes, 0, out, 1, valueBytes.length);
            out[0] = 0x02;
            out[out.length - 1] = 0x03;
            socket.getOutputStream().write(out);
            log("write %d bytes", valueBytes.length);
            socket.getOutputStream().flush();
            socket.setSoTimeout(5000);
            try (InputStreamReader inputStreamReader = new InputStreamReader(socket.getInputStream())) {
                StringBuilder stringBuilder = new StringBuilder();
                long t0 = System.currentTimeMillis();
                int c;
                // The elapsed-time test runs only between reads, so a single blocked read is
                // bounded by the 5000 ms socket timeout set above; reading also stops at the first
                // 0x03.
                while ((System.currentTimeMillis() - t0) < 5000 && (c = inputStreamReader.read()) != -1) {
                    stringBuilder.append((char) c);
                    if (c == 0x03) break;
                }

                String res = stringBuilder.toString();
                // Only a reply longer than two characters that starts with 0x02 and ends with 0x03
                // counts as found, and its inner text is passed on; a bare frame, a partial reply
                // or no reply counts as not found.
                if (res.length() > 2 && res.charAt(0) == 0x02 && res.charAt(res.length() - 1) == 0x03) {
                    runOnUi(() -> endCheckBarcode(value, res.substring(1, res.length() - 1), BarcodeCheckResult.FOUND));
                } else {
                    runOnUi(() -> endCheckBarcode(value, value, BarcodeCheckResult.NOT_FOUND));
                }
            }
        } catch (Exception e) {
            logError(Utils.format("socket->%s", config.getScanHelperAddress()), e);
            runOnUi(() -> endCheckBarcode(value, value, BarcodeCheckResult.ERROR));
        } finally {
            log("closed");
        }
    }

    /**
     * Acts on the scan helper's answer. FOUND sends the returned text between the configured
     * barcode prefix and terminator, while NOT_FOUND and ERROR send nothing: not found queues two
     * beeps with the values 125 and 250, and an error queues one beep with 500 and 1000.
     */
    private void endCheckBarcode(String checkedValue, String result, BarcodeCheckResult barcodeCheckResult) {
        log("[%s]: %s", barcodeCheckResult, result);
        if (barcodeCheckResult == BarcodeCheckResult.FOUND) {
            // Each '|' in the reply becomes a newline, so "A|B" is sent as "A", a newline, then
            // "B".
            result = result.replaceAll(Pattern.quote("|"), "\n");
            sendBS(BS.combine(
                config.getBarcodePrefix(app.getTerminalKeys()),
                new BS(result),
                config.getBarcodeTerminator(app.getTerminalKeys())
            ));
        } else if (barcodeCheckResult == BarcodeCheckResult.NOT_FOUND) {
            beepManager.addBeep(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 125, 250);
            beepManager.addBeep(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 125, 250);
        } else if (barcodeCheckResult == BarcodeCheckResult.ERROR) {
            beepManager.addBeep(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 500, 1000);
        }
    }

    /**
     * The intent must carry a "session" extra, because it is used right away. The terminal stays
     * hidden behind the progress bar until onTelnetStateChanged reports CONNECTED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setRequestedOrientation(config.getOrientation());
        // Hides the calculator panel from the start, even when the calculator is disabled in
        // config.
        initCalculator();

        tillDate = (Date) getIntent().getSerializableExtra("tillDate");
        session = (ConfItemSession) getIntent().getSerializableExtra("session");
        isKey = getIntent().getBooleanExtra("isKey",  false);
        app.setCurrentProfile(session.getValueTitle());

        setOrangeVisible(false);
        textPopup.setVisibility(View.GONE);
        buttonClose.setVisibility(View.GONE);
        if (terminalView != null) {
            terminalView.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);
        // Resets the static colour scheme before this session draws anything.
        TerminalColors.COLOR_SCHEME.reset();
        initBatteryClick();

        beepManager.start();

        // A long press on either keyboard button moves where the keyboard sticks, but only in
        // "manual" stick mode; in any other mode it returns false, leaving the press unconsumed.
        View.OnLongClickListener onLongClickListener = v -> {
            if (virtualKeyboard != null && config.getKeyboardStickTo().equalsIgnoreCase("manual")) {
                virtualKeyboard.stickToToggle();
                return true;
            } else {
                return false;
            }
        };

        if (buttonKeyboard != null) {
            buttonKeyboard.setOnLongClickListener(onLongClickListener);
            // The keyboard buttons are hidden when the virtual keyboard is turned off or locked in
            // config.
            buttonKeyboard.setVisibility(config.isVirtualKeyboard() && !config.isKeyboardLocked() ? View.VISIBLE : View.GONE);
        }

        if (buttonKeyboardL != null) {
            buttonKeyboardL.setOnLongClickListener(onLongClickListener);
            buttonKeyboardL.setVisibility(config.isVirtualKeyboard() && !config.isKeyboardLocked() ? View.VISIBLE : View.GONE);
        }

        updateLeftRightBar();
    }

    /**
     * Lets one key act as a one-character scan reply. A key with no character (0) or the bare
     * COMBINING_ACCENT value is never matched, and a true result tells keyEventAction to consume
     * the key.
     */
    private boolean processSimpleBarcode(KeyEvent event) {
        int c = event.getUnicodeChar();
        if (c == 0 || c == KeyCharacterMap.COMBINING_ACCENT) {
            return false;
        }

        // scanReplies is filled on a background thread in onPostCreate and is empty until then.
        // The first reply whose one-character input matches wins.
        for(ConfItemScanReply r : scanReplies) {
            String in = r.getIn();
            BS out = r.getOut(app.getTerminalKeys());

            // The match is exact and case-sensitive, unlike onBarcode, which compares whole values
            // and ignores case.
            if (in.length() == 1 && in.charAt(0) == (char) c) {
                sendBS(out);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs start-up in a fixed order: first the view settings on the UI thread; then, on a
     * background thread, the scan replies, the emulator and the key processor; and only after
     * that, back on the UI thread, the terminal session and the client connection. Data that
     * arrives before the session exists is dropped by onTelnetDataReceived.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (tillDate != null) {
            // Shows the dialog whenever Utils.getDaysBetween from today to tillDate is under 30,
            // for example 12 but not 30.
            if (Utils.getDaysBetween(Utils.getCurrentDate(), tillDate) < 30L) {
                showDialogSoon();
            }
        }

        if (!isKey) {
            initTimerDemo();
        }

        calcCondition = config.getCalculatorCondition();

        if (terminalView != null) {
            terminalView.setBackgroundColor(Color.BLACK);
            terminalView.setMarginX(config.getColMargin());
            terminalView.setMarginY(config.getRowMargin());
            terminalView.setKeybWidth(config.getKeyboardWidth());
            terminalView.setKeybHeight(config.getKeyboardHeight());
            // -1 is passed when the auto-to-keyboard option is on; otherwise the configured size
            // is passed.
            terminalView.setXto(config.isAutoXtoKeyboard() ? -1 : config.getAutoSizeXTo());
            terminalView.setYto(config.isAutoYtoKeyboard() ? -1 : config.getAutoSizeYTo());
            terminalView.setAutoScaleMode(config.getTextScaleMode());
            terminalView.setTypeface(Typeface.MONOSPACE, config.getTextSize());
            terminalView.requestFocus();
        }

        Utils.runOnBackground(() -> {
            scanReplies = config.getScanReplyList();

            if (terminalView != null) {
                terminalView.createEmulator(config.getTerminalCols(), config.getTerminalRows(), this);
            }

            initKeyProcessor();
            runOnUi(() -> {
                if (terminalView != null) {
                    terminalView.createSession();
                }

                ConnectionOptions connectionOptions = new ConnectionOptions();
                connectionOptions.setTypeTelnet();
                connectionOptions.setHost(session.getValueIp());
                connectionOptions.setPort(session.getValuePort());
                connectionOptions.setKeepAlive(config.isConnectKeepAlive());
                connectionOptions.setCharsetName(config.getCharset());
                connectionOptions.setConnectTimeout(config.getConnectTimeout());
                connectionOptions.setUserName(session.getUserName());
                connectionOptions.setUserPassword(session.getUserPassword());

                // The connection starts as telnet and switches to SSH only for a session whose
                // type is "ssh" in any case, which also adds the tunnel address.
                if (session.getType().equalsIgnoreCase("ssh")) {
                    connectionOptions.setTypeSsh();
                    connectionOptions.setTunnelIp(session.getTunnelIp());
                    connectionOptions.setTunnelPort(session.getTunnelPort());
                }

                // The client is given this activity as its listener.
                telnetClient = new MyClient(connectionOptions, this);
                telnetClient.beginConnect();
            });
        });
    }

    /**
     * Back never leaves the activity directly: it is passed on as the ESC virtual key.
     */
    @Override
    public void onBackPressed() {
        onVirtualKey("ESC");
    }

    /**
     * Without a virtual keyboard, landscape shows the left bar and portrait the right bar; with a
     * keyboard, onKeyboardInvalidated sets the bars from the side the keyboard is on.
     */
    private void updateLeftRightBar() {
        viewLeftBar.setVisibility(isLandscape() ? View.VISIBLE : View.GONE);
        viewRightBar.setVisibility(isLandscape() ? View.GONE : View.VISIBLE);
    }

    /**
     * Closes with RESULT_CLOSE only after the user confirms.
     */
    public void buttonCloseClick(View view) {
        showDialogConfirm("Do you really want to disconnect?", v -> closeSession(Const.RESULT_CLOSE), null);
    }

    private void closeSession(int resultCode) {
        // Cleared before finishing so that the DISCONNECTED state, which follows when onDestroy
        // disconnects, does not finish again with code 20 or 25 in place of resultCode.
        this.telnetStateActive = false;

        finishWithResult(resultCode);
    }

    /**
     * From this button a locked keyboard can only be shown, never hidden; otherwise each click
     * toggles it.
     */
    public void buttonKeyboardClick(View view) {
        if (virtualKeyboard == null) return;

        if (config.isKeyboardLocked()) {
            if (!virtualKeyboard.isVisible()) {
                virtualKeyboard.show();
            }
        } else {
            virtualKeyboard.toggle();
        }
    }

    @Override
    public void onScanButton() {
        scannerToggle();
    }

    /**
     * Splits the screen by percent weights: a keyboard height of 40 gives the keyboard 40 and the
     * terminal part 60, and the landscape pair uses the keyboard width the same way.
     */
    private void initVirtualKeyboard() {
        final int keybW = config.getKeyboardWidth();
        final int keybH = config.getKeyboardHeight();

        setWeight(viewKeyboard, keybH);
        setWeight(viewKeyboardG, 100 - keybH);
        setWeight(viewKeyboardLand, keybW);
        setWeight(viewKeyboardGland, 100 - keybW);

        List<String> keybNames = config.getVirtualKeyboardList();
        List<String> keyboardLayoutsNames = new ArrayList<>();
        List<Integer> keyboardLayouts = new ArrayList<>();
        List<Integer> keyboardLayoutsLand = new ArrayList<>();

        // Each name needs a portrait and a landscape layout. A missing one falls back to
        // keyboard_null, and a name is dropped only when that fallback is missing too, so the
        // three lists stay aligned by index.
        for(int x = 0; x < keybNames.size(); x++) {
            String name = Utils.format("keyboard_%s", keybNames.get(x));
            String nameLand = Utils.format("keyboard_land_%s", keybNames.get(x));

            int layoutId = app.findLayout(name);
            int layoutIdLand = app.findLayout(nameLand);

            if (layoutId == 0) layoutId = app.findLayout("keyboard_null");
            if (layoutIdLand == 0) layoutIdLand = app.findLayout("keyboard_null");
            if (layoutId == 0 || layoutIdLand == 0) continue;

            keyboardLayoutsNames.add(keybNames.get(x));
            keyboardLayouts.add(layoutId);
            keyboardLayoutsLand.add(layoutIdLand);
        }

        // With no usable layout, virtualKeyboard stays null, and the methods that check for null
        // then skip their keyboard work.
        if (keyboardLayouts.isEmpty()) {
            return;
        }

        virtualKeyboard = new VirtualKeyboard();
        virtualKeyboard.init(
            Utils.toStringArray(keyboardLayoutsNames),
            Utils.toArray(keyboardLayouts),
            Utils.toArray(keyboardLayoutsLand),
            viewKeyboard, viewKeyboardLand,
            this, app.getConfig().getKeyboardStickTo(), isLandscape()
        );
        virtualKeyboard.show();
    }

    /**
     * Takes the processor's output for a key and uses the key's own data when no sequence was
     * given. It sends nothing when the result has no first part, and hands focus back to the
     * terminal view 50 ms later.
     */
    @Override
    public void onKeyProcessed(TerminalKey key, BS bs) {
        bs = Utils.nvl(bs, key.getData());
        if (bs == null || bs.getPartCount() == 0 || bs.getPart(0) == null) return;

        sendBS(bs);

        if (terminalView != null) {
            terminalView.postDelayed(() -> terminalView.requestFocus(), 50);
        }
    }

    private void sendBS(BS bs) {
        // The client exists only once the background init is done; earlier data is dropped.
        if (bs != null && bs.getPartCount() > 0 && telnetClient != null) {
            telnetClient.send(bs);
        }
    }

    /**
     * Copies the processor's shift state onto the virtual keyboard, if there is one.
     */
    @Override
    public void onKeyShift(boolean enable) {
        if (virtualKeyboard != null) {
            virtualKeyboard.shiftEnable(enable);
        }
    }

    /**
     * Handles the demo dialog's answer. Null means the dialog was dismissed, and the activity
     * closes with RESULT_CLOSE_DEMO. Otherwise the text is parsed as an AppKey after an optional
     * prefix_key prefix is removed; a key that does not parse or is not actual also closes the
     * activity, while a valid one is stored, stops the demo timer and is reported back through
     * isKeyApplied.
     */
    @Override
    public void onDialogDemoResult(String value) {
        if (value == null) {
            closeSession(Const.RESULT_CLOSE_DEMO);
            return;
        }

        String prefix = getString(R.string.prefix_key);
        // The value is upper-cased for the test but not when it is cut, so the rest of the key
        // keeps its original case.
        if (value.toUpperCase().startsWith(prefix)) {
            value = value.substring(prefix.length());
        }

        AppKey key = AppKey.parse(value);
        if (key == null) {
            log("Error parse appKey! (%s)", value);
            Toast.makeText(this, R.string.qr_key_invalid, Toast.LENGTH_SHORT).show();
            closeSession(Const.RESULT_CLOSE_DEMO);
            return;
        }

        log("CONFIG KEY: %s", key);

        if (Utils.checkKey(key).isActual()) {
            Toast.makeText(this, getString(R.string.qr_key_applied), Toast.LENGTH_SHORT).show();
            isKey = true;
            isKeyApplied = true;
            config.writeKey(key);
            cancelTimerDemo();
        } else {
            Toast.makeText(this, R.string.qr_key_invalid, Toast.LENGTH_SHORT).show();
            closeSession(Const.RESULT_CLOSE_DEMO);
        }
    }

    /**
     * timerDemo is null when isKey was already true at start, and the catch covers that case.
     */
    private void cancelTimerDemo() {
        try {
            timerDemo.cancel();
        } catch (Exception e) { /**/ }
    }

    private String processWeightRule(String value, String rule) {
        if (rule.startsWith("APPEND_STRING")) {
            value = value + Utils.parseQuoteVal(rule);
        } else if (rule.startsWith("EXTRACT_WEIGHT_BY_MASK")) {
            String mask = Utils.parseQuoteVal(rule);
            // A mask longer than the value would index past its end, so an empty string is
            // returned instead.
            if (mask.length() > value.length()) return "";
            StringBuilder sb = new StringBuilder();
            boolean isDotWriten = false;
            for (int i = 0; i < mask.length(); i++) {
                char cm = mask.charAt(i);
                char cv = value.charAt(i);
                if (cm == 'K') {
                    sb.append(cv);
                } else if (cm == 'G') {
                    if (!isDotWriten) {
                        isDotWriten = true;
                        sb.append('.');
                    }
                    sb.append(cv);
                }
            }

            double weight = Utils.toDouble(sb.toString());
            value = String.valueOf(weight);
        }

        return value;
    }

    /**
     * The result intent carries the session ip and port plus isKeyApplied, so the caller can tell
     * which session ended and whether a key was entered here.
     */
    private void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("ip", session.getValueIp());
        intent.putExtra("port", session.getValuePort());
        intent.putExtra("isKeyApplied", isKeyApplied);
        // Callers tell outcomes apart by code. This activity uses 21 for a user close, 22 for a
        // close in DEMO mode, 20 for a drop after connecting, 25 for never connected, and 26 for
        // an authentication failure before connecting.
        setResult(resultCode, intent);
        finish();
    }

    /**
     * Runs when the virtual keyboard changes. A keyboard on the right makes the left bar visible,
     * a keyboard on the left makes the right bar visible, and the terminal view is told the
     * keyboard's visibility and side.
     */
    @Override
    public void onKeyboardInvalidated() {
        runOnUi(() -> {
            boolean visible = virtualKeyboard.isVisible();
            boolean posRight = virtualKeyboard.isPositionRight();

            viewLeftBar.setVisibility(posRight ? View.VISIBLE : View.GONE);
            viewRightBar.setVisibility(posRight ? View.GONE : View.VISIBLE);
            if (terminalView != null) {
                terminalView.onKeyboardVisibleChanged(visible, posRight);
            }
        });
    }

    /**
     * A terminal bell queues the same beep as each of the two beeps for a scan-helper NOT_FOUND.
     */
    @Override
    public void onBell() {
        beepManager.addBeep(ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE, 125, 250);
    }

    private Timer timerHidePopup;

    /**
     * Returns early when no popup timer exists, and clears the field so that a later call does
     * nothing.
     */
    private void cancelTimerPopup() {
        if (timerHidePopup == null) return;

        try {
            timerHidePopup.cancel();
        } catch (Exception e) { /**/ }

        timerHidePopup = null;
    }

    /**
     * Replaces any popup already on screen. The old hide timer is cancelled first so it cannot
     * hide the new message early, and the new timer hides it after duration milliseconds.
     */
    @Override
    public void onPopupShow(String msg, int duration) {
        cancelTimerPopup();

        textPopup.setText(msg);
        textPopup.setVisibility(View.VISIBLE);

        timerHidePopup = new Timer();
        timerHidePopup.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUi(MainActivity.this::onPopupHide);
            }
        }, duration);
    }

    @Override
    public void onPopupHide() {
        cancelTimerPopup();
        textPopup.setVisibility(View.GONE);
    }

    /**
     * Runs on the background thread in onPostCreate. The shared terminal key table is first set up
     * for the configured terminal type; then each mapping key named "KEYCODE_..." either replaces
     * the data of the key with that code or adds a new key. Other key names leave the table
     * unchanged here, though the KeyProcessor still receives the whole mapping list.
     */
    private void initKeyProcessor() {
        List<ConfItemMapping> mappings = config.getMappingList();

        app.getTerminalKeys().init(config.getTerminalType());

        for(ConfItemMapping m : mappings) {
            for(String keyName : m.getKeyList()) {
                if (keyName.startsWith("KEYCODE_")) {
                    int appKeyCode = Utils.getKeyCodeFromKeyName(keyName);

                    TerminalKey found = app.getTerminalKeys().findByKeyCode(appKeyCode);
                    if (found != null) {
                        app.getTerminalKeys().updateByKeyCode(appKeyCode, m.getData(app.getTerminalKeys()));
                    } else {
                        app.getTerminalKeys().addKey(new TerminalKey(keyName, appKeyCode, m.getData(app.getTerminalKeys())));
                    }
                }
            }
        }

        keyProcessor = new KeyProcessor(this, app.getTerminalKeys(), mappings);
    }

    /**
     * Appends the character of a key pressed between brackets; a key for which Utils.parseChar
     * returns null adds nothing.
     */
    private void doBracket(KeyEvent event) {
        Character ch = Utils.parseChar(event);
        if (ch != null) {
            bracketContent += ch.toString();
        }
    }

    private void startBracket() {
        inBracket = true;
        bracketContent = "";
    }

    /**
     * Ends bracket capture and treats the collected text as a barcode with no type, so the keys [,
     * 1, 2, 3, ] send "123" through onBarcode; an empty capture sends nothing.
     */
    private void stopBracket() {
        inBracket = false;
        log("BRACKET VALUE: \"%s\"", bracketContent);
        if (bracketContent.length() > 0) {
            onBarcode(null, bracketContent);
        }
        bracketContent = "";
    }

    /**
     * The keyboard, if present, is told the new orientation; without one the bars are reset here.
     * An open calculator is redrawn in the new layout.
     */
    @Override
    protected void onOrientationChanged(boolean isLandscape) {
        super.onOrientationChanged(isLandscape);
        if (virtualKeyboard != null) {
            virtualKeyboard.onAppOrientation(isLandscape());
        } else {
            updateLeftRightBar();
        }

        if (isCalculatorVisible()) {
            refreshCalcContent();
        }
    }

    /**
     * Routes a scanned value in order. Calculator-prefixed codes go to the calculator, and every
     * other code is rejected while the calculator is open; scan-helper codes are then checked
     * remotely; next, the first weight rule with a matching prefix rewrites the value; a scan
     * reply whose input equals the whole value, ignoring case, is sent in its place; otherwise the
     * value is sent between the configured barcode prefix and terminator. barcodeType is null for
     * values from ACTION_MULTIPLE events and from bracket capture.
     */
    @Override
    public void onBarcode(String barcodeType, String value) {
        if (config.isCalculatorEnabled() && config.getCalculatorPrefix() != null) {
            if (value.startsWith(config.getCalculatorPrefix())) {
                processCalculatorBarcode(value);
                return;
            } else {
                if (isCalculatorVisible()) {
                    showCalcWarning(config.getCalculatorWarningText());
                    return;
                }
            }
        }

        // Covers what the block above leaves open, such as no calculator prefix: scans are ignored
        // while the calculator is showing.
        if (isCalculatorVisible()) return;

        if (config.isScanHelper() && config.isScanHelperBarcode(value)) {
            // Copied into an effectively final local for the lambda, because value is reassigned
            // further down.
            String checkedValue = value;
            Utils.runOnBackground(() -> beginCheckBarcode(checkedValue));
            return;
        }

        for(ConfItemBarcodeWeightRule weightRule : config.getBarcodeWeightRules()) {
            if (value.startsWith(weightRule.getPrefix())) {
                value = processWeightRule(value, weightRule.getValue());
                break;
            }
        }

        for(ConfItemScanReply r : scanReplies) {
            String in = r.getIn();
            BS out = r.getOut(app.getTerminalKeys());
            if (value.equalsIgnoreCase(in)) {
                sendBS(out);
                return;
            }
        }

        if (barcodeType != null) {
            // A QR code with more than one carriage return has its line breaks turned into '*', so
            // "A\r\nB\rC" becomes "A*B*C"; with one carriage return or none it is sent as it is.
            if (barcodeType.equalsIgnoreCase("LABEL-TYPE-QRCODE") && Utils.getCharCount(value, '\r') > 1) {
                try {
                    value = value.replaceAll("\r?\n", "\r");
                    value = value.replaceAll("\r", "*");
                } catch (Exception e) {
                    logError(value, e);
                }
            }
        }

        sendBS(BS.combine(
            config.getBarcodePrefix(app.getTerminalKeys()),
            new BS(value),
            config.getBarcodeTerminator(app.getTerminalKeys())
        ));
    }

    /**
     * Sends the article total as the count, a carriage return (byte 13), a delay of 150 added
     * through BS.addDelay, then the weight with three decimals. Two scans of 1.25 and 0.75 send
     * "2", CR, the delay, then "2.000"; nothing is sent while the count is zero.
     */
    private void onCalculatorConfirm() {
        if (!isCalculatorVisible()) return;

        if (calcArtCount == 0) return;

        BS bs = new BS();
        bs.append(String.valueOf(calcArtCount));
        bs.append((byte) 13);
        bs.addDelay(150);
        // Any comma in the formatted weight becomes a dot, so the host always receives a dot as
        // the decimal separator.
        bs.append(Utils.format("%.3f", calcArtWeight).replace(',', '.'));

        sendBS(bs);
        hideCalculator();
    }

    private void onCalculatorCancel() {
        if (!isCalculatorVisible()) return;

        hideCalculator();
    }

    private void showCalculator() {
        viewCalculator.setVisibility(View.VISIBLE);
        refreshCalcContent();
    }

    /**
     * Hiding also discards the collected article, so both cancel and confirm start the next count
     * from zero.
     */
    private void hideCalculator() {
        viewCalculator.setVisibility(View.GONE);
        calcArt = null;
        calcArtCount = 0;
        calcArtWeight = 0.0D;
    }

    private boolean isCalculatorVisible() {
        return viewCalculator.getVisibility() == View.VISIBLE;
    }

    /**
     * Only the configured cancel and confirm keys do anything; keyEventAction consumes every other
     * key while the calculator is open.
     */
    private void processCalculatorKey(int keyCode) {
        if (Utils.isKeyCode(keyCode, config.getCalculatorCancelKey())) {
            onCalculatorCancel();
        } else
        if (Utils.isKeyCode(keyCode, config.getCalculatorConfirmKey())) {
            onCalculatorConfirm();
        }
    }

    /**
     * Button captions are replaced only for keys that are configured, while both click handlers
     * are set whenever the calculator is enabled.
     */
    private void initCalculator() {
        hideCalculator();

        if (!config.isCalculatorEnabled()) return;

        hideCalcWarning();

        if (config.getCalculatorConfirmKey() != null) {
            buttonCalcOk.setText(config.getCalculatorConfirmTitle());
        }
        if (config.getCalculatorCancelKey() != null) {
            buttonCalcClose.setText(config.getCalculatorCancelTitle());
        }

        buttonCalcOk.setOnClickListener(v -> onCalculatorConfirm());
        buttonCalcClose.setOnClickListener(v -> onCalculatorCancel());
    }

    /**
     * With nothing counted, the content is made INVISIBLE, so it keeps its space, and the OK
     * button is removed.
     */
    private void refreshCalcContent() {
        if (calcArtCount == 0) {
            viewCalcContent.setVisibility(View.INVISIBLE);
            buttonCalcOk.setVisibility(View.GONE);
        } else {
            textCalcArt.setText(calcArt);
            textCalcArtCount.setText(String.valueOf(calcArtCount));
            textCalcArtWeight.setText(Utils.format("%.3f kg", calcArtWeight).replace(',', '.'));
            viewCalcContent.setVisibility(View.VISIBLE);
            buttonCalcOk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts a calculator barcode when the panel is open or auto mode is on; the panel opens only
     * when no screen condition is set or the condition currently holds. The article and weight
     * come from the configured mask, and a code that does not parse, or a different article while
     * one is being counted, only shows the warning. The first good scan sets the count to 1, and
     * later scans of the same article in any case add 1 and their weight, so A at 1.25 then a at
     * 0.75 gives count 2 and 2.0 kg.
     */
    private void processCalculatorBarcode(String value) {
        if (!isCalculatorVisible() && !config.isCalculatorAuto()) return;

        if (calcCondition == null || inCalcCondition) {
            showCalculator();
        }

        String calcMask = config.getCalculatorMask();
        String artCode = Utils.parseWeightArtByMask(value, calcMask);
        Double weight = Utils.parseWeightByMask(value, calcMask);
        if (artCode == null || artCode.length() == 0 || weight == null) {
            showCalcWarning(config.getCalculatorWarningText());
            return;
        }

        if (calcArtCount <= 0 || artCode.equalsIgnoreCase(calcArt)) {
            if (calcArtCount == 0) {
                calcArt = artCode;
                calcArtCount = 1;
                calcArtWeight = weight;
            } else {
                calcArtCount++;
                calcArtWeight += weight;
            }
        } else {
            showCalcWarning(config.getCalculatorWarningText());
            return;
        }

        refreshCalcContent();
        // "+1" uses the warning line and is hidden by the same 3000 ms timer.
        showCalcWarning("+1");
    }

    private void showCalcWarning(String message) {
        textCalcMessage.setText(message);
        textCalcMessage.setVisibility(View.VISIBLE);
        startTimerCalc();
    }

    private void hideCalcWarning() {
        textCalcMessage.setVisibility(View.INVISIBLE);
    }

    /**
     * Restarts the 3000 ms hide timer, so each new message gets its full time on screen.
     */
    private void startTimerCalc() {
        stopTimerCalc();
        timerCalc = new Timer();

        timerCalc.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUi(() -> {
                    hideCalcWarning();
                    stopTimerCalc();
                });
            }
        }, 3000);
    }

    /**
     * The catch also covers a null timer, so this can run before any warning has been shown.
     */
    private void stopTimerCalc() {
        try {
            timerCalc.cancel();
        } catch (Exception e) { /**/ }
        timerCalc = null;
    }

    /**
     * Data is applied on the UI thread and dropped while the terminal session does not exist.
     */
    @Override
    public void onTelnetDataReceived(byte[] data) {
        runOnUi(() -> {
            if (terminalView != null && terminalView.isSessionCreated()) {
                terminalView.onData(data);
            }
        });
    }

    /**
     * Every 1000 ms, starting after 10 ms, checks whether onCursorChanged flagged a stop at the
     * calculator position, and if so runs the screen text check on this timer thread.
     */
    private void startTimerCursor() {
        stopTimerCalc();
        timerCalcCursor = new Timer();
        timerCalcCursor.schedule(new TimerTask() {
            @Override
            public void run() {
                if (timerCursorEvent) {
                    timerCursorEvent = false;
                    beginCheckForCalcPhrase();
                }
            }
        }, 10, 1000);
    }

    private void stopTimerCursor() {
        try {
            timerCalcCursor.cancel();
        } catch (Exception e) { /**/ }
        timerCalcCursor = null;
    }


    /**
     * Only a cursor landing exactly on the configured row and column sets the flag.
     * inCalcCondition is cleared on every move in any case, so it becomes true only after a later
     * tick finds the text with the cursor still in place.
     */
    @Override
    public void onCursorChanged(int row, int col) {
        if (config.isCalculatorEnabled() && calcCondition != null) {
            if (terminalView == null || !(row == calcCondition.row && col == calcCondition.col)) {
                inCalcCondition = false;
                return;
            }

            // the cursor timer checks the screen text on its next tick
            timerCursorEvent = true;
        }

        inCalcCondition = false;
    }

    /**
     * Reads the cursor again because it may have moved since the flag was set, and updates
     * inCalcCondition only if the cursor is still at the condition position.
     */
    private void beginCheckForCalcPhrase() {
        if (terminalView == null) return;

        int cursorRow = terminalView.getEmulator().getCursorRow();
        int cursorCol = terminalView.getEmulator().getCursorCol();
        App.getInstance().log(this, "CURSOR: %dx%d", cursorRow, cursorCol);

        String text = calcCondition.text;
        boolean isContains = terminalView.getEmulator().containsText(text, 5);
        if (cursorRow == calcCondition.row && cursorCol == calcCondition.col) {
            log("\"%s\" %s", text, isContains ? "FOUND!" : "NOT FOUND!");
            inCalcCondition = isContains;
        }
    }

    /**
     * Ignored once closeSession has run. Only DISCONNECTED, DISCONNECTED_AUTH_FAIL and CONNECTED
     * are acted on, and that work is posted to the UI thread.
     */
    @Override
    public void onTelnetStateChanged(TelnetState telnetState) {
        if (!telnetStateActive) return;

        runOnUi(() -> {
            log("OnTelnetStateChanged: %s", telnetState);
            if (telnetState == TelnetState.DISCONNECTED) {
                // isConnectedOnce separates a drop after a session was shown (20) from a failure
                // to connect at all (25 or 26).
                finishWithResult(isConnectedOnce ? Const.RESULT_DISCONNECTED : Const.RESULT_CONNECT_ERROR);
            } else
            if (telnetState == TelnetState.DISCONNECTED_AUTH_FAIL) {
                finishWithResult(isConnectedOnce ? Const.RESULT_DISCONNECTED : Const.RESULT_CONNECT_ERROR_AUTH_FAIL);
            } else
            if (telnetState == TelnetState.CONNECTED) {
                progressBar.setVisibility(View.GONE);
                if (terminalView != null) {
                    terminalView.setVisibility(View.VISIBLE);
                }

                // The keyboard is built only after connecting, so buttonKeyboardClick does nothing
                // before then.
                if (config.isVirtualKeyboard()) {
                    initVirtualKeyboard();
                } else {
                    viewKeyboard.setVisibility(View.GONE);
                    viewKeyboardLand.setVisibility(View.GONE);
                }

                isConnectedOnce = true;
                startTimerCursor();
                startBlink();
            }
        });
    }

    /**
     * Stops the timers and the beep manager, then asks the client to disconnect if it was ever
     * created.
     */
    @Override
    protected void onDestroy() {
        stopBlink();
        stopTimerCursor();
        stopTimerCalc();
        beepManager.stop();
        cancelTimerDemo();

        if (telnetClient != null) {
            telnetClient.beginDisconnect();
        }
        super.onDestroy();
    }

    /**
     * Does nothing when blinking is off in config. Otherwise it toggles the cursor blink every 600
     * ms on the timer thread, starting after 10 ms, and only while a session exists.
     */
    private void startBlink() {
        if (!config.isBlinking()) return;

        stopBlink();
        timerBlink = new Timer();
        timerBlink.schedule(new TimerTask() {
            @Override
            public void run() {
                if (terminalView != null && terminalView.isSessionCreated()) {
                    terminalView.setCursorInBlink(blinkState);
                    blinkState = !blinkState;
                }
            }
        }, 10, 600);
    }

    private void stopBlink() {
        if (timerBlink == null) return;

        try {
            timerBlink.cancel();
        } catch (Exception e) { /**/ }

        timerBlink = null;
    }

    /**
     * After processing, a SHIFT key reports the virtual keyboard's shift state to checkCursor:
     * symbol shift when shift is on, otherwise 0, which takes the non-shift branch and clears a
     * pending one-shot shift.
     */
    @Override
    public void onVirtualKey(String keyTag) {
        // Before the background init has created the key processor, the key is dropped.
        if (keyProcessor == null) return;
        keyProcessor.process(keyTag);

        if (keyTag.equalsIgnoreCase("SHIFT")) {
            int keyCode = virtualKeyboard.isShift() ? Const.KEYCODE_SYMBOL_SHIFT : 0;
            checkCursor(keyCode, 0);
        }
    }

    /**
     * Canceled events are logged and passed on without processing. For ACTION_DOWN, a non-null
     * answer from keyEventAction becomes the dispatch result; ACTION_UP is only logged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.isCanceled()) {
            log("Duplicate: %s", event.toString());
            return super.dispatchKeyEvent(event);
        }

        // ACTION_MULTIPLE carries a whole string, as a keyboard-wedge scanner sends it, so it is
        // treated as a barcode. A repeated key carries no string and goes to default dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters() != null) {
            onBarcode(null, event.getCharacters());
        } else
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            log(event.toString());
            Boolean result = keyEventAction(event);
            if (result != null) return result;
        } else
        if (event.getAction() == KeyEvent.ACTION_UP) {
            log(event.toString());
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true or false to end dispatch with that result, or null to let default dispatch
     * continue. Every key first updates the modifier state. The bracket keys then start and stop
     * capture, keys between brackets are collected, and key code 10036 is skipped, all of which
     * return null; other keys go to the open calculator, the calculator key, one-character scan
     * replies and finally the key processor.
     */
    private Boolean keyEventAction(KeyEvent event) {
        checkCursor(event.getKeyCode(), event.getScanCode());
        if (event.getKeyCode() == KeyEvent.KEYCODE_LEFT_BRACKET) {
            startBracket();
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_RIGHT_BRACKET) {
            stopBracket();
        } else if (inBracket) {
            doBracket(event);
        } else if (event.getKeyCode() == 10036) {
            //ignore
        } else {
            if (config.isCalculatorEnabled()) {
                if (isCalculatorVisible()) {
                    processCalculatorKey(event.getKeyCode());
                    return true;
                } else
                if (Utils.isKeyCode(event.getKeyCode(), config.getCalculatorKey())) {
                    // The calculator key is consumed even when the screen condition keeps the
                    // panel closed.
                    if (calcCondition == null || inCalcCondition) {
                        showCalculator();
                    }
                    return true;
                }
            }

            if (processSimpleBarcode(event)) return true;

            // Before the background init has created the key processor, the key is not handled.
            return keyProcessor != null && keyProcessor.processEvent(event);
        }
        return null;
    }

    /**
     * Keeps the shift, caps and orange modifier state, but only while a terminal session exists.
     * One symbol-shift press sets a one-shot shift, a second press right after turns it into caps,
     * and a press while caps is on clears caps; any other key except the orange key ends a
     * one-shot shift. So SHIFT, SHIFT gives caps, while SHIFT, A clears shift again at A.
     */
    private void checkCursor(int keyCode, int scanCode) {
        if (terminalView == null || !terminalView.isSessionCreated()) return;
        // KEYCODE_SHIFT_LEFT is ignored completely, and it does not update lastKeyCode either.
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) return;

        if (keyCode == Const.KEYCODE_SYMBOL_SHIFT) {
            if (isCaps) {
                isCaps = false;
            } else if (isShift) {
                if (lastKeyCode == Const.KEYCODE_SYMBOL_SHIFT) {
                    isShift = false;
                    isCaps = true;
                } else {
                    isShift = false;
                }
            } else {
                isShift = true;
            }
        } else if (isShift && keyCode != Const.KEYCODE_SYMBOL_ORANGE) {
            isShift = false;
        }

        // lastKeyCode is updated only after the shift logic, so the double-press test above sees
        // the previous key.
        lastKeyCode = keyCode;
        // Each orange key press flips isAscii and shows or hides the orange indicator to match.
        if (keyCode == Const.KEYCODE_SYMBOL_ORANGE) {
            isAscii = !isAscii;
            runOnUi(() -> setOrangeVisible(isAscii));
        }

        // The cursor shows an up arrow while shift or caps is active, and setCursorChar is called
        // only when that state changes.
        if (isUpArrow != (isShift || isCaps)) {
            isUpArrow = (isShift || isCaps);
            terminalView.setCursorChar(isUpArrow ? "\u2191" : null);
        }
    }

    private void setOrangeVisible(boolean visible) {
        viewOrange.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Outcome of a scan helper request, passed from beginCheckBarcode to endCheckBarcode.
     */
    private enum BarcodeCheckResult {
        FOUND, NOT_FOUND, ERROR;
    }
}
