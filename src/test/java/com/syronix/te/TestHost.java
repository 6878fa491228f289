package com.syronix.te;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.syronix.te.view.HomeActivity;
import com.syronix.te.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * A host for the tests: a TCP server on 127.0.0.1 that records what the app sends and sends what
 * the test gives; plus the app's own way from the home screen into a session.
 */
public class TestHost implements Closeable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Socket client;

    public TestHost() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                client = server.accept();
                InputStream in = client.getInputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) >= 0; )
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
            } catch (IOException ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public String receivedText() {
        return new String(received(), StandardCharsets.ISO_8859_1);
    }

    public void clearReceived() {
        synchronized (received) {
            received.reset();
        }
    }

    public void send(byte[] bytes) throws IOException {
        waitFor(() -> client != null, 5000);
        client.getOutputStream().write(bytes);
        client.getOutputStream().flush();
    }

    public void send(String text) throws IOException {
        send(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Waits until the app has sent text that contains the given text. */
    public void awaitText(String text) {
        waitFor(() -> receivedText().contains(text), 5000);
    }

    /** Waits until the app has sent as many bytes as expected, checks them exactly and clears them. */
    public void expect(String expected) {
        waitFor(() -> received().length >= expected.length(), 5000);
        assertEquals(expected, receivedText());
        clearReceived();
    }

    /**
     * Home screen with a session row for this host, connect tapped, the session opened as Android
     * opens it (home paused first) and connected.
     */
    public ActivityController<MainActivity> openSession(String config) {
        writeConfig("SESSION:127.0.0.1:" + port() + " T1\n" + config);
        ActivityController<HomeActivity> home = startHome();
        tapConnect(home.get(), 0);
        home.pause();
        ActivityController<MainActivity> session = openStarted(home.get(), MainActivity.class);
        waitFor(() -> session.get().findViewById(R.id.terminalView).getVisibility() == View.VISIBLE, 5000);
        return session;
    }

    /** Closes the host's side of the connection, as a host that drops its clients. */
    public void dropClient() throws IOException {
        waitFor(() -> client != null, 5000);
        client.close();
    }

    @Override
    public void close() throws IOException {
        if (client != null) client.close();
        server.close();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in " + timeoutMs + " ms", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Writes config.txt, as a config barcode or an edit would leave it, before the home screen reads it. */
    public static void writeConfig(String config) {
        App app = App.getInstance();
        app.writeToFile(app.getConfig().getConfigFile(), config);
        app.getConfig().loadConfig();
    }

    public static ActivityController<HomeActivity> startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** Taps the connect button of the session row at position on the home screen. */
    public static void tapConnect(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        list.getChildAt(position).findViewById(R.id.buttonConnect).performClick();
    }

    /** Opens the session that the home screen started, as Android would, and resumes it. */
    public static <T extends Activity> ActivityController<T> openStarted(HomeActivity home, Class<T> type) {
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished session's result back to the home screen and resumes it. */
    public static void returnResult(ActivityController<HomeActivity> home, Activity finished) {
        shadowOf(home.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        home.pause().resume();
    }
}
