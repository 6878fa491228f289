/*
 * Runs a terminal session over either an SSH or a telnet transport, chosen once from the
 * connection options, and adds telnet option negotiation, scripted auto-replies, a keep-alive
 * timer and charset conversion on top of it. Connecting and disconnecting run on background
 * threads, and each state change is reported to the listener. Incoming chunks come through onData,
 * where processBytes strips telnet commands and fixBytes re-encodes the rest before the data
 * reaches the listener and is matched against the auto-reply phrases. Outgoing data goes through
 * send, which restarts the keep-alive timer; the timer field is guarded by synchronized start and
 * stop methods.
 */
package com.syronix.te.telnet;

import com.syronix.te.App;
import com.syronix.te.ConnectionOptions;
import com.syronix.te.TerminalKeys;
import com.syronix.te.TerminalType;
import com.syronix.te.conf.ConfItemAutoReply;
import com.syronix.te.conf.ConfItemKeepAlive;
import com.syronix.te.utils.ILoggable;
import com.syronix.te.utils.ITelnetListener;
import com.syronix.te.utils.TelnetState;
import com.syronix.te.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyClient implements ILoggable, BaseClient.BaseClientListener {

    private TelnetState state;
    private Timer timerAyt;

    /**
     * Telnet command bytes, compared against unsigned values from Utils.toInt; subnegotiation
     * start (250) and end (240) appear as literals further down.
     */
    private final int VERBS_WILL = 251;
    private final int VERBS_WONT = 252;
    private final int VERBS_DO = 253;
    private final int VERBS_DONT = 254;
    private final int VERBS_IAC = 255;

    private final ITelnetListener listener;
    private final App app;
    private final TerminalKeys terminalKeys;
    private final List<ConfItemAutoReply> autoReplies;
    private final ConfItemKeepAlive itemKeepAlive;
    private final ConnectionOptions connectionOptions;
    private final BaseClient baseClient;

    /**
     * The auto-reply list and keep-alive item are captured once here, but the domain, login and
     * password reply settings are read from the App config again on every incoming chunk.
     */
    public MyClient(ConnectionOptions options, ITelnetListener listener) {

        this.listener = listener;
        this.app = App.getInstance();
        this.terminalKeys = app.getTerminalKeys();
        this.autoReplies = app.getConfig().getAutoReplyList();
        this.itemKeepAlive = app.getConfig().getKeepAlive();
        this.connectionOptions = options;
        if (options.isSsh()) {
            this.baseClient = new BaseSshClient(options, this);
        } else {
            this.baseClient = new BaseTelnetClient(options, this);
        }
    }

    /**
     * The state field is updated before the listener hears about it, and a null listener is
     * tolerated here.
     */
    private void pushState(TelnetState state) {
        this.state = state;
        if (this.listener != null)
            this.listener.onTelnetStateChanged(state);
    }

    public boolean isConnected() {
        return baseClient.isConnected();
    }

    /**
     * Returns at once; the caller learns the outcome only through the CONNECTING, CONNECTED or
     * DISCONNECTED states pushed to the listener.
     */
    public void beginConnect() {
        Utils.runOnBackground(this::connect);
    }

    public void beginDisconnect() {
        Utils.runOnBackground(this::disconnect);
    }

    private void connect() {
        // CONNECTING is pushed before the blocking transport connect; ERROR_AUTH becomes
        // DISCONNECTED_AUTH_FAIL and any other non-OK result becomes plain DISCONNECTED.
        this.pushState(TelnetState.CONNECTING);
        BaseClient.ConnectResult result = baseClient.connect();
        if (result == BaseClient.ConnectResult.OK) {
            onConnect();
        } else if (result == BaseClient.ConnectResult.ERROR_AUTH) {
            onDisconnect(true);
        } else {
            onDisconnect();
        }
    }

    private void disconnect() {
        baseClient.disconnect();
    }

    private void onConnect() {
        // The keep-alive timer starts before CONNECTED is announced, and the on-connect data is
        // then sent on the same background thread that made the connection.
        if (isAytEnabled()) {
            initTimerAyt();
        }
        this.pushState(TelnetState.CONNECTED);
        sendInternal(app.getConfig().getOnConnectData(this.terminalKeys));
    }

    private void onDisconnect(boolean isAuthFailed) {
        if (isAytEnabled()) {
            stopTimerAyt();
        }
        this.pushState(isAuthFailed ? TelnetState.DISCONNECTED_AUTH_FAIL : TelnetState.DISCONNECTED);
    }

    private void onDisconnect() {
        this.onDisconnect(false);
    }

    public void send(BS bs) {
        if (bs == null) {
            return;
        }
        // This restarts the keep-alive timer on the caller's thread before the background send, so
        // keep-alives fire only after a full interval with no user sends.
        this.checkForRestartNop();
        Utils.runOnBackground(() -> sendInternal(bs));
    }

    private void sendInternal(BS bs) {
        sendInternal(bs, true);
    }

    private void sendInternal(BS bs, boolean toLog) {
        if (bs == null) {
            return;
        }
        // A BS holds an ordered list of parts, each either a delay or bytes; delays block this
        // thread, so later parts wait for the pause before they go out.
        for (int i = 0; i < bs.getPartCount(); i++) {
            if (bs.isPartDelay(i)) {
                Utils.sleep(bs.getPartAsDelay(i));
            } else {
                sendInternal(bs.getPartAsBytes(i), toLog);
            }
        }
    }

    private void sendInternal(byte[] bytes, boolean toLog) {
        baseClient.send(bytes);
        if (toLog)
            log("send()->%s (%s)", Utils.bytesToHex(bytes), new String(bytes));
    }

    /**
     * The interval is in seconds, since initTimerAyt multiplies it by 1000; zero or a negative
     * value turns keep-alive off.
     */
    private boolean isAytEnabled() {
        return this.itemKeepAlive != null && this.itemKeepAlive.getInterval() > 0;
    }

    @Override
    public void log(String format, Object... args) {
        this.app.log(this, format, args);
    }

    @Override
    public void logError(String msg, Exception ex) {
        this.app.logError(this, msg, ex);
    }

    @Override
    public void onData(byte[] b, int len) {

        // Negotiation is stripped before the charset fix; a chunk that held only telnet commands
        // ends up empty and is not logged, delivered or checked for replies.
        byte[] data = fixBytes(processBytes(b, len));
        if (data.length == 0) {
            return;
        }

        // Logs the raw chunk, including any IAC sequences that were removed from the delivered
        // data.
        log("<-%s", Utils.bytesToHex(b, len));
        this.listener.onTelnetDataReceived(data);
        this.checkAutoReply(data);
    }

    private void checkAutoReply(byte[] b) {
        // Phrases are matched within this one chunk only, so a phrase split across two reads does
        // not match, and several matches in one chunk each send their reply.
        for (ConfItemAutoReply autoReply : autoReplies) {
            checkAutoReply(b, autoReply.getIn(), autoReply.getOut(this.terminalKeys));
        }
        String replyDomainPhrase = app.getConfig().getReplyDomainPhrase();
        BS replyDomainData = app.getConfig().getReplyDomainData(this.terminalKeys);
        if (replyDomainPhrase != null && replyDomainData != null)
            checkAutoReply(b, replyDomainPhrase, replyDomainData);

        String replyLoginPhrase = app.getConfig().getReplyLoginPhrase();
        BS replyLoginData = app.getConfig().getReplyLoginData(this.terminalKeys);
        if (replyLoginPhrase != null && replyLoginData != null)
            checkAutoReply(b, replyLoginPhrase, replyLoginData);

        String replyPasswordPhrase = app.getConfig().getReplyPasswordPhrase();
        BS replyPasswordData = app.getConfig().getReplyPasswordData(this.terminalKeys);
        // The password is sent without being written to the log
        if (b != null && replyPasswordPhrase != null && replyPasswordData != null
                && Utils.inArray(b, replyPasswordPhrase.getBytes()))
            sendInternal(replyPasswordData, false);
    }

    private void checkAutoReply(byte[] b, String in, BS out) {
        if (b != null && in != null && out != null && Utils.inArray(b, in.getBytes())) {
            sendInternal(out);
        }
    }

    private byte[] fixBytes(byte[] b) {
        // With a non-UTF-8 charset, each byte with its high bit set is decoded on its own and
        // re-encoded in the platform default charset, while ASCII bytes are kept. In ISO-8859-1
        // with a UTF-8 default, for example, byte 0xE9 becomes 'é' and then 0xC3 0xA9. A null
        // charset or UTF-8 leaves the array as it is.
        if (this.connectionOptions.getCharset() != null && !this.connectionOptions.getCharset().equals(StandardCharsets.UTF_8)) {
            List<Byte> bytes = new ArrayList<>();
            for (int i = 0; i < b.length; i++) {
                if (b[i] < 0) {
                    byte[] buffer = new String(b, i, 1, this.connectionOptions.getCharset()).getBytes();
                    for (byte v : buffer) {
                        bytes.add(v);
                    }
                } else {
                    bytes.add(b[i]);
                }
            }
            b = new byte[bytes.size()];
            for (int i = 0; i < bytes.size(); i++) {
                b[i] = bytes.get(i);
            }
        }
        return b;
    }

    private byte[] processBytes(byte[] data, int len) {
        List<Byte> bytes = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            byte bv = data[i];
            int v = Utils.toInt(bv);
            if (v == VERBS_IAC) {
                // An IAC sequence cut off at the end of the chunk is dropped, and nothing is
                // carried over to the next read.
                if (len <= i + 1)
                    break;
                else {
                    int operation = Utils.toInt(data[i + 1]);
                    // This accepts SB (250) and WILL through DONT (251 to 254). For FF FD 18, the
                    // operation is DO and the option is 24; i += 2 plus the loop increment
                    // consumes all three bytes.
                    if ((operation == 250 || operation >= VERBS_WILL) && operation <= VERBS_DONT) {
                        if (len <= i + 2)
                            break;
                        else {
                            int option = Utils.toInt(data[i + 2]);
                            i += 2;
                            processIac(option, operation);
                        }
                    } else {
                        // IAC followed by any other byte, including a second IAC, drops both
                        // bytes.
                        i++;
                    }
                }
            } else if (v == 5) {
                sendInternal(app.getConfig().getAnswerBack(terminalKeys));
            } else {
                bytes.add(bv);
                // BEL (7) is kept in the delivered data and also signals the listener.
                if (bv == 7)
                    listener.onBell();
            }
        }

        byte[] buffer = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            buffer[i] = bytes.get(i);
        }
        return buffer;
    }

    /**
     * Builds only log text; unknown verbs and options are printed as numbers.
     */
    private void logNegotiation(boolean incoming, int operation, int option) {
        String op;
        switch (operation) {
            case VERBS_WILL:
                op = "WILL";
                break;
            case VERBS_WONT:
                op = "WON'T";
                break;
            case VERBS_DO:
                op = "DO";
                break;
            case VERBS_DONT:
                op = "DONT";
                break;
            default:
                op = String.valueOf(operation);
                break;
        }
        String opt;
        switch (option) {
            case 1:
                opt = "Echo";
                break;
            case 3:
                opt = "Suppress Go Ahead";
                break;
            case 24:
                opt = "Terminal type";
                break;
            case 32:
                opt = "Terminal Speed";
                break;
            case 39:
                opt = "ENV_OPTION";
                break;
            default:
                opt = String.valueOf(option);
        }
        log("%s [IAC %s %s]", incoming ? "SERVER" : "CLIENT", op, opt);
    }

    /** The agreeing answer: DO gets WILL, DONT gets WONT, WONT gets DONT and WILL gets DO. */
    private byte accept(int operation) {
        return operation == VERBS_DO ? (byte) VERBS_WILL : operation == VERBS_DONT ? (byte) VERBS_WONT
                : operation == VERBS_WONT ? (byte) VERBS_DONT : (byte) VERBS_DO;
    }

    private void processIac(int option, int operation) {
        logNegotiation(true, operation, option);
        byte[] response = new byte[3];
        response[0] = (byte) VERBS_IAC;
        // Option 3 is answered with DONT whatever the verb. Echo (1) is agreed to, and terminal
        // type (24) is agreed to only when a fixed type is configured. Every other option is
        // refused: DO gets WONT, and any other verb gets DONT. For example, IAC DO 24 with the
        // type set to AUTO gets IAC WONT 24.
        if (option == 3) {
            response[1] = (byte) VERBS_DONT;
        } else if (option == 1) {
            response[1] = accept(operation);
        } else if (app.getConfig().getTerminalType() != TerminalType.AUTO && option == 24) {
            if (operation == 250) {
                // This answers a terminal-type subnegotiation with IAC SB 24 0 followed by the
                // enum's toString bytes and IAC SE, and skips the three-byte reply.
                byte[] prefix = new byte[]{(byte) VERBS_IAC, (byte) 250, (byte) option, 0};
                byte[] postfix = new byte[]{(byte) VERBS_IAC, (byte) 240};
                byte[] termType = app.getConfig().getTerminalType().toString().getBytes();
                byte[] resp = Utils.arrayCombine(Utils.arrayCombine(prefix, termType), postfix);
                sendInternal(resp, true);
                return;
            }
            response[1] = accept(operation);
        } else {
            response[1] = operation == VERBS_DO ? (byte) VERBS_WONT : (byte) VERBS_DONT;
        }
        response[2] = (byte) option;
        // The reply is sent unlogged and then logged in readable form by logNegotiation.
        this.sendInternal(response, false);
        logNegotiation(false, Utils.toInt(response[1]), Utils.toInt(response[2]));
    }

    @Override
    public void onDisconnected() {
        // Called by the transport when the link drops; this stops the keep-alive timer and pushes
        // DISCONNECTED.
        onDisconnect();
    }

    /*AYT*/

    private void checkForRestartNop() {
        // Does nothing while keep-alive is off or the link is down, so a send made while
        // disconnected never starts the timer.
        if (!isAytEnabled() || !isConnected()) {
            return;
        }
        log("NOP Reset");
        initTimerAyt();
    }

    private synchronized void initTimerAyt() {
        // Both timer methods lock on this instance, so the old timer is always cancelled before
        // the new one replaces it, even when send and connect race. With an interval of 30, the
        // first keep-alive fires after 30000 ms and then every 30000 ms on the timer's own thread.
        stopTimerAyt();
        //Restart timer
        timerAyt = new Timer();
        timerAyt.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sendInternal(itemKeepAlive.getVal(terminalKeys));
            }
        }, itemKeepAlive.getInterval() * 1000L, 1000L * itemKeepAlive.getInterval());
    }

    private synchronized void stopTimerAyt() {
        // Exceptions from cancel are swallowed, and nulling the field makes a repeated stop a
        // no-op.
        if (timerAyt != null) {
            try {
                timerAyt.cancel();
            } catch (Exception ignored) {
            }
            timerAyt = null;
        }
    }

}
