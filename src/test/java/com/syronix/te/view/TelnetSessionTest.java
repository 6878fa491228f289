package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syronix.te.Const;
import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.termux.view.TerminalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TelnetSessionTest {
    static final String IAC = "\u00ff";

    @Test
    public void telnetSessionAnswersHostShowsScreenAndSendsKeys() throws Exception {
        try (TestHost host = new TestHost()) {
            ActivityController<HomeActivity> home = home("SESSION:127.0.0.1:" + host.port() + " T1\n"
                    + "TERMINAL_TYPE: VT100\nANSWERBACK: 'AB1'\nF1:'hello'\nAUTO_REPLY(Press any key):'x'\n"
                    + "AUTO_LOGIN_PHRASE: login:\nAUTO_LOGIN: 'user1'[ENTER]\nKEEPALIVE:[1,F2]\n");
            ActivityController<MainActivity> main = open(home, 0);
            // DO TERMINAL-TYPE, SB TERMINAL-TYPE SEND, DO ECHO, WILL SUPPRESS-GO-AHEAD, DO NAWS
            host.send(IAC + "\u00fd\u0018" + IAC + "\u00fa\u0018\u0001" + IAC + "\u00f0" + IAC + "\u00fd\u0001"
                    + IAC + "\u00fb\u0003" + IAC + "\u00fd\u001f");
            host.awaitText(IAC + "\u00fb\u0018" + IAC + "\u00fa\u0018\u0000VT100" + IAC + "\u00f0"
                    + IAC + "\u00fb\u0001" + IAC + "\u00fe\u0003" + IAC + "\u00fc\u001f");

            host.send("\u001b[2J\u001b[3;5HHello\u0005");
            host.awaitText("AB1");
            TerminalView view = main.get().findViewById(R.id.terminalView);
            waitFor(() -> view.getEmulator().getScreen().getSelectedText(0, 2, 20, 2).equals("    Hello"), 5000);

            host.send("Press any key");
            host.awaitText("x");
            host.send("login:");
            host.awaitText("user1\r");

            press(main.get(), host, KeyEvent.KEYCODE_A, 0, "a");
            press(main.get(), host, KeyEvent.KEYCODE_ENTER, 0, "\r");
            press(main.get(), host, KeyEvent.KEYCODE_DPAD_UP, 0, "\u001bOA");
            press(main.get(), host, KeyEvent.KEYCODE_F1, 0, "hello");
            press(main.get(), host, KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON, "\u0003");

            host.clearReceived();
            host.awaitText("\u001bOQ"); // KEEPALIVE's F2 after a second without keys
            main.pause().stop().destroy();
        }
    }

    @Test
    public void refusedAndDroppedConnectionsComeBackAsDialogs() throws Exception {
        int closedPort;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = probe.getLocalPort();
        }
        try (TestHost host = new TestHost()) {
            ActivityController<HomeActivity> home = home("SESSION:127.0.0.1:" + closedPort + " T1\n"
                    + "SESSION:127.0.0.1:" + host.port() + " T2\n");
            TestHost.tapConnect(home.get(), 0);
            MainActivity refused = TestHost.openStarted(home.get(), MainActivity.class).get();
            waitFor(refused::isFinishing, 5000);
            // the connect error has its own result code, not the menu's
            assertNotEquals(Const.RESULT_MENU, shadowOf(refused).getResultCode());
            TestHost.returnResult(home, refused);
            waitFor(() -> dialogText().startsWith("Error connecting to 127.0.0.1:" + closedPort + "!"), 5000);

            ActivityController<MainActivity> dropped = open(home, 1);
            host.dropClient();
            waitFor(dropped.get()::isFinishing, 5000);
            TestHost.returnResult(home, dropped.get());
            waitFor(() -> dialogText().startsWith("Connection closed!"), 5000);
        }
    }

    @Test
    public void closeButtonAsksDisconnectsAndReturnsWithoutDialog() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<HomeActivity> home = home("SESSION:127.0.0.1:" + server.getLocalPort() + " T1\n");
            ActivityController<MainActivity> main = open(home, 0);
            Socket peer = server.accept();
            View close = main.get().findViewById(R.id.buttonClose);
            assertEquals(View.GONE, close.getVisibility());
            long now = SystemClock.uptimeMillis();
            main.get().findViewById(R.id.viewBattery)
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, close.getVisibility());

            close.performClick();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(dialogText().startsWith("Do you really want to disconnect?"));
            confirm.findViewById(R.id.buttonYes).performClick();
            assertTrue(main.get().isFinishing());
            main.pause().stop().destroy();
            peer.setSoTimeout(5000);
            assertEquals(-1, peer.getInputStream().read());

            TestHost.returnResult(home, main.get());
            assertSame(confirm, ShadowDialog.getLatestDialog());
        }
    }

    /** Writes the config and starts the home screen, as the app starts. */
    static ActivityController<HomeActivity> home(String config) {
        TestHost.writeConfig(config);
        return TestHost.startHome();
    }

    /** Taps connect on a row and waits until the session shows its terminal. */
    static ActivityController<MainActivity> open(ActivityController<HomeActivity> home, int row) {
        TestHost.tapConnect(home.get(), row);
        ActivityController<MainActivity> main = TestHost.openStarted(home.get(), MainActivity.class);
        TerminalView view = main.get().findViewById(R.id.terminalView);
        waitFor(() -> view.getVisibility() == View.VISIBLE, 10000);
        return main;
    }

    /** Presses a hardware key on the session and waits for the bytes the host should get. */
    static void press(MainActivity main, TestHost host, int keyCode, int meta, String expected) {
        host.clearReceived();
        long now = SystemClock.uptimeMillis();
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        host.awaitText(expected);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.textContent);
        return text == null ? "" : text.getText().toString();
    }
}
