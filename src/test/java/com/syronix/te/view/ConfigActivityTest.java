/*
 * Robolectric tests of the config panel, its menu and the screens the menu opens. A long press on
 * the home header starts ConfigActivity for a result. Each started screen is rebuilt from the
 * intent recorded by the starting activity's shadow, so tests must pop those intents in the order
 * the activities were started. Menu rows are found in the RecyclerView of the latest popup window
 * after a forced layout. Results from panel and help screens are delivered back by hand, and the
 * home screen is then checked for the reload they cause.
 */
package com.syronix.te.view;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syronix.te.App;
import com.syronix.te.BuildConfig;
import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.utils.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Config panel, its menu and the menu screens (issue #8, jobs 2, 3 and 4). */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Shared application instance; file() reads config.txt, key.txt and other files from it, so
     * tests see each other's writes only within one run.
     */
    private final App app = App.getInstance();

    /** A long press on the home header, as the user opens the panel (which opens help at once). */
    private static ConfigActivity openPanel(HomeActivity home) {
        // Opening the panel also starts HelpActivity, so that intent is queued after the panel's
        // and the next openStarted on the panel pops it.
        home.findViewById(R.id.textHead).performLongClick();
        return openStarted(home, ConfigActivity.class);
    }

    /**
     * Finds a menu row whose title equals the given text exactly, case included, and clicks it;
     * throws AssertionError when no row matches.
     */
    private static void chooseMenu(MyActivity screen, String title) {
        screen.findViewById(R.id.buttonMenu).performClick();
        RecyclerView list = shadowOf(App.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        // RecyclerView only creates its row views during layout, so without this measure and
        // layout getChildCount is zero and every lookup fails; only rows that fit in 1600 px are
        // searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++)
            if (title.equals(text(list.getChildAt(i), R.id.textTitle))) {
                // Returns on the first match, so if two rows share a title only the upper one is
                // clicked.
                list.getChildAt(i).performClick();
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Pops the next intent started for a result, asserts its target class and builds that activity
     * through setup(), which runs create, start and resume. Each call consumes one intent.
     */
    private static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Waits up to 20 s for the image view to get a drawable, then decodes it as a QR code. The
     * drawable must be a BitmapDrawable. The ARGB pixels go through RGBLuminanceSource and
     * HybridBinarizer, and the PURE_BARCODE hint tells the reader the image holds only the code.
     */
    private static String decodeQr(Activity screen) throws Exception {
        ImageView image = screen.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null, 20000);
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private String file(String name) {
        return app.readFromFile(app.getFile(name));
    }

    @Test
    public void longPressOpensPanelWithMaskedPasswordsAndInfo() throws Exception {
        try (TestHost host = new TestHost()) {
            // The trailing space lets the same prefix be completed with the stored password or
            // with the masked one.
            String session = "SESSION_SSH:127.0.0.1:" + host.port() + " S1 'user' ";
            TestHost.writeConfig(session + "'secret'\n");
            ConfigActivity panel = openPanel(TestHost.startHome().get());
            // The file keeps 'secret', but the panel shows the second quoted value as five
            // asterisks.
            assertEquals(session + "'*****'\n", text(panel, R.id.textView));
            ((ViewGroup) panel.findViewById(R.id.viewFooter)).getChildAt(0).performClick();
            assertEquals("Current config in read only mode (!)",
                    text(ShadowDialog.getLatestDialog(), R.id.textTitle));
        }
    }

    @Test
    public void helpOpenedWithThePanelShowsVersionSerialAndQrOfDeviceId() throws Exception {
        // ANDROID_ID is stored in lower case; the QR decodes to "A1B2C3", so the id is upper-cased
        // before encoding.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        HelpActivity help = openStarted(openPanel(TestHost.startHome().get()), HelpActivity.class);
        assertTrue(text(help, R.id.textContent).startsWith("Version " + BuildConfig.VERSION_NAME + "\n"));
        assertEquals("DEVICE SN: " + app.getSerialNumber(), text(help, R.id.textSn));
        assertEquals("A1B2C3", decodeQr(help));
    }

    @Test
    public void menuOpensQrScancodeLogAndHelpScreensAndExits() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION:127.0.0.1:" + host.port() + " T1\n");
            ConfigActivity panel = openPanel(TestHost.startHome().get());

            chooseMenu(panel, "Create clone QR");
            // The clone QR holds "CONFIG:" followed by the config text, the same form the barcode
            // handler accepts in panelAppliesScannedConfigAndTypedKey.
            assertEquals("CONFIG:SESSION:127.0.0.1:" + host.port() + " T1\n", decodeQr(openStarted(panel, QrActivity.class)));

            chooseMenu(panel, "Key scancodes");
            ScancodeActivity scancode = openStarted(panel, ScancodeActivity.class);
            // F5 is key code 135, which the scancode screen prints after the key name.
            scancode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
            // the name is the platform's (Robolectric has no native key names and gives the number)
            assertEquals("keyName=" + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F5) + "\nkeyCode=135", text(scancode, R.id.textContent));

            chooseMenu(panel, "View log");
            LogActivity log = openStarted(panel, LogActivity.class);
            // The log screen joins lines with CRLF. Reversed, they must equal the log file's lines
            // from its start, so the screen lists them in reverse file order. Size above two keeps
            // the check from passing on one line.
            List<String> shown = Arrays.asList(text(log, R.id.textContent).split("\r\n"));
            Collections.reverse(shown);
            assertTrue(shown.size() > 2);
            assertEquals(Arrays.asList(app.readFromFileLines(app.getLogFile())).subList(0, shown.size()), shown);

            chooseMenu(panel, "Help");
            openStarted(panel, HelpActivity.class);
            chooseMenu(panel, "Exit Menu");
            assertTrue(panel.isFinishing());
        }
    }

    @Test
    public void setDefaultsChosenInHelpMenuActsInPanelAndHomeReloads() throws Exception {
        try (TestHost host = new TestHost()) {
            TestHost.writeConfig("SESSION:127.0.0.1:" + host.port() + " T1\n");
            ActivityController<HomeActivity> home = TestHost.startHome();
            ConfigActivity panel = openPanel(home.get());
            // The help intent is popped directly rather than through openStarted, because
            // receiveResult below needs the same intent.
            IntentForResult helpStart = shadowOf(panel).getNextStartedActivityForResult();
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, helpStart.intent).setup().get();
            chooseMenu(help, "Set defaults");
            // Robolectric does not pass results between separately built activities. Result code
            // 24 from help is therefore handed to the panel by hand, which then asks for
            // confirmation.
            assertEquals(24, shadowOf(help).getResultCode());
            shadowOf(panel).receiveResult(helpStart.intent, 24, shadowOf(help).getResultIntent());
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("Still erase current config and set default?\r\n", text(confirm, R.id.textContent));
            confirm.findViewById(R.id.buttonYes).performClick();
            assertEquals(app.getConfig().getDefaultConfig(), file("config.txt"));
            TestHost.returnResult(home, panel);
            // After the reset the home screen reloads and lists the default config's three
            // sessions.
            assertEquals(3, ((RecyclerView) home.get().findViewById(R.id.listView)).getAdapter().getItemCount());
        }
    }

    @Test
    public void savedConfigKeepsItsProfileSections() {
        // A top-level section followed by profile sections; saving must write it back byte for
        // byte.
        String config = "CONNECT_TIMEOUT:10\n[T1]\nCONNECT_TIMEOUT:5\n[T2]\nTERMINAL_COLS:40\n";
        TestHost.writeConfig(config);
        app.getConfig().saveConfig();
        assertEquals(config, file("config.txt"));
        app.getConfig().loadConfig();
        app.setCurrentProfile("T2");
        // T2 has no CONNECT_TIMEOUT, so the top-level 10 applies and is read as milliseconds,
        // 10000. T1's 5 does not carry over.
        assertEquals(10000, app.getConfig().getConnectTimeout());
    }

    @Test
    public void closeApplicationConfirmedClosesHomeToo() {
        ActivityController<HomeActivity> home = TestHost.startHome();
        ConfigActivity panel = openPanel(home.get());
        // Confirming close sets a panel result that, once returned, makes home finish as well.
        chooseMenu(panel, "Close application");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        TestHost.returnResult(home, panel);
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void panelAppliesScannedConfigAndTypedKey() throws Exception {
        try (TestHost host = new TestHost()) {
            ActivityController<HomeActivity> home = TestHost.startHome();
            ConfigActivity panel = openPanel(home.get());
            String config = "SESSION:127.0.0.1:" + host.port() + " NEW\n";
            // The scanner callback is called directly. The new config replaces the file, and after
            // the result returns home lists its single session.
            app.onBarcode("test", "CONFIG:" + config, "QR");
            assertEquals("Configuration applied", ShadowToast.getTextOfLatestToast());
            assertEquals(config, file("config.txt"));
            TestHost.returnResult(home, panel);
            assertEquals(1, ((RecyclerView) home.get().findViewById(R.id.listView)).getAdapter().getItemCount());

            panel = openPanel(home.get());
            // a keyboard-wedge scanner sends the whole code in one key event
            panel.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "KEY:c2VyaWFsOw.c2lnbmF0dXJl", KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
            waitFor(() -> "Invalid product key".equals(ShadowToast.getTextOfLatestToast()), 5000);
            assertEquals("KEY=c2VyaWFsOw.c2lnbmF0dXJl", file("key.txt"));
            assertTrue(panel.isFinishing());
        }
    }
}
