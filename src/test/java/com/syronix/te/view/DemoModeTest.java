/*
 * Tests of DEMO mode, where no product key is valid. Starting a terminal or web session arms a
 * demo timer. Its task method is invoked through reflection instead of waiting out real time. The
 * dialog it opens holds OK disabled during a countdown run on the main looper, and OK ends the
 * session with result 22, which home answers with a scan prompt. Also covered are the lookup of
 * this device's line in keys.txt and the warning before a limited key expires.
 */
package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syronix.te.App;
import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.utils.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** DEMO mode without a valid key (issue #8, job 5); every key used here is refused. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {
    private final App app = App.getInstance();
    /**
     * Key barcode in its "KEY:" form, two dot-separated parts whose signature is not valid.
     */
    private static final String KEY = "KEY:c2VyaWFsOw.c2lnbmF0dXJl";

    /**
     * The session's demo timer is a java.util.Timer of 10 minutes in real time: this checks that it
     * is armed and runs the method its task runs.
     */
    private static Dialog demoTimerFires(MyActivity session) throws Exception {
        // getDeclaredField and getDeclaredMethod look only at the activity's own class, so both
        // members must be declared there, not inherited; a rename fails with NoSuchFieldException
        // or NoSuchMethodException. The non-null timer shows it was armed.
        Field timer = session.getClass().getDeclaredField("timerDemo");
        timer.setAccessible(true);
        assertNotNull(timer.get(session));
        Method onTimer = session.getClass().getDeclaredMethod("onTimerDemo");
        onTimer.setAccessible(true);
        onTimer.invoke(session);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void terminalSessionShowsDemoDialogAndAnEmptyKeyEndsIt() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION:127.0.0.1:" + host.port() + " T1\n");
            ActivityController<HomeActivity> home = TestHost.startHome();
            TestHost.tapConnect(home.get(), 0);
            MainActivity main = TestHost.openStarted(home.get(), MainActivity.class).get();
            Dialog demo = demoTimerFires(main);
            assertTrue(text(demo, R.id.textContent).startsWith("DEMO MODE\n\nDevice SN: " + app.getSerialNumber() + "\n"));
            Button ok = demo.findViewById(R.id.buttonOk);
            // The label counts down from 31 seconds; at 30 s of looper time OK is still disabled
            // and at 31 s it is enabled with the plain label.
            assertEquals("OK (31)", ok.getText().toString());
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertFalse(ok.isEnabled());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(ok.isEnabled());
            assertEquals("OK", ok.getText().toString());
            ok.performClick();
            assertEquals(22, shadowOf(main).getResultCode());
            TestHost.returnResult(home, main);
            TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.textContent);
            // waitFor polls for up to 5 s, since home's prompt may be filled in after the result
            // arrives.
            waitFor(() -> shown.getText().toString().startsWith("This is DEMO mode. Scan product key."), 5000);
        }
    }

    @Test
    public void webSessionTakesAScannedKeyInTheDialogAndRefusesIt() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION_WEB:http://127.0.0.1:" + host.port() + "/ W1\n");
            HomeActivity home = TestHost.startHome().get();
            TestHost.tapConnect(home, 0);
            WebActivity web = TestHost.openStarted(home, WebActivity.class).get();
            Dialog demo = demoTimerFires(web);
            // While the demo dialog is open, a scanned key goes into its input field. Clicking OK
            // checks it, shows the refusal and ends the session with 22. Unlike on the home
            // screen, key.txt stays empty.
            app.onBarcode("test", KEY, "QR");
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            assertEquals(KEY, text(demo, R.id.textInput));
            demo.findViewById(R.id.buttonOk).performClick();
            assertEquals("Invalid product key", ShadowToast.getTextOfLatestToast());
            assertEquals(22, shadowOf(web).getResultCode());
            assertEquals(0, app.getFile("key.txt").length());
        }
    }

    @Test
    public void keysFileLineOfThisDeviceIsFoundAndStillRefused() {
        // keys.txt has one ID=key line per device. The line "a1B2c3" matches the device id
        // "a1b2c3" regardless of case and its value is returned. key.txt also holds a key, yet the
        // header still reads DEMO.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        app.writeToFile(app.getFile("keys.txt"), "OTHER=b3RoZXI7.c2ln\na1B2c3=ZGV2aWNlOw.c2ln\n");
        app.writeToFile(app.getFile("key.txt"), "KEY=a2V5Ow.c2ln");
        HomeActivity home = TestHost.startHome().get();
        assertTrue(((TextView) home.findViewById(R.id.textHead)).getText().toString().endsWith("KEY: DEMO"));
        assertEquals("ZGV2aWNlOw.c2ln", app.getConfig().readKeyFromKeys().getValue());
    }

    @Test
    public void nearTillDateWarnsOnlyUnder30Days() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION:127.0.0.1:" + host.port() + " T1\n");
            HomeActivity home = TestHost.startHome().get();
            for (int days : new int[]{40, 10}) {
                TestHost.tapConnect(home, 0);
                // The intent is popped without starting the activity, so the extra can be added
                // first. 86400000 is milliseconds per day; the long literal matters, since 40 ×
                // 86400000 = 3456000000 overflows int.
                Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
                // the extra HomeActivity passes for a time-limited key; no key is made, isKey stays false
                intent.putExtra("tillDate", new Date(System.currentTimeMillis() + days * 86400000L));
                Robolectric.buildActivity(MainActivity.class, intent).setup();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // For 40 days no warning is expected, for 10 days the text beside OK must contain
                // it; 40 runs first, so no earlier dialog can match.
                assertEquals(days < 30, dialog != null && ((TextView) ((ViewGroup) dialog.findViewById(R.id.buttonOk).getParent())
                        .getChildAt(0)).getText().toString().contains("expires in less than 30 days"));
            }
        }
    }
}
