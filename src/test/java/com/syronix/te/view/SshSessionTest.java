/*
 * Runs SSH sessions against an Apache MINA SSHD server on loopback, which is started before and
 * stopped after each test. The server accepts only the password pair user/pass, and it allows port
 * forwarding. Its shell writes Welcome and then appends each byte it reads to shellInput, which
 * the test thread polls with waitFor. The tests open sessions through the TelnetSessionTest
 * helpers and cover login and keys, a refused password shown as a dialog, and a tunnel to a
 * TestHost through the server.
 */
package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.telnet.MyClient;
import com.syronix.te.termux.view.TerminalView;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SshSessionTest {
    /**
     * A StringBuffer is used because the shell thread appends to it while the test thread reads
     * it.
     */
    private final StringBuffer shellInput = new StringBuffer();
    private SshServer sshd;

    /** An SSH server on 127.0.0.1 that takes user/pass and whose shell greets and records its input. */
    @Before
    public void startServer() throws IOException {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // With port 0 a free port is chosen, and each test reads it back through getPort after
        // start.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only this pair is accepted, and the wrong-password test depends on that.
        sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "pass".equals(password));
        // Without this filter, the server would refuse the forward that the tunnel test opens to
        // the TestHost port.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // Every shell channel gets a new Shell, all of them writing into the same shellInput.
        sshd.setShellFactory(channel -> new Shell());
        sshd.start();
    }

    @After
    public void stopServer() throws IOException {
        sshd.stop(true);
    }

    @Test
    public void sshSessionLogsInShowsShellAndSendsKeys() {
        ActivityController<HomeActivity> home = TelnetSessionTest.home(
                "SESSION_SSH:127.0.0.1:" + sshd.getPort() + " S1 'user' 'pass'\nAUTOLOGIN_CILY_ON_CONNECT: 'go'\n");
        ActivityController<MainActivity> main = TelnetSessionTest.open(home, 0);
        TerminalView view = main.get().findViewById(R.id.terminalView);
        // The greeting must appear on the top row of the screen before keys are sent.
        waitFor(() -> view.getEmulator().getScreen().getSelectedText(0, 0, 20, 0).equals("Welcome"), 5000);
        waitFor(() -> shellInput.toString().equals("go"), 5000); // sent as soon as connected

        press(main.get(), KeyEvent.KEYCODE_A);
        waitFor(() -> shellInput.toString().equals("goa"), 5000);
        // The SSH session sends ESC [ A, whereas the VT100 telnet session sends ESC O A.
        press(main.get(), KeyEvent.KEYCODE_DPAD_UP); // VT220, the default type
        waitFor(() -> shellInput.toString().equals("goa\u001b[A"), 5000);
        main.pause().stop().destroy();
    }

    @Test
    public void wrongPasswordComesBackAsAuthorisationError() {
        ActivityController<HomeActivity> home = TelnetSessionTest.home(
                "SESSION_SSH:127.0.0.1:" + sshd.getPort() + " S1 'user' 'wrong'\n");
        TestHost.tapConnect(home.get(), 0);
        MainActivity main = TestHost.openStarted(home.get(), MainActivity.class).get();
        // A failed login ends the activity; returnResult then hands its result to the home screen,
        // and the home screen shows the error dialog.
        waitFor(main::isFinishing, 10000);
        TestHost.returnResult(home, main);
        waitFor(() -> TelnetSessionTest.dialogText().startsWith("Authorisation Error!"), 5000);
    }

    @Test
    public void tunnelForwardsThroughSshServerToHost() throws Exception {
        try (TestHost host = new TestHost()) {
            // The address after the credentials is the tunnel target, so text from the TestHost
            // reaches the screen through the SSH server.
            ActivityController<HomeActivity> home = TelnetSessionTest.home("SESSION_SSH:127.0.0.1:" + sshd.getPort()
                    + " S1 'user' 'pass' 127.0.0.1:" + host.port() + "\n");
            ActivityController<MainActivity> main = TelnetSessionTest.open(home, 0);
            host.send("Tunnel");
            TerminalView view = main.get().findViewById(R.id.terminalView);
            waitFor(() -> view.getEmulator().getScreen().getSelectedText(0, 0, 20, 0).equals("Tunnel"), 5000);
            press(main.get(), KeyEvent.KEYCODE_B);
            host.awaitText("b");
            // The client is read from a private field by reflection, so this breaks if the field
            // is renamed.
            Field field = MainActivity.class.getDeclaredField("telnetClient");
            field.setAccessible(true);
            MyClient client = (MyClient) field.get(main.get());
            main.pause().stop().destroy();
            // Destroying the activity must close the client's connection.
            waitFor(() -> !client.isConnected(), 5000);
        }
    }

    /**
     * Only ACTION_DOWN is sent, because the session sends bytes on key down.
     */
    private static void press(MainActivity main, int keyCode) {
        long now = SystemClock.uptimeMillis();
        main.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0));
    }

    /**
     * This is an inner class so that it can append to the test's shellInput.
     */
    private class Shell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        /**
         * start has to return, so the greeting and the read loop run on their own thread.
         */
        @Override public void start(ChannelSession channel, Environment env) { new Thread(this).start(); }
        @Override public void destroy(ChannelSession channel) { }

        @Override
        public void run() {
            try {
                out.write("Welcome\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Reading stops at end of stream or on an IOException, and each byte is appended
                // as one char.
                for (int b; (b = in.read()) >= 0; ) shellInput.append((char) b);
            } catch (IOException ignored) {
            }
            // Exit status 0 is reported once input ends, which closes the channel.
            exit.onExit(0);
        }
    }
}
