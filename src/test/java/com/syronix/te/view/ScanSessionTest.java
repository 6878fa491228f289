package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.termux.view.TerminalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScanSessionTest {



    private static void newlandScan(String data) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", data).putExtra("SCAN_STATE", "ok"));
        ShadowLooper.idleMainLooper();
    }

    private static void key(MainActivity main, int keyCode) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newlandScanIsSentWithPrefixAndTerminator() throws Exception {
        try (TestHost host = new TestHost()) {
            // a scan helper host without a port is no scan helper
            host.openSession("SCANHELPER_HOST:127.0.0.1\nBARCODE_PREFIX:'<'\nBARCODE_TERMINATOR:[ENTER]\n");
            newlandScan("4820001");
            host.expect("<4820001\r");
        }
    }

    @Test
    public void zebraWedgeAndBracketScansAreSentAndQrLinesJoined() throws Exception {
        try (TestHost host = new TestHost()) {
            MainActivity main = host.openSession("BARCODE_PREFIX:'<'\nBARCODE_TERMINATOR:[ENTER]\n").get();

            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sytecs.barcode.ACTION")
                    .putExtra("com.symbol.datawedge.source", "scanner")
                    .putExtra("com.symbol.datawedge.data_string", "A1\r\nB2\r\nC3")
                    .putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-QRCODE"));
            ShadowLooper.idleMainLooper();
            host.expect("<A1*B2*C3\r");

            main.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "W77", 0, 0));
            host.expect("<W77\r");

            for (int code : new int[]{KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_4,
                    KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_RIGHT_BRACKET})
                key(main, code);
            host.expect("<4x\r");
        }
    }

    @Test
    public void weightRulesAndScanRepliesRewriteTheScan() throws Exception {
        try (TestHost host = new TestHost()) {
            MainActivity main = host.openSession("BARCODE_WEIGHT_RULE(21):APPEND_STRING('-A')\n"
                    + "BARCODE_WEIGHT_RULE(22):EXTRACT_WEIGHT_BY_MASK('XXXXXXKKGGG')\n"
                    + "BARCODE_TO_COMMAND(999):'CMD'[ENTER]\n"
                    + "BARCODE_TO_COMMAND(q):'QUIT'\n").get();
            newlandScan("2105");
            host.expect("2105-A");
            newlandScan("22000012345");
            host.expect("12.345");
            newlandScan("999");
            host.expect("CMD\r");
            key(main, KeyEvent.KEYCODE_Q);
            host.expect("QUIT");
        }
    }

    @Test
    public void keysAndBackBeforeTheBackgroundInitAreDropped() {
        TestHost.writeConfig("SESSION:127.0.0.1:1 T1\n");
        HomeActivity home = TestHost.startHome().get();
        TestHost.tapConnect(home, 0);
        // Created and shown, but onPostCreate, which starts the background init, has not run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).create().start().resume().get();
        for (int code : new int[]{KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_4,
                KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.KEYCODE_BACK})
            key(main, code);
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    /** A scan helper on 127.0.0.1 that records each framed request and answers with the next reply. */
    private static ServerSocket scanHelper(List<String> requests, String... replies) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            for (String reply : replies) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    for (int c; (c = in.read()) != -1; ) {
                        request.write(c);
                        if (c == 3) break;
                    }
                    requests.add(request.toString("UTF-8"));
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void scanHelperAnswersAreSentAndRefusalsBeep() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (TestHost host = new TestHost();
             ServerSocket helper = scanHelper(requests, "\u0002ART 1|12.50\u0003", "NOT_FOUND")) {
            host.openSession("SCANHELPER_HOST:127.0.0.1:" + helper.getLocalPort() + "\n"
                    + "SCANHELPER_PREFIX:'77' '88'\nBARCODE_TERMINATOR:[ENTER]\n");
            newlandScan("7712345");
            host.expect("ART 1\n12.50\r");
            assertEquals("\u00027712345\u0003", requests.get(0));

            newlandScan("8800000");
            waitFor(() -> ShadowToneGenerator.getPlayedTones().size() == 2, 5000);
            assertEquals(125, ShadowToneGenerator.getPlayedTones().get(1).duration().toMillis());

            helper.close();
            newlandScan("7700000");
            waitFor(() -> ShadowToneGenerator.getPlayedTones().size() == 3, 5000);
            assertEquals(500, ShadowToneGenerator.getPlayedTones().get(2).duration().toMillis());
            assertEquals("", host.receivedText());
            assertEquals(2, requests.size());
        }
    }

    private static final String CALC = "CALCULATOR_MASK:'XXAAAAKKGGG'\n"
            + "CALCULATOR_CONFIRM_KEY(Send):[KEYCODE_ENTER]\nCALCULATOR_CANCEL_KEY(Back):[KEYCODE_ESCAPE]\n";

    @Test
    public void calculatorTotalsOneArticleAndConfirmSendsCountAndWeight() throws Exception {
        try (TestHost host = new TestHost()) {
            MainActivity main = host.openSession("CALCULATOR_ENABLE(29):[ON_SCAN]\n" + CALC).get();
            View calculator = main.findViewById(R.id.viewCalculator);
            TextView message = main.findViewById(R.id.textCalcMessage);
            assertEquals("Send", ((TextView) main.findViewById(R.id.buttonCalcOk)).getText().toString());
            assertEquals("Back", ((TextView) main.findViewById(R.id.buttonCalcClose)).getText().toString());

            newlandScan("29123401250");
            newlandScan("29123400500");
            assertEquals(View.VISIBLE, calculator.getVisibility());
            assertEquals("2", ((TextView) main.findViewById(R.id.textCalcArtCount)).getText().toString());
            assertEquals("1.750 kg", ((TextView) main.findViewById(R.id.textCalcArtWeight)).getText().toString());

            newlandScan("29999900100");
            assertEquals("WRONG BARCODE!", message.getText().toString());
            newlandScan("4820001");
            assertEquals("2", ((TextView) main.findViewById(R.id.textCalcArtCount)).getText().toString());

            key(main, KeyEvent.KEYCODE_ENTER);
            host.expect("2\r1.750");
            assertEquals(View.GONE, calculator.getVisibility());

            newlandScan("29123401250");
            key(main, KeyEvent.KEYCODE_ESCAPE);
            assertEquals(View.GONE, calculator.getVisibility());
            newlandScan("29555500500");
            main.findViewById(R.id.buttonCalcOk).performClick();
            host.expect("1\r0.500");
        }
    }

    @Test
    public void calculatorKeyOpensOnlyWhereTheScreenConditionHolds() throws Exception {
        try (TestHost host = new TestHost()) {
            MainActivity main = host.openSession("CALCULATOR_ENABLE(29):[KEYCODE_F5]\n"
                    + "CALCULATOR_CONDITIONS:[5,2,QTY]\n" + CALC).get();
            View calculator = main.findViewById(R.id.viewCalculator);
            TerminalView screen = main.findViewById(R.id.terminalView);
            host.send("\u001b[2J\u001b[3;1HQTY:\u001b[1;1H");
            waitFor(() -> screen.getEmulator().getScreen().getSelectedText(0, 2, 9, 2).contains("QTY:"), 5000);
            key(main, KeyEvent.KEYCODE_F5);
            assertEquals(View.GONE, calculator.getVisibility());

            host.send("\u001b[3;6H");
            waitFor(() -> {
                key(main, KeyEvent.KEYCODE_F5);
                return calculator.getVisibility() == View.VISIBLE;
            }, 5000);
            newlandScan("29123401250");
            key(main, KeyEvent.KEYCODE_ENTER);
            host.expect("1\r1.250");
        }
    }
}
