/*
 * Robolectric tests of the home screen: its header, the session list read from config.txt,
 * autostart, and which activity a connect starts for each session type. They also test
 * ConfItemSession parsing and editing, and the effect of barcodes given to app.onBarcode, for
 * config, key, printer address and style sheet. Started activities are checked through intents
 * recorded by the shadow rather than by running them. The update check is tested by counting
 * failure lines in log.txt.
 */
package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syronix.te.App;
import com.syronix.te.BuildConfig;
import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.conf.ConfItemSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Home screen, setup by barcode on it, and the update check (issue #8, jobs 1, 2 and 6). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private final App app = App.getInstance();

    /**
     * Measures and lays out the list at 480×1600 so its rows exist, then reads each row's title;
     * only rows that fit are returned.
     */
    private static List<String> titles(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.listView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            result.add(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        return result;
    }

    private static String head(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.textHead)).getText().toString();
    }

    private String file(String name) {
        return app.readFromFile(app.getFile(name));
    }

    /**
     * Pops the next intent started for a result; fails with NullPointerException if none is
     * queued.
     */
    private static String started(HomeActivity home) {
        return shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    @Test
    public void freshInstallWritesDefaultConfigAndListsItsSessions() {
        HomeActivity home = TestHost.startHome().get();
        // With no config file, the default is written on start. The header shows version, serial
        // number and DEMO for a missing key, and the default lists three sessions.
        assertEquals("VERSION: " + BuildConfig.VERSION_NAME + "\nDEVICE SN: " + app.getSerialNumber() + "\nKEY: DEMO", head(home));
        assertEquals(app.getConfig().getDefaultConfig(), file("config.txt"));
        assertEquals(Arrays.asList("SSH(TELNET)", "WEB PRINTING EXAMPLE", "SAP LOGON EXAMPLE"), titles(home));
        assertEquals(View.GONE, home.findViewById(R.id.textNotFound).getVisibility());
    }

    @Test
    public void configWithoutSessionsShowsNotFound() {
        // A config with settings but no SESSION line shows the not-found text and hides the list.
        TestHost.writeConfig("CONNECT_TIMEOUT: 5\n");
        HomeActivity home = TestHost.startHome().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.textNotFound).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void autostartOpensItsSessionOnlyOnAFreshStart() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION:127.0.0.1:" + host.port() + " T1\n"
                    + "SESSION_WEB:http://127.0.0.1:" + host.port() + "/ Web Two\nAUTOSTART: web two\n");
            ActivityController<HomeActivity> home = TestHost.startHome();
            Intent intent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
            assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("Web Two", ((ConfItemSession) intent.getSerializableExtra("session")).getValueTitle());
            // After recreate no session starts again. The loop drains every queued intent and
            // allows only ones without a component.
            home.recreate();
            // only the permission requests are started again, no session
            for (IntentForResult r; (r = shadowOf(home.get()).getNextStartedActivityForResult()) != null; )
                assertNull(r.intent.getComponent());
        }
    }

    @Test
    public void connectOpensTerminalOrWebByType() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION_SSH:127.0.0.1:" + host.port() + " S1 'u' 'p'\n"
                    + "SESSION_WEB:http://127.0.0.1:" + host.port() + "/ W1\n");
            HomeActivity home = TestHost.startHome().get();
            TestHost.tapConnect(home, 0);
            Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // Default true means the false read here was set explicitly for this key-less start.
            assertFalse(intent.getBooleanExtra("isKey", true));
            TestHost.tapConnect(home, 1);
            assertEquals(WebActivity.class.getName(), started(home));
        }
    }

    @Test
    public void sessionValuesMatchInAnyCaseAndKeepTheFormOfTheirType() {
        ConfItemSession telnet = new ConfItemSession(0, "SESSION", "host:23 Main", "telnet");
        // Sessions compare equal across key type and letter case, so the set keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(telnet,
                new ConfItemSession(1, "SESSION_SSH", "HOST:23 MAIN", "ssh"))).size());

        // the title "u" is also in the user name and the tunnel host
        ConfItemSession ssh = new ConfItemSession(1, "SESSION_SSH", "h:22 u 'user' 'pass' ux:2222", "ssh");
        // User, password and tunnel are found even though the title "u" also occurs inside "user"
        // and "ux".
        assertEquals(Arrays.asList("user", "pass", "ux", 2222),
                Arrays.asList(ssh.getUserName(), ssh.getUserPassword(), ssh.getTunnelIp(), ssh.getTunnelPort()));
        // Setting the port rewrites only the host's port, not the tunnel's 2222. Setting a title
        // replaces the text after the address and may contain spaces.
        ssh.setValuePort(2022);
        assertEquals("h:2022 u 'user' 'pass' ux:2222", ssh.getValue());
        ConfItemSession web = new ConfItemSession(0, "SESSION_WEB", "http://h:8080/app Web One", "web");
        web.setValueTitle("Shop");
        assertEquals("http://h:8080/app Shop", web.getValue());
        telnet.setValueTitle("Two words");
        assertEquals("host:23 Two words", telnet.getValue());
    }

    @Test
    public void configBarcodeReplacesConfigAndInvalidOnesAreRefused() throws Exception {
        try (TestHost host = new TestHost()) {
            HomeActivity home = TestHost.startHome().get();
            String before = file("config.txt");
            // no session; a title of more than three spaces
            for (String invalid : new String[]{"CONFIG:CONNECT_TIMEOUT: 5", "CONFIG:SESSION:127.0.0.1:1 a b c d e"}) {
                app.onBarcode("test", invalid, "QR");
                assertEquals("Invalid configuration code", ShadowToast.getTextOfLatestToast());
            }
            assertEquals(before, file("config.txt"));
            String config = "SESSION:127.0.0.1:" + host.port() + " NEW ONE\n";
            app.onBarcode("test", "CONFIG:" + config, "QR");
            assertEquals("Configuration applied", ShadowToast.getTextOfLatestToast());
            assertEquals(config, file("config.txt"));
            // A valid code replaces config.txt and the list reloads at once with its one session.
            assertEquals(Arrays.asList("NEW ONE"), titles(home));
        }
    }

    @Test
    public void keyBarcodeIsStoredAndReportedInvalid() {
        HomeActivity home = TestHost.startHome().get();
        // The refused key is still saved to key.txt, and the header stays DEMO.
        app.onBarcode("test", "KEY:c2VyaWFsOw.c2lnbmF0dXJl", "QR");
        assertEquals("Invalid product key", ShadowToast.getTextOfLatestToast());
        assertEquals("KEY=c2VyaWFsOw.c2lnbmF0dXJl", file("key.txt"));
        assertTrue(head(home).endsWith("KEY: DEMO"));
    }

    @Test
    public void fastKeysAndScansOfMacOrIpSaveAZebraPrinter() {
        HomeActivity home = TestHost.startHome().get();
        // ten characters typed fast, as a keyboard-wedge scanner does, make one barcode
        for (char c : "127.0.0.10".toCharArray())
            home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c == '.' ? KeyEvent.KEYCODE_PERIOD : KeyEvent.KEYCODE_0 + c - '0'));
        waitFor(() -> "Printer connected: 127.0.0.10".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // A MAC with a dash is normalised to upper case with colons, and saved in the printer
        // config.
        app.onBarcode("test", "00a0c6-112233", "CODE128");
        assertEquals("Printer connected: 00:A0:C6:11:22:33", ShadowToast.getTextOfLatestToast());
        assertEquals("00:A0:C6:11:22:33", app.getConfig().getPrinterConfig().getMacAddress());
    }

    @Test
    public void cssBarcodeWritesIntoWebAndAnEscapingNameIsRefused() {
        TestHost.startHome();
        // "[name]content" saves content to web/name. A name leading out of that folder is refused
        // and nothing is written to the files root.
        app.onBarcode("test", "[scan.css]body{color:red}", "QR");
        assertEquals("Style sheet saved", ShadowToast.getTextOfLatestToast());
        assertEquals("body{color:red}", file("web/scan.css"));
        app.onBarcode("test", "[../evil.css]x", "QR");
        assertEquals("Could not save the style sheet", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getFile("evil.css").exists());
    }

    @Test
    public void updateCheckFailsWithoutPlayStoreAtStartAndOnLogoTap() {
        HomeActivity home = TestHost.startHome().get();
        // Without a store the update check fails, and each failure logs one "[UPD] OnFailure"
        // line: one at start, a second after a logo tap, up to 30 s each. The list keeps its three
        // sessions.
        waitFor(() -> failures() == 1, 30000);
        home.findViewById(R.id.imageLogo).performClick();
        waitFor(() -> failures() == 2, 30000);
        assertEquals(3, titles(home).size());
    }

    private int failures() {
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences always give n+1
        // pieces; "x[UPD] OnFailure" gives 2, hence 1. The bracket is escaped because otherwise it
        // opens a regex character class.
        return file("log.txt").split("\\[UPD] OnFailure", -1).length - 1;
    }
}
