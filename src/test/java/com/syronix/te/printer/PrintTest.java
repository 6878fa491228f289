/*
 * Drives the printer path from start to finish under Robolectric. A TestHost serves the web page
 * and, in the LAN case, also plays the printer. A printer address arrives by barcode through App
 * or by NFC through HomeActivity, and a WebActivity opened from the home screen calls print on the
 * Android JavaScript interface. Each test then checks the toast, the saved PrinterConfig, the
 * printer icon, or the callback the app evaluates in the page, which reports success or an error
 * code. Shadow classes stand in for Bluetooth hardware states, and each test writes its config
 * before the home screen starts.
 */
package com.syronix.te.printer;

import static com.syronix.te.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.syronix.te.App;
import com.syronix.te.R;
import com.syronix.te.TestHost;
import com.syronix.te.nfc.NFC;
import com.syronix.te.view.HomeActivity;
import com.syronix.te.view.WebActivity;
import com.syronix.te.web.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /** A device without Bluetooth. */
    @Implements(BluetoothAdapter.class)
    public static class NoBluetooth extends ShadowBluetoothAdapter {
        @Implementation
        protected static BluetoothAdapter getDefaultAdapter() {
            return null;
        }
    }

    /** A device whose adapter does not turn on by itself, so the user is asked. */
    @Implements(BluetoothAdapter.class)
    public static class RefusesEnable extends ShadowBluetoothAdapter {
        /**
         * Returning false from enable() makes the app fall back to asking the user, which the
         * refusedEnable test observes as a started ACTION_REQUEST_ENABLE intent.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    /**
     * Writes a config holding one web session aimed at the page host's port, then starts the home
     * screen, so row 0 of its list is that session; the order matters because the home screen
     * reads the config when it starts.
     */
    private static HomeActivity home(TestHost page) {
        TestHost.writeConfig("SESSION_WEB:http://127.0.0.1:" + page.port() + "/ W1\n");
        return TestHost.startHome().get();
    }

    /**
     * Taps connect on row 0, then builds the WebActivity from the intent the home screen started,
     * the way Android would launch it.
     */
    private static WebActivity openWeb(HomeActivity home) {
        TestHost.tapConnect(home, 0);
        return TestHost.openStarted(home, WebActivity.class).get();
    }

    /** The page calls Android.print(...); waits for the callback the app evaluates in the page. */
    private static void printAndAwait(WebActivity web, String html, String callback) {
        // The page's JavaScript bridge is reached through the shadow under the name Android, so
        // the test calls print directly instead of running script.
        ShadowWebView shadow = shadowOf(web.getWebView());
        ((WebAppInterface) shadow.getJavascriptInterface("Android")).print(html);
        // Printing finishes off the test thread, hence the wait; only the last evaluated script is
        // compared, so a callback overwritten by a later one would not be seen.
        waitFor(() -> callback.equals(shadow.getLastEvaluatedJavascript()), 8000);
    }

    /**
     * Wraps the records in an NDEF message in the tag's extras and builds a mock NDEF tag around
     * it, so HomeActivity.onNfcEvent can be called without a device.
     */
    private static NFC tag(NdefRecord... records) {
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(records));
        return new NFC(Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 0));
    }

    @Test
    public void printsToLanPrinterScannedOnHome() throws Exception {
        try (TestHost page = new TestHost(); TestHost printer = new TestHost()) {
            HomeActivity home = home(page);
            String address = "127.0.0.1:" + printer.port();
            // A scanned host:port is taken as a LAN printer, and the toast repeats the address
            // exactly as given.
            App.getInstance().onBarcode("scanner", address, "QR");
            assertEquals("Printer connected: " + address, ShadowToast.getTextOfLatestToast());
            WebActivity web = openWeb(home);
            assertEquals(View.VISIBLE, web.findViewById(R.id.imagePrinter).getVisibility());

            ShadowWebView shadow = shadowOf(web.getWebView());
            WebAppInterface android = (WebAppInterface) shadow.getJavascriptInterface("Android");
            // search texts are literal (no regex), replacements too ($ and \ kept)
            android.print("^XA^FD{name} x.y^FS^XZ", new String[]{"{name}", "."}, new String[]{"A$1\\B", "-"});
            waitFor(() -> "onAndroidPrint(true, null);".equals(shadow.getLastEvaluatedJavascript()), 8000);
            // Traced: ^XA^FD{name} x.y^FS^XZ becomes ^XA^FDA$1\B x-y^FS^XZ, with {name} replaced
            // by A$1\B and the dot by a dash.
            waitFor(() -> printer.receivedText().equals("^XA^FDA$1\\B x-y^FS^XZ"), 3000);
        }
    }

    @Test
    public void nfcTagSetsZebraPrinterAndIconDisconnects() throws Exception {
        try (TestHost page = new TestHost()) {
            HomeActivity home = home(page);
            // The MAC comes from the URI's query as twelve hex digits and is saved in upper case
            // with colons: ac3fa4020304 becomes AC:3F:A4:02:03:04.
            home.onNfcEvent(tag(NdefRecord.createUri("http://www.zebra.com/apps/r/nfc?mBL=ac3fa4020304&c=ZQ520")));
            assertEquals("Printer connected: AC:3F:A4:02:03:04", ShadowToast.getTextOfLatestToast());
            PrinterConfig saved = App.getInstance().getConfig().getPrinterConfig();
            assertEquals(PrinterType.ZEBRA, saved.getPrinterType());
            assertEquals("AC:3F:A4:02:03:04", saved.getMacAddress());

            // Honeywell handover record: found, but refused; the Zebra printer stays
            byte[] oob = {8, 0, 0x56, 0x34, 0x12, (byte) 0xA4, 0x3F, (byte) 0xAC};
            home.onNfcEvent(tag(NdefRecord.createMime("application/vnd.bluetooth.ep.oob", oob)));
            assertEquals("Only Zebra printers are supported", ShadowToast.getTextOfLatestToast());
            // A plain text record carries no printer, so a different toast appears and the saved
            // MAC, checked next, is left unchanged.
            home.onNfcEvent(tag(NdefRecord.createTextRecord("en", "hello")));
            assertEquals("No printer found on this NFC tag", ShadowToast.getTextOfLatestToast());
            assertEquals("AC:3F:A4:02:03:04", App.getInstance().getConfig().getPrinterConfig().getMacAddress());

            WebActivity web = openWeb(home);
            View icon = web.findViewById(R.id.imagePrinter);
            assertEquals(View.VISIBLE, icon.getVisibility());
            // Tapping the icon opens a confirmation dialog; pressing yes clears the saved printer,
            // hides the icon and shows a toast.
            icon.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
            assertEquals("Printer disconnected", ShadowToast.getTextOfLatestToast());
            assertNull(App.getInstance().getConfig().getPrinterConfig());
            assertEquals(View.GONE, icon.getVisibility());
            // Once the printer config is null, print reports ERROR_NO_PRINTER to the page.
            printAndAwait(web, "x", "onAndroidPrint(false, 'ERROR_NO_PRINTER');");
        }
    }

    @Test
    public void bluetoothOffIsToldToPage() throws Exception {
        try (TestHost page = new TestHost()) {
            HomeActivity home = home(page);
            // Twelve hex digits without colons are read as a Bluetooth MAC and normalised with
            // colons; in this environment the print then ends with ERROR_BLUETOOTH_OFF.
            App.getInstance().onBarcode("scanner", "AC3FA4020304", "QR");
            assertEquals("Printer connected: AC:3F:A4:02:03:04", ShadowToast.getTextOfLatestToast());
            printAndAwait(openWeb(home), "x", "onAndroidPrint(false, 'ERROR_BLUETOOTH_OFF');");
        }
    }

    @Test
    @Config(shadows = RefusesEnable.class)
    public void refusedEnableAsksTheUserToTurnBluetoothOn() throws Exception {
        // The permission is granted so the app gets past its permission check and reaches
        // enable(), which RefusesEnable makes fail.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        try (TestHost page = new TestHost()) {
            HomeActivity home = home(page);
            App.getInstance().onBarcode("scanner", "AC3FA4020304", "QR");
            printAndAwait(openWeb(home), "x", "onAndroidPrint(false, 'ERROR_BLUETOOTH_OFF');");
            Intent ask;
            // Started activities are queued; the loop drains the queue until it finds the enable
            // request or runs out, skipping earlier entries such as the web screen.
            do ask = shadowOf(App.getInstance()).getNextStartedActivity();
            while (ask != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.getAction()));
            assertNotNull(ask);
        }
    }

    @Test
    public void bluetoothIsTurnedOnWithoutConnectPermissionBeforeAndroid12() {
        // BLUETOOTH_CONNECT is not granted; Android 11 has no such permission
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is read at runtime, so setting it to R sends bluetoothOn down its pre-Android 12
        // branch; the finally block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertTrue(App.getInstance().bluetoothOn());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    @Config(shadows = NoBluetooth.class)
    public void noBluetoothAdapterIsToldToPage() throws Exception {
        try (TestHost page = new TestHost()) {
            HomeActivity home = home(page);
            // The colon-separated form of the MAC is accepted as well.
            App.getInstance().onBarcode("scanner", "AC:3F:A4:02:03:04", "QR");
            printAndAwait(openWeb(home), "x", "onAndroidPrint(false, 'ERROR_BLUETOOTH_ADAPTER_NULL');");
        }
    }
}
